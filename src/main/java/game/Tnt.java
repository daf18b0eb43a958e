/*
 * A goblin TNT unit built on the Archer model. Every attack animation is "Throw", and target
 * choice, the waiting list, entry, exit and cancel all go to CommandHelpers.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.utils.Array;

public class Tnt extends UnitType {
	public Tnt() {
		super("gob_tnt");
		// Like the other goblin units, it joins the current grid's listeners, so GridLayer.current
		// must be set first.
		GridLayer.current.listeners.add(this);
	}

	@Override
	protected UnitModel createModel(IActor unit) {
		return new TntState(unit);
	}

	public static class TntState extends Archer implements TargetingModel.TargetingHandler {
		public TntState(IActor unit) {
			super(unit);
		}

		@Override
		public IActor chooseTarget(Array targets) {
			return CommandHelpers.findFreeTarget(this, targets);
		}

		@Override
		public void onEnter() {
			CommandHelpers.onEnter(this);
		}

		@Override
		public void onExit() {
			CommandHelpers.onExit(this);
		}

		@Override
		public TargetingModel owner() {
			return CommandHelpers.asBase(this);
		}

		@Override
		public Array targets() {
			return CommandHelpers.getWaitingList(this);
		}

		@Override
		protected String attackAnimName(int target) {
			// The same animation plays whatever the target index.
			return "Throw";
		}

		@Override
		public boolean hasTarget() {
			return CommandHelpers.canStart(this);
		}

		@Override
		public IActor currentTarget() {
			return CommandHelpers.getTarget(this);
		}

		@Override
		public void onCancel() {
			// Cancel restarts through CommandHelpers.start instead of idling.
			CommandHelpers.start(this);
		}

		@Override
		public IActor nextTarget() {
			return CommandHelpers.getUnit(this);
		}
	}
}
