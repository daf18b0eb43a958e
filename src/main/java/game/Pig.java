/*
 * A pig resource unit whose chop model never removes its actor, ignores nearby enemies and does
 * not listen for targets.
 */
package game;

import JalneTor.IObject.IActor.IActor;

public class Pig extends ChopUnit {
	public Pig() {
		super("res_pig");
	}

	@Override
	protected UnitModel createModel(IActor unit) {
		return new PigState(unit);
	}

	public static class PigState extends ChopModel {
		public PigState(IActor unit) {
			super(unit);
		}

		@Override
		protected void removeActor() {

		}

		@Override
		protected void finishRes() {
			super.finishRes();
			// Drops the current target after each finished resource, so the pig needs a new target
			// before it chops again.
			onTargetLost();
		}

		@Override
		protected void onEnemyNear(IActor enemy) {

		}

		@Override
		protected void listenForTarget() {

		}
	}
}
