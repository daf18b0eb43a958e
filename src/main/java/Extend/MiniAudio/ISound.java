/*
 * Action that plays a shared MiniAudio asset sound at the actor's stage center. It does nothing
 * when sound is off, the name is empty, the engine is inactive or the sound is already playing.
 */
package Extend.MiniAudio;

import JalneTor.IObject.IAction.IAction;

import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;

import app.assets.GameAssets;
import app.assets.JsonHelper;
import app.assets.SoundManager;

import games.rednblack.miniaudio.MASound;

import com.badlogic.gdx.math.Vector2;

public class ISound extends IAction {
	public String soundName = "";

	@Override
	public JsonValue ToJson() {
		return JsonHelper.toJson(this);
	}

	@Override
	protected void IRun() {
		if (SoundManager.isSoundOn() == false || soundName.isEmpty())
			return;
		if (IMiniAudio.Active() == false)
			return;
		// The name is resolved through the actor's params before the asset lookup.
		String soundKey = acIActor.iParam.XGetString(soundName);
		MASound sound = GameAssets.instance.get(soundKey, MASound.class);
		if (sound.isPlaying())
			return;
		Vector2 pos = acIActor.GetStagePosition(Align.center);
		// Divided by 100 to match the listener and actor-bound sound scale.
		sound.setPosition(pos.x / 100, pos.y / 100, 0);
		sound.play();
	}

	public Array<String> soundNameData() {
		Array<String> data = new Array<String>();
		for (var i : GameAssets.instance.assetData.GetNodes("miniAudio")) {
			data.add(i.name);
		}
		return data;
	}
}
