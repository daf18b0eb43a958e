/*
 * Move-step helper for TargetingModel: it advances once the origin is adjacent to the target cell,
 * stops if canAct(origin) is true, and otherwise moves toward the target cell.
 */
package game;

import i2.GridCell;

class MoveAction extends UnitModel.MoveHelper {
    final TargetingModel owner;

    MoveAction(TargetingModel model) {
        model.super();
        this.owner = model;
    }

    @Override
    protected void step() {
        GridCell targetCell = owner.getTargetGrid();
        if (owner.isAdjacent(origin, targetCell)) {
            owner.advance();
            return;
        }
        // The default canAct returns false, so without an override the step always moves.
        if (owner.canAct(origin)) return;
        moveTowards(targetCell);
    }
}
