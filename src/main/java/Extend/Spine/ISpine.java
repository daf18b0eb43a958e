package Extend.Spine;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.JsonValue;

import app.assets.GameAssets;
import app.assets.JsonHelper;

import com.esotericsoftware.spine.SkeletonData;

/** An actor that is a Spine skeleton of the asset kind "spine", showing a skin and playing an animation. */
public class ISpine extends IActor {
	public String skeleton = ""; // tên node "spine"
	public String skin = ""; // "" giữ skin mặc định
	public String animation = ""; // "" không chạy animation
	public boolean loop = true;

	@Override
	public JsonValue ToJson() {
		return JsonHelper.toJson(this);
	}

	@Override
	public Spine GetActor() {
		return (Spine) super.GetActor();
	}

	@Override
	protected Actor NewActor() {
		// Read only when the actor is first built, so a later change of skeleton keeps the old
		// data.
		Spine spine = new Spine();
		spine.SetData(GameAssets.instance.get(skeleton, SkeletonData.class));
		return spine;
	}

	@Override
	public void InitActor() {
		super.InitActor();
		// Each refresh applies the skin and starts the animation again from its beginning.
		if (!skin.isEmpty()) GetActor().SetSkin(skin);
		// loop is used only when an animation is named.
		if (!animation.isEmpty()) GetActor().SetAnimation(animation, loop);
	}

	@Override
	public void Dispose() {
		// Components are disposed and the actor leaves its parent before the skeleton goes back.
		super.Dispose();
		// Gives the pooled skeleton back; the actor then neither acts nor draws.
		if (actor != null) GetActor().Dispose();
	}
}
