package JalneTor.IObject.IActor;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import app.assets.GameAssets;

/** An actor that draws a region of a texture, sized to it unless iSize says otherwise. */
public class IImage extends IActor {
	public String texture = "";

	@Override
	public void InitActor() {
		super.InitActor();
		SetTexture(GameAssets.instance.getRegion(texture));
		// The region's size is set before BaseRefresh, so a width or height in iSize still wins.
		actor.setSize(GetTexture().getRegionWidth(), GetTexture().getRegionHeight());
	}

	public TextureRegion GetTexture() {
		return ((GGroup) actor).region;
	}

	public void SetTexture(TextureRegion region) {
		((GGroup) actor).region = region;
	}
}
