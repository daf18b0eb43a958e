/*
 * Plays a MiniAudio sound tied to an actor and moves it with the actor each frame. Refresh picks
 * the sound, a fresh instance when multi is set or the shared asset otherwise, registers the
 * "volume" change event and the "play" run entry, and plays at once when playAtStart is set.
 * Update tracks handleSound, which is set only by btPlay, until it ends.
 */
package Extend.MiniAudio;

import JalneTor.IObject.IComponent.IComponent;
import JalneTor.IObject.IParam;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;

import app.assets.AppUtils;
import app.assets.GameAssets;
import app.assets.JsonHelper;

import games.rednblack.miniaudio.MASound;

public class IMASound extends IComponent {
	public String soundName = "";
	// Sound
	private transient MASound sound;
	private transient MASound handleSound;
	public boolean loop, playAtStart, multi;
	private transient Actor actor;
	/**
	 * Holds only an instance made by this component; Clear disposes this one, never the shared
	 * asset.
	 */
	private transient MASound multiSound;

	@Override
	public JsonValue ToJson() {
		return JsonHelper.toJson(this);
	}

	private void Clear() {
		if (multiSound != null) {
			multiSound.dispose();
			// The freed sound is the one that plays, if any, so nothing is to follow it.
			handleSound = null;
		}

		multiSound = null;
	}

	@Override
	public void Dispose() {
		Clear();
	}

	@Override
	protected void Editor_OnChangeValue() {
		Refresh();
	}

	@Override
	public void Refresh() {
		actor = GetActor();
		Clear();
		AppUtils.runSafely(() -> {

			if (soundName.isEmpty())
				soundName = soundNameData().get(0);

			if (multi) {
				multiSound = sound = IMiniAudio.NewSound(soundName);
			} else
				sound = GameAssets.instance.get(soundName, MASound.class);
			sound.setLooping(loop);
			IParam iParam = GetIActor().iParam;
			iParam.SetChangeEvent("volume", name, () -> {
				// Volume changes apply only while a play started by btPlay is being tracked.
				if (handleSound == null)
					return;
				sound.setVolume((float) iParam.Get("volume"));
			});
			iParam.SetRun("play", this::btPlay);

			if (playAtStart)
				btPlay();

		});
	}

	@Override
	public void Update(float delta) {
		if (handleSound == null)
			return;
		if (handleSound.isEnd()) {
			handleSound = null;
		} else
			handleSound.setPosition(actor.getX() / 100, actor.getY() / 100, 0);
	}

	public void btPlay() {
		// A sound already playing is left alone rather than restarted.
		if (sound.isPlaying())
			return;
		handleSound = sound;
		handleSound.play(); // Chạy tiếp
	}

	public void btStop() {
		handleSound = null;
		sound.stop();
	}

	public Array<String> soundNameData() {
		Array<String> data = new Array<String>();
		for (var i : GameAssets.instance.assetData.GetNodes("miniAudio")) {
			data.add(i.name);
		}
		return data;
	}
}
