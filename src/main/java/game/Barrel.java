/*
 * A goblin barrel unit that does not attack through range checks. A tap on a cell runs the
 * "run_exp" action, and the "on_exp" callback set in registerActions damages the collected actors
 * in cells within one step of the barrel, then plays "explosion". Most TargetingHandler calls go
 * straight to CommandHelpers. findTarget first prefers any waiting actor whose layer is a
 * StructureUnit.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectSet;
import com.badlogic.gdx.utils.OrderedSet;

import i2.GridCell;
import app.assets.StringHelper;

public class Barrel extends AttackUnit {
	public Barrel() {
		super("gob_barrel");
		// Registers with the current grid's listeners during construction, so GridLayer.current
		// must already be set when a Barrel is built.
		GridLayer.current.listeners.add(this);
	}

	@Override
	protected UnitModel createModel(IActor unit) {
		return new BarrelState(unit);
	}

	public static class BarrelState extends TargetingModel implements TargetingModel.TargetingHandler {
		public BarrelState(IActor unit) {
			super(unit);
		}

		@Override
		protected void onEnemyNear(IActor enemy) {

		}

		@Override
		protected void runAttackAnim() {
			// Empties visited before each run, so every attack starts with no cells recorded.
			visited.clear();
			unit.RunAction("run_exp");
		}

		@Override
		protected String attackAnimName(int target) {
			return "Idle";
		}

		@Override
		protected void onCellTapped(GridCell enemy) {
			runAttackAnim();
		}

		@Override
		protected boolean isTargetInRange() {
			// Always reports the target as out of range; this unit's attack starts from
			// onCellTapped instead.
			return false;
		}

		@Override
		protected void registerActions() {
			unit.iParam.SetRun("on_exp", this::blowUp);
		}

		// Damages every actor around the barrel's cell, then plays the explosion.
		private void blowUp() {
			// Runs "destroy" only when the unit is not already being destroyed, so a repeated
			// trigger does not start it again.
			if (!GridLayer.isDestroying(unit))
				unit.RunAction("destroy");
			GridCell cell = (GridCell) unit.iParam.Get("grid");
			// An OrderedSet holds each actor once, even when several cells or layers report it, so
			// each one is damaged a single time, in the order it was first found.
			ObjectSet<Actor> hits = new OrderedSet<>();
			// Checks a radius of 1 around the barrel's own grid cell and scans every worker layer
			// for each of those cells.
			for (GridCell attack : cellsInRange(cell, 1))
				StringHelper.forEachItem(GridLayer.current.workers, layer -> collectCellActors(attack, hits, layer));

			for (Actor actor : hits) {
				IActor enemy = IActor.GetIActor(actor);
				dealDamage(unit, enemy);
			}
			unit.RunAction("explosion");
		}

		/**
		 * Returns the first actor whose named layer is a StructureUnit, or null if none is,
		 * including for an empty array.
		 */
		private IActor findStructure(Array<IActor> units) {
			for (IActor actor : units) {
				GridLayer layer = GridLayer.findLayer(actor.name);
				if (layer instanceof StructureUnit)
					return actor;
			}
			return null;
		}

		private void collectCellActors(GridCell attack, ObjectSet<Actor> hits, GridLayer layer) {
			// Each worker layer is cast to LeveledUnit, so a layer of any other type makes this
			// cast throw.
			for (IActor enemy : ((LeveledUnit) layer).collectActors(attack)) {
				if (isEnemy(enemy)) continue;
				hits.add(enemy.GetActor());
			}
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
		public IActor nextTarget() {
			return CommandHelpers.getUnit(this);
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
		public IActor chooseTarget(Array targets) {
			return CommandHelpers.findFreeTarget(this, targets);
		}

		@Override
		public Array targets() {
			return CommandHelpers.getWaitingList(this);
		}

		@Override
		public void onCancel() {
			CommandHelpers.start(this);
		}

		@Override
		protected IActor findTarget() {
			Array<IActor> items = targets();
			// A structure always wins; chooseTarget only runs when the waiting list holds none.
			IActor target = findStructure(items);
			if (target != null)
				return target;
			return chooseTarget(items);
		}

		@Override
		protected void restoreTarget() {
			// Sets attacking before the search and skips onTargetFound when the waiting list is
			// empty, but placeable.onLevelUp still receives nextTarget.
			attacking = true;
			if (targets().size > 0)
				onTargetFound(findTarget());
			board.placeable.onLevelUp(nextTarget());
		}
	}
}
