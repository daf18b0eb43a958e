/*
 * UnitModel that picks targets by scanning grid cells around the unit, skipping any actor already
 * held in visited, and installs MoveAction and AttackAction as its helpers. When a subclass
 * implements TargetingHandler, that handler replaces target choice, the range check and enter,
 * cancel and exit behaviour. Otherwise, a drag listener on the unit's actor feeds onTargetChange.
 * visited is emptied when an attack animation runs or when no further target is found.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import i2.GridCell;
import i2.PixelPos;

public abstract class TargetingModel extends UnitModel {
    /**
     * Compared by identity in findTargetAt; findNextTarget may add null entries to it.
     */
    protected com.badlogic.gdx.utils.Array<IActor> visited = new com.badlogic.gdx.utils.Array<>();

    public TargetingModel(IActor actor) {
        super(actor);
    }

    @Override
    protected void createHelpers() {
        // Both helpers are inner instances bound to this model.
        this.moveHelper = new MoveAction(this);
        this.attackHelper = new AttackAction(this);
    }

    @Override
    protected void restoreTarget() {
        if (this instanceof TargetingHandler) {
            TargetingHandler handler = (TargetingHandler) this;
            handler.onCancel();
        } else {
            super.restoreTarget();
        }
    }

    @Override
    protected void removeActor() {
        super.removeActor();

        if (this instanceof TargetingHandler) {
            TargetingHandler handler = (TargetingHandler) this;
            handler.onExit();
        } else {
            GridLayer.current.removeDragListener(unit.GetActor());
        }
    }

    @Override
    protected void onTargetLost() {
        // Only a unit that still has a target looks for a replacement.
        if (target == null) return;

        // findNextTarget excludes the lost target; if nothing else qualifies, the exclusions are
        // reset before giving up.
        IActor next = findNextTarget();
        if (next != null) {
            onTargetFound(next);
        } else {
            visited.clear();
            giveUpTarget();
        }
    }

    @Override
    protected void onNewTarget(IActor target) {
        // Enemies only get an info popup; anything else goes through handleOther.
        if (isEnemy(target)) {
            onTargetRelease(target);
        } else {
            onOtherSelect(target);
        }
    }

    /**
     * Always false here, so MoveAction never stops early unless a subclass overrides this.
     */
    protected boolean canAct(i2.GridCell cell) {
        return false;
    }

    /**
     * onWait is passed to the move only when no other target is found. That search also adds the
     * current target to visited.
     */
    protected void moveOrWait(GridCell tile, Runnable onWait) {
        IActor nearby = findNextTarget();
        if (nearby == null) {
            mover.moveToGrid(tile, onWait);
        } else {
            // Another target is available
            onTargetFound(nearby);
        }
    }

    @Override
    protected void onEnemyNear(IActor target) {
        // A nearby enemy is taken only when the unit is idle and its attacking flag is set.
        if (this.target == null) {
            // If not currently in a fight then mark a new target
            if (attacking) onTargetFound(target);
        }
    }

    protected void handleOther(IActor actor) {
        // The layer is found by actor name. A LeveledUnit coloured "none" only gets a popup, other
        // coloured units become the new target, and actors from other layers are faced and popped.
        GridLayer layer = GridLayer.findLayer(actor.name);
        if (layer instanceof LeveledUnit) {
            if (((String) actor.iParam.Get("color")).equals("none")) {
                // Units without a color only show a popup
                if (markVisible) GridLayer.showInfoPopup(actor);
                return;
            }
            turnToward(actor);
            clearTarget();
            super.onNewTarget(actor);

            return;
        } else {
            turnToward(actor);
            popActor(actor);
        }
    }

    protected void turnToward(IActor actor) {
        // Faces the unit left or right toward the actor, compared in stage coordinates.
        PixelPos offset = actor.GetStagePosition().subtract(unit.GetStagePosition());
        // An offset of exactly 0 in x counts as "left".
        unit.RunAction(offset.x > 0 ? "right" : "left");
    }

    /**
     * Search order is the handler's current target, then the unit's own cell, then the cells from
     * cellsInRange. The first valid, unvisited actor wins.
     */
    protected IActor findTarget() {
        // In the event this controller has additional targeting
        // rules apply those to cherry pick an enemy.
        if (this instanceof TargetingHandler) {
            TargetingHandler handler = (TargetingHandler) this;
            return handler.currentTarget();
        }

        i2.GridCell boardTile = (i2.GridCell) unit.iParam.Get("grid");
        IActor enemy = findTargetAt(boardTile);
        if (enemy != null) {
            return enemy;
        }

        // atk_radius must be set as an int on the unit.
        int radius = (int) unit.iParam.Get("atk_radius");
        for (i2.GridCell cell : cellsInRange(boardTile, radius)) {
            // Repeat the same search across the range of grid cells
            enemy = findTargetAt(cell);
            if (enemy != null) {
                return enemy;
            }
        }

        // Nothing found, return null
        return null;
    }

    protected IActor findNextTarget() {
        visited.add(target);
        IActor next = findTarget();
        // So is the one found: one being destroyed is lost at once and would be offered again.
        visited.add(next);
        return next;
    }

    /**
     * Layers are tried in workers order, and each cell's "tail" chain is walked until an unvisited
     * valid actor appears.
     */
    protected IActor findTargetAt(i2.GridCell boardTile) {
        for (GridLayer layer : GridLayer.current.workers) {
            // Iterate through every actor at this location
            IActor actor = layer.getActorAtTile(boardTile);
            while (actor != null) {
                // Check the actor as a valid target that was not visited yet
                if (isValidTarget(actor)) {
                    // The second argument asks Array to compare by identity.
                    if (!visited.contains(actor, true)) {
                        return actor;
                    }
                }
                // Follow the tail chain
                actor = (IActor) actor.iParam.Get("tail");
            }
        }
        return null;
    }

    /**
     * Covers a (2r+1) by (2r+1) square kept to cells pathFinder knows, with loop y shifting x and
     * loop z shifting y. For example, radius 1 at (5,5,0) gives x and y in 4..6, up to nine cells
     * including the centre.
     */
    protected com.badlogic.gdx.utils.Array<GridCell> cellsInRange(GridCell boardTile, int radius) {
        com.badlogic.gdx.utils.Array<GridCell> group = new com.badlogic.gdx.utils.Array<>();
        for (int y = -radius; y <= radius; y++) {
            int x = boardTile.x + y;
            for (int z = -radius; z <= radius; z++) {
                int zLevel = boardTile.y + z;
                i2.GridCell point = new i2.GridCell(x, zLevel, boardTile.z);
                if (pathFinder.hasTile(point)) {
                    group.add(point);
                }
            }
        }
        return group;
    }

    @Override
    protected void runAttackAnim() {
        visited.clear();
        super.runAttackAnim();
    }

    protected GridCell findFreeCell(i2.GridCell tile) {
        // Requires a current target. The four cells at distance 1 are sorted by distance to the
        // target's grid, and the first one isTileBlocked accepts is returned, or null if none is.
        GridCell target = (GridCell) this.target.iParam.Get("grid");
        com.badlogic.gdx.utils.Array<GridCell> tiles = GridLayer.cardinalTiles(tile, 1);
        GridLayer.sortTilesByDistance(tiles, target);
        for (GridCell it : tiles) {
            if (GridLayer.isTileBlocked(it)) {
                return it;
            }
        }
        return null;
    }

    protected void resolveMove(GridCell current, GridCell target) {
        Tile.PathNode location = unit.iParam.Get("node");
        // A path node with a nonzero level moves there and then steps again. With no tailed actor
        // at current the attack animation runs, and otherwise the unit arrives at target.
        if (location != null && location.level != 0) {
            mover.moveToGrid(location.cell, attackHelper::step);
        } else if (!hasTailAt(current)) {
            runAttackAnim();
        } else {
            attackHelper.arrive(target);
        }
    }

    protected boolean isValidTarget(IActor actor) {
        return !isEnemy(actor);
    }

    protected void onTargetRelease(IActor actor) {
        if (markVisible) GridLayer.showInfoPopup(actor);
    }

    protected void onTargetChange(IActor actor) {
        // The current target leaving range is dropped; an idle unit takes any valid actor that
        // enters range.
        if (target == actor) {
            // Drop the current target once it is out of range
            if (!isInAttackRange(target)) {
                onTargetLost();
            }
        } else if (target == null
                && isValidTarget(actor)
                && isInAttackRange(actor)) {
            // If anyone else stepped into my range, try to attack it
            onTargetFound(actor);
        }
    }

    protected void onOtherSelect(IActor actor) {
        handleOther(actor);
    }

    /**
     * If no cell qualifies, the unit looks for another target before moving to the tapped cell.
     * Otherwise it moves to the chosen cell and runs the attack step on arrival.
     */
    protected void onCellTapped(GridCell tile) {
        GridCell freeTile = findFreeCell(tile);
        if (freeTile == null) {
            // There may be a unit nearby so try to pick one
            moveOrWait(tile, this::runAttackAnim);
            return;
        }

        mover.moveToGrid(freeTile, attackHelper::step);
    }

    /**
     * True only when another actor occupies the board cell and carries a "tail" value.
     */
    protected boolean hasTailAt(GridCell tile) {
        IActor actor = board.getActorAtTile(tile);
        if (actor != null && unit != actor) {
            if (actor.iParam.Get("tail") != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isInAttackRange(IActor actor) {
        if (this instanceof TargetingHandler) {
            TargetingHandler handler = (TargetingHandler) this;
            return handler.hasTarget();
        } else {
            return super.isInAttackRange(actor);
        }
    }

    @Override
    protected void listenForTarget() {
        // removeActor undoes this with onExit or removeDragListener.
        super.listenForTarget();

        if (this instanceof TargetingHandler) {
            TargetingHandler handler = (TargetingHandler) this;
            handler.onEnter();
        } else {
            GridLayer.current.addDragListener(unit.GetActor(), this::onTargetChange);
        }
    }

    /**
     * Only hasTarget, currentTarget, onEnter, onCancel and onExit are called by this class.
     */
    public interface TargetingHandler {
        IActor chooseTarget(com.badlogic.gdx.utils.Array<IActor> targets);

        void onEnter();

        TargetingModel owner();

        boolean hasTarget();

        IActor currentTarget();

        void onCancel();

        void onExit();

        com.badlogic.gdx.utils.Array<IActor> targets();

        IActor nextTarget();
    }
}
