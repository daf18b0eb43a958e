/*
 * A healer unit whose model turns the attack step into healing. dealDamage stores the source's
 * "atk" as "damage" on the target, runs "heal", and drops the target once it reaches full hp.
 * findTarget never returns a target, so targets arrive only through onTargetChange. The other
 * TargetingHandler calls go to CommandHelpers, except that onCancel just returns to idle.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.utils.Array;

import i2.GridCell;

public class Gulden extends HealerGroup {
	public Gulden() {
		super("gob_gulden");
		GridLayer.current.listeners.add(this);
	}

	@Override
	protected UnitModel createModel(IActor unit) {
		return new GuldenState(unit);
	}

	public static class GuldenState extends HealerModel implements TargetingModel.TargetingHandler {
		public GuldenState(IActor unit) {
			super(unit);
		}

		@Override
		protected void dealDamage(IActor source, IActor target) {
			float dmg = (Float) source.iParam.Get("atk");
			// Targets at zero hp or below, or already being destroyed, are not healed.
			if ((Float) target.iParam.Get("hp") <= 0 || GridLayer.isDestroying(target)) return;
			target.iParam.XPut("damage", dmg);
			target.RunAction("heal");
			if (isFullHp(target))
				onTargetLost();
		}

		@Override
		protected void setTarget(IActor target) {
			super.setTarget(target);
			// Stores a new GridCell built from the target's cell, so the mark holds the position
			// from the moment of selection.
			unit.iParam.XPut("mark_grid", new GridCell((GridCell) target.iParam.Get("grid")));
		}

		@Override
		protected void onTargetChange(IActor target) {
			IActor current = this.target;
			if (current == target) return;
			// Accepts a new target only when none is held and it passes isValidTarget. A valid
			// target never replaces the current one.
			if (current == null && isValidTarget(target))
				onTargetFound(target);
		}

		@Override
		protected IActor findTarget() {
			return null;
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
		public boolean hasTarget() {
			return CommandHelpers.canStart(this);
		}

		@Override
		public IActor currentTarget() {
			return CommandHelpers.getTarget(this);
		}

		@Override
		public void onCancel() {
			// Cancel only plays "idle"; it does not restart through CommandHelpers.start as Barrel
			// and Tnt do.
			unit.RunAction("idle");
		}

		@Override
		public IActor nextTarget() {
			return CommandHelpers.getUnit(this);
		}
	}
}
