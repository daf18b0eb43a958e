/*
 * Defines a melee unit layer whose AI replaces single-target hits with splash damage around the
 * target's tile. WarriorAi keeps the base attack model but does nothing when the target moves, and
 * it drops a target that is being destroyed when an attack ends. Before dealing damage, it gathers
 * victims from every worker layer around the target and applies one stun roll to all of them.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectSet;
import com.badlogic.gdx.utils.OrderedSet;

import app.assets.StringHelper;
import i2.GridCell;
import com.badlogic.gdx.math.MathUtils;

public class Warrior extends AttackUnit {

    public static class WarriorAi extends AttackModel {
        public WarriorAi(IActor actor) { super(actor); }

        @Override
        protected void onTargetMoved(IActor newTarget) { }

        private void collectEnemiesIn(GridCell grid,
                                      ObjectSet<com.badlogic.gdx.scenes.scene2d.Actor> hits,
                                      GridLayer layer) {
            // Casts each layer to LeveledUnit, so every worker layer must be one; actors for which
            // isEnemy holds are skipped.
            final Array<IActor> toLoad = ((LeveledUnit)layer).collectActors(grid);
            for (IActor actor : toLoad) {
                if (isEnemy(actor)) {
                    continue;
                }
                hits.add(actor.GetActor());
            }
        }

        @Override
        protected void onAttackEnd() {
            if (isDestroying(target)) {
                onTargetLost();
            } else {
                super.onAttackEnd();
            }
        }

        // Splash damage on the target tile and its neighbours, with a chance to stun.
        @Override
        protected void dealDamage(IActor attacker, IActor target) {
            final GridCell center = (GridCell)target.iParam.Get("grid");
            // An OrderedSet, so an actor found on several cells or layers is hit once, in the
            // order it was first found.
            final ObjectSet<com.badlogic.gdx.scenes.scene2d.Actor> hits = new OrderedSet<com.badlogic.gdx.scenes.scene2d.Actor>();
            final Array<GridCell> queue = cardinalTiles(center, 1);
            // The centre is appended after the neighbours that cardinalTiles returns for distance
            // 1.
            queue.add(center);
            for (GridCell grid : queue) {
                StringHelper.forEachItem(GridLayer.current.workers,
                        (GridLayer layer) -> collectEnemiesIn(grid, hits,
                                layer));
            }
            // Rolled once per attack, so either every hit actor is stunned or none is.
            // MathUtils.random returns values below 1, so the default rate of 1 always stuns, and
            // a rate of 0.25 stuns about a quarter of attacks.
            boolean isLuck = MathUtils.random(0.0F, 1.0F) < ((Float)unit.iParam.Get(
                    "stun_rate" , 1f)).floatValue();
            float stunTime = ((Float)unit.iParam.Get("stun_time" , 2f
            )).floatValue();
            for (com.badlogic.gdx.scenes.scene2d.Actor splash : hits) {
                IActor actor = IActor.GetIActor(splash);
                // The unit itself is passed as attacker; an actor destroyed by this hit is not
                // stunned.
                super.dealDamage(unit, actor);
                if (isLuck && !isDestroying(actor)) {
                    actor.iParam.XPut("stun_time", stunTime);
                    actor.iParam.Run("stun");
                }
            }
        }
    }

    public Warrior() { super("pokka"); }

    @Override
    protected UnitModel createModel(IActor unit) {
        return new WarriorAi(unit);
    }
}
