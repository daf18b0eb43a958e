/*
 * Ties a structure's archers to the structure's lifecycle. Each hook reaches the IGroup that
 * IParentFind("archers") returns and applies an action to every member through forEachArcher.
 * Placing a structure gives each archer a grid cell and an ArcherModel, and finishing the build or
 * becoming ready starts their attacks. A level change is copied down to the archers, and removal
 * resets their models before the base class removes the structure.
 */
package game;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IActor.IGroup;

import com.badlogic.gdx.utils.JsonValue;

import app.assets.AppUtils;
import app.assets.StringHelper;
import i2.GridCell;

public class ArcherGroup extends StructureUnit {

    public ArcherGroup(String key) {
        super(key);
    }

    /**
     * A stationary shooter: it reports no tail on any cell and plays "idle" where it would resume
     * moving.
     */
    public static class ArcherModel extends Archer {

        public ArcherModel(IActor unit) {
            super(unit);
        }

        @Override
        protected void createHelpers() {
            moveHelper = new MoveHelper();
            attackHelper = new AttackMoveHelper() {
                @Override
                protected void step() {
                    // An attack step only plays the attack animation while the target is in range;
                    // nothing moves the archer toward a target that is out of range.
                    if (!isTargetInRange()) return;
                    runAttackAnim();
                }
            };
        }

        @Override
        public void reset() {
            clearTarget();
            super.reset();
        }

        @Override
        protected void onTargetLost() {
            super.onTargetLost();
        }

        @Override
        protected boolean hasTailAt(GridCell cell) {
            return false;
        }

        @Override
        protected void resumeMove() {
            unit.RunAction("idle");
        }

    }

    private static void updateArcher(IActor unit) {
        ArcherModel model = ((ArcherModel) unit.iParam.Get("model"));
        model.beginAttack();
    }

    private static void attackArcher(IActor unit) {
        ArcherModel model = ((ArcherModel) unit.iParam.Get("model"));
        model.reset();
    }

    private static void initGrid(GridCell cell, IActor unit) {
        // Each archer is given a GridCell built from the structure's cell rather than that cell
        // object itself.
        unit.iParam.XPut("grid", new GridCell(cell).offset(0, 0, 0));
        new ArcherModel(unit);
    }

    private void copyLevel(IActor unit, IActor ob) {
        ob.iParam.XPut("level", unit.iParam.Get("level"));
        // Calls the base-class runSetLevel, not this class's override, so the archer does not fan
        // out to an "archers" group of its own.
        super.runSetLevel(ob);
    }

    private static void refreshArcher(IActor ob) {
        ((ArcherModel) ob.iParam.Get("model")).beginAttack();
    }

    private void onArcherTouch(IActor unit) {
        // Structures still being built are skipped; their archers start from onBuildEnd instead.
        if (GridLayer.isBuilding(unit)) return;
        forEachArcher(unit, ArcherGroup::refreshArcher);
    }

    protected void forEachArcher(IActor unit, AppUtils.Consumer<IActor> action) {
        // The cast expects "archers" to resolve to an IGroup; each entry of its iMap.list is
        // handed to action in list order.
        IGroup archers = (IGroup) unit.IParentFind("archers");
        for (Object obj : archers.iMap.list) {
            action.accept((IActor) obj);
        }
    }

    @Override
    public void onReady() {
        StringHelper.forEachItem(actors, this::onArcherTouch);
    }

    @Override
    protected void runSetLevel(IActor unit) {
        super.runSetLevel(unit);
        forEachArcher(unit, ((IActor ac) -> copyLevel(unit, ac)));
    }

    @Override
    protected IActor loadActor(JsonValue n) {
        IActor unit = super.loadActor(n);
        return unit;
    }

    @Override
    protected JsonValue actorToData(IActor unit) {
        return super.actorToData(unit);
    }

    @Override
    protected void removeActor(IActor unit) {
        forEachArcher(unit, ArcherGroup::attackArcher);
        super.removeActor(unit);
    }

    @Override
    protected void addActorToTile(GridCell cell, IActor unit) {
        super.addActorToTile(cell, unit);
        forEachArcher(unit, (IActor ac) -> initGrid(cell, ac));
    }

    @Override
    protected void onBuildEnd(IActor unit) {
        forEachArcher(unit, ArcherGroup::updateArcher);
    }

}
