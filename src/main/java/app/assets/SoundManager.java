/*
 * Plays sounds and music through GameAssets and gates them, together with vibration, on three
 * boolean settings in DataStore, each defaulting to true. The constructor registers those
 * settings, so DataStore.instance must exist first. It also hooks app pause and resume so that the
 * current track pauses and resumes with the app. Only one music name is tracked at a time. A
 * pending list throttles repeated sounds and vibrations for a given window.
 */
package app.assets;

import com.badlogic.gdx.utils.Array;

import com.badlogic.gdx.audio.Music;

public class SoundManager {

	/**
	 * Holds names still inside their throttle window; vibration uses the entry "vibrate".
	 */
	private final Array<String> pending;
	private String currentMusic;

    public static SoundManager instance;

    public SoundManager() {
        pending = new Array<>();
        instance = this;

        // The sound and vibrate callbacks do nothing; those flags are read each time something is
        // played instead.
        registerSetting("is_sound", SoundManager::onSoundToggle);
        registerSetting("is_music", this::onMusicToggle);
        registerSetting("is_vibrate", SoundManager::onVibrateToggle);

        DataStore.addChangeListener(DataStore.EventType.onPause, "music", this::onAppPause);
        DataStore.addChangeListener(DataStore.EventType.onResume, "music", this::onAppResume);

    }

    private static void onSoundToggle(Boolean on) {
	}

    private void onMusicToggle(Boolean on) {
		if (on) {
			playMusic();
		} else {
			pauseMusic();
		}
	}

    private static void onVibrateToggle(Boolean obj) {
	}

    private void onAppPause() {
        // Wrapped in runSafely so that a failure reaching the music asset doesn't escape the
        // lifecycle callback.
        AppUtils.runSafely(this::pauseMusic);
    }

    private void onAppResume() {
        AppUtils.runSafely(this::playMusic);
    }

    private void registerSetting(String key, AppUtils.Consumer<Boolean> action) {
        DataStore.instance.removeKey(key);
        Boolean on = DataStore.getValueOr(key, Boolean.TRUE);;

        DataStore.instance.XPut_RunEvent(key, on);

        // Later changes to the key run loadSetting, which saves the value as a string and passes
        // it on to the callback.
        DataStore.instance.addEvent(key, () -> loadSetting(key, action));
	}

    public static boolean isMusicOn() {
        return DataStore.getValueOr("is_music", Boolean.TRUE);
	}

    public static boolean isSoundOn() {
        return DataStore.getValueOr("is_sound", Boolean.TRUE);
	}

    public static boolean isVibrateOn() {
        return DataStore.getValueOr("is_vibrate", Boolean.TRUE);
	}

    private static void loadSetting(String key,  AppUtils.Consumer other) {
        DataStore.setString(key, DataStore.instance.Get(key));
        // The stored value must be a Boolean; any other type throws ClassCastException here.
        Boolean on = (Boolean) DataStore.instance.Get(key);
		other.accept(on);
	}

    private void removePending(String name) {
		pending.removeValue(name, false);
	}

    public void vibrate(float delay, final int duration_ms) {
        // Throttles vibration: vibrate(0.5f, 100) vibrates for 100 ms and ignores further vibrate
        // calls for 0.5 s. vibrateDuration itself is not throttled.
        if (pending.contains("vibrate", false)) return;
        pending.add("vibrate");
        vibrateDuration(duration_ms);

        AppUtils.scheduleTask(() -> clearVibrate(), delay);
	}

    private void clearVibrate() {
        pending.removeValue("vibrate", false);
    }

    public void vibrateDuration(int duration_ms) {

        if (SoundManager.isVibrateOn()) {
            AppUtils.vibrate(duration_ms);
        }
    }

    public void pauseMusic() {
		if (currentMusic == null) return;
        GameAssets.instance.getMusic(currentMusic).pause();
	}

    public void playSoundAfter(String name, float time) {
        // The sound plays at once; the same name is then ignored for time seconds, until the
        // scheduled removal runs.
        if (pending.contains(name, false)) return;

        pending.add(name);
        playSound(name);
        AppUtils.scheduleTask(() -> removePending(name), time);
	}

    public void playSound(String name) {
		playSoundWithVolume(name, 1f);
	}

    public void playSoundWithVolume(String name, float volume) {
        // An empty name is skipped; a null name throws NullPointerException.
        if (name.isEmpty()) return;
		if (isSoundOn()) {
            GameAssets.instance.getSound(name).play(volume);
		}
	}

    public void playMusic() {
		if (currentMusic == null) return;
		if (isMusicOn()) {
            GameAssets.instance.getMusic(currentMusic).play();
		}
	}

    public void setMusic(String name) {
		// Only the tracked name is replaced; later pauseMusic, playMusic and stopMusic act on this
		// track alone.
		currentMusic = name;
        Music music = GameAssets.instance.getMusic(currentMusic);
		// When music is off, the track is selected but not started; turning is_music on starts it
		// through playMusic.
		if (isMusicOn()) {
			music.play();
		}
	}

    public void stopMusic() {
		if (currentMusic == null) return;
		stopMusicFile(currentMusic);
		// Clearing the name turns later playMusic and pauseMusic calls into no-ops until setMusic
		// is called again.
		currentMusic = null;
	}

    public void stopMusicFile(String name) {
		GameAssets GA = GameAssets.instance;
		// Stops the named track without changing currentMusic.
		GA.getMusic(name).stop();
	}

    public void stopSoundFile(String name) {
		GameAssets GA = GameAssets.instance;
		GA.getSound(name).stop();
	}

}
