/*
 * Gatherer whose units run HealerModel, a targeting model that turns attacks into heals. A valid
 * target is any other unit that isEnemy accepts, that isn't a tower and that lacks full hp. Each
 * hit writes a heal amount into the target's "damage" and runs its "heal" action, and the target
 * is dropped once it is full. listenForTarget registers touch and update listeners on the current
 * layer and its worker layers, and removeActor unregisters them the same way.
 */
package game;

import JalneTor.IObject.IActor.IActor;

public class HealerGroup extends Gatherer {

    public HealerGroup(String key) {
        super(key);
    }

    @Override
    protected UnitModel createModel(IActor unit) {
        return new HealerModel(unit);
    }

    public static class HealerModel extends TargetingModel {

        public HealerModel(IActor unit) {
            super(unit);
        }

        @Override
        protected void removeActor() {
            GridLayer.current.removeTouchListener(unit.GetActor());
            for (GridLayer addListener : GridLayer.current.workers) {
                addListener.updateListeners.unregister(unit.GetActor());
            }
        }

        @Override
        protected void onEnemyNear(IActor obTarget) {
            // A chosen target is kept; a nearby enemy is only approached when no target is set.
            if (target != null) return;
            approachEnemy(obTarget);
        }

        @Override
        protected boolean isValidTarget(IActor target) {
            if (unit == target) return false;
            if (GridLayer.isTowerActor(target)) {
                return false;
            }
            if (isEnemy(target) && !isFullHp(target)) {
                return true;
            }
            return false;
        }

        @Override
        protected void onTargetRelease(IActor obTarget) {
            // A wounded non-tower unit becomes the target only while its own model is attacking.
            // The healer then steps toward it when marks are visible, or advances otherwise. A
            // full-hp unit or a tower only gets its info popup when marks are visible.
            if (!isFullHp(obTarget) && !GridLayer.isTowerActor(obTarget)) {
                UnitModel model = (UnitModel) obTarget.iParam.Get("model");
                if (!model.attacking) return;
                popActor(obTarget);
                setTarget(obTarget);
                if (markVisible) {
                    stepMove();
                } else {
                    advance();
                }

            } else {
                if (markVisible) {
                    GridLayer.showInfoPopup(obTarget);
                }
            }
        }

        @Override
        protected void onOtherSelect(IActor obSelect) {
            if (GridLayer.findLayer(obSelect.name) instanceof LeveledUnit) {
                if (markVisible) {
                    GridLayer.showInfoPopup(obSelect);
                }
            } else {
                popActor(obSelect);
                setTargetAndMark(obSelect);
            }
        }

        @Override
        protected String attackAnimName(int dashing) {
            return "Heal";
        }

        protected boolean isFullHp(IActor target) {
            float hp = (float) target.iParam.Get("hp");
            float hpMax = (float) target.iParam.Get("hpMax");
            return hp >= hpMax;
        }

        @Override
        protected void dealDamage(IActor target, IActor obAttacked) {
            final float atk = (float) target.iParam.Get("atk");
            float hp = (float) obAttacked.iParam.Get("hp");
            if (hp <= 0 || GridLayer.isDestroying(obAttacked)) return;
            float hpMax = (float) obAttacked.iParam.Get("hpMax");
            // The heal is atk or atk percent of hpMax, whichever is larger: atk 5 with hpMax 200
            // gives max(5, 10) = 10, while atk 20 with hpMax 50 gives 20.
            obAttacked.iParam.XPut("damage", Math.max(atk, hpMax * atk / 100f));
            obAttacked.RunAction("heal");

            // Checked after the heal action runs, so it sees hp as that action left it.
            if (isFullHp(obAttacked)) {
                onTargetLost();
            }
        }

        @Override
        protected void listenForTarget() {
            GridLayer.current.addTouchListener(unit.GetActor(), this::onTargetMoved);
            for (GridLayer addListener : GridLayer.current.workers) {
                addListener.updateListeners.register(unit.GetActor(), this::onTargetChange);
            }
        }
    }

}
