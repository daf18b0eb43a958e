/*
 * Draws the shared "trFoam" region from DataStore centred on the actor at parent alpha, drawing
 * nothing until that region is stored.
 */
package VelleBex.Data;

import JalneTor.IObject.IComponent.IComponent;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;

import app.assets.DataStore;
import app.assets.JsonHelper;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class IFoamDraw extends IComponent
{

	@Override
	public void Draw(Batch batch, float parentAlpha)
	{
		TextureRegion tr = (TextureRegion)DataStore.instance.Get("trFoam");
		if (tr == null) return;

		batch.setColor(1,1,1, parentAlpha);

		Actor tile = GetActor();

		float x = tile.getX(Align.center);
		float y = tile.getY(Align.center);

		// Half-size offsets centre it: a 64x32 region at centre (100,50) starts at (68,34).
		batch.draw(tr, x - tr.getRegionWidth()/2f, y - tr.getRegionHeight()/2f);

	}


	@Override
	public JsonValue ToJson()
	{
		return JsonHelper.toJson(this);
	}
}
