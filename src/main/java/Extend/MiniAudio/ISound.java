package Extend.MiniAudio;

import JalneTor.IObject.IAction.IAction;

import com.badlogic.gdx.utils.y_2;

import app.assets.GameAssets;
import app.assets.JsonHelper;
import app.assets.SoundManager;

import games.rednblack.miniaudio.b_2;

import i2.t_2;

public class ISound extends IAction {
	public String soundName = "";

	@Override
	public y_2 ToJson() {
		return JsonHelper.toJson(this);
	}

	@Override
	protected void IRun() {
		// Skips when sound is off, no name is set, or the engine is not initialised.
		if (SoundManager.isSoundOn() == false || soundName.isEmpty())
			return;
		if (IMiniAudio.Active() == false)
			return;
		// The name may be a param reference, resolved per actor.
		String soundKey = acIActor.iParam.XGetString(soundName);
		b_2 sound = GameAssets.instance.get(soundKey, b_2.class);
		// A sound already playing is left alone, so overlapping triggers do not restart it.
		if (sound.o())
			return;
		t_2 pos = acIActor.GetStagePosition(1);
		// Positioned at the actor's stage position scaled by 1/100 to match listener units.
		sound.w(pos.m / 100, pos.n / 100, 0);
		sound.E();
	}

	public com.badlogic.gdx.utils.b_2<String> soundNameData() {
		com.badlogic.gdx.utils.b_2<String> data = new com.badlogic.gdx.utils.b_2<String>();
		for (var i : GameAssets.instance.assetData.GetNodes("miniAudio")) {
			data.add(i.name);
		}
		return data;
	}
}
