package feedback;

import app.assets.AppUtils;
import app.assets.SoundManager;

/**
 * The short cue given when a unit pops (UnitModel.popActor): a brief vibration, if the player has
 * vibration on.
 */
public final class Feedback {
	private static final int POP_MS = 20;

	private Feedback() {
	}

	public static void play() {
		// Nothing happens at all while vibration is off.
		if (SoundManager.isVibrateOn())
			AppUtils.vibrate(POP_MS);
	}
}
