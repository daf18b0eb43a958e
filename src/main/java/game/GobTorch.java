/*
 * A torch unit whose targeting model treats every target as in attack range. It scans the worker
 * layers at a cell for an actor it is not an enemy of. All targeting-handler calls are passed to
 * CommandHelpers. The attack animation is chosen from the facing angle.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.utils.Array;

import i2.GridCell;

public class GobTorch extends AttackUnit{
	public GobTorch(){
		super("gob_torch");
		GridLayer.current.listeners.add(this);
	}
	
	@Override
	protected UnitModel createModel(IActor unit) {
		return new TorchTask(unit);
	}
	
	public static class TorchTask extends TargetingModel implements TargetingModel.TargetingHandler{
		public TorchTask(IActor unit) {
			super(unit);
		}

		@Override
		protected boolean isInAttackRange(IActor target) {
			// Distance is never checked, so any target counts as within range.
			return true;
		}

		@Override
		protected boolean canAct(GridCell grid) {
			// The first worker layer with a non-null, non-enemy actor at grid wins; that actor
			// goes to onTargetFound and the scan stops.
			for (GridLayer l : GridLayer.current.workers) {
				IActor target = l.getActorAtTile(grid);
				if (target == null || isEnemy(target))
					continue;
				onTargetFound(target);
				return true;
			}
			return false;
		}

		@Override
		public IActor chooseTarget(Array grids) {
			return CommandHelpers.findFreeTarget(this, grids);
		}

		@Override
		public void onEnter() {
			CommandHelpers.onEnter(this);
		}

		@Override
		public TargetingModel owner() {
			return CommandHelpers.asBase(this);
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
			CommandHelpers.start(this);
		}

		@Override
		public void onExit() {
			CommandHelpers.onExit(this);
		}

		@Override
		public Array targets() {
			return CommandHelpers.getWaitingList(this);
		}

		@Override
		protected String attackAnimName(int angle) {
			// The angle is in degrees. 45–135 gives Attack_Up and 225–315 gives Attack_Down;
			// everything else, such as 0 or 180, gives Attack_Right.
			if (angle >= 45 && angle <= 135)
				return "Attack_Up";
			if (angle >= 225 && angle <= 315)
				return "Attack_Down";
			return "Attack_Right";
		}

		@Override
		public IActor nextTarget() {
			return CommandHelpers.getUnit(this);
		}
		
	}
}
