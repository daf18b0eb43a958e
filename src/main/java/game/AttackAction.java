package game;

import i2.GridCell;

class AttackAction extends UnitModel.AttackMoveHelper {
    final TargetingModel owner;

    AttackAction(TargetingModel model) {
        model.super();
        this.owner = model;
    }

    @Override
    protected void arrive(GridCell tile) {
        owner.onCellTapped(tile);
    }

    @Override
    protected void step() {
        // A target lost while the unit moved ends the step, as the base step does.
        if (owner.target == null) return;
        // Standing on the target cell arrives, in range resolves the move, and otherwise the unit
        // closes in.
        GridCell targetCell = owner.getTargetGrid();
        if (targetCell.equals(origin)) {
            arrive(targetCell);
        } else if (owner.isTargetInRange()) {
            owner.resolveMove(origin, targetCell);
        } else {
            moveTowards(targetCell);
        }
    }
}
