/*
 * Builds resource tiles on grass whose units wait on their cell, approach any actor dragged onto
 * that cell, and chop while their "state" is "res". Construction registers the tile as a touch
 * listener and an idler. Each placed unit gets a "chop_node" that looks up its first level node
 * when read. Once building ends, its ChopModel starts the attack loop after a delay of 1. When the
 * resource is finished, finishRes notifies the board's removeListeners and drops the drag
 * listener, and level events are handed to ResourceClickHandler.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.utils.Array;

import i2.GridCell;
import app.assets.AppUtils;

public abstract class ChopUnit extends StackableTile implements LeveledUnit.LevelListener {
    public ChopUnit(String buildTile) {
        super(buildTile);
        // Being in idlers makes getDoneActors include this tile's own actors.
        GridLayer.current.touchListeners.add(this);
        GridLayer.current.idlers.add(this);
    }

    private Object chopTarget(IActor unit) {
        // Goes through gridOf, so a walking unit is looked up by its path node's cell; the first
        // level node is returned.
        return levelRef.getNodes(UnitModel.gridOf(unit)).get(0);
    }

    public static class ChopModel extends UnitModel {
        public ChopModel(IActor unit) {
            super(unit);
        }

        @Override
        protected void registerActions() {
            super.registerActions();
            unit.iParam.SetRun("on_res", this::finishRes);
        }

        @Override
        protected void beginAttack() {
            super.beginAttack();
            // "state" must be set, because equals is called on it directly; in "res" the unit
            // chops, otherwise it stops.
            if (unit.iParam.Get("state").equals("res"))
                unit.RunAction("chop");
            else
                stop();
        }

        @Override
        protected void removeActor() {
            GridLayer.current.removeDragListener(unit.GetActor());
        }

        @Override
        protected void stop() {
            // In "res", stopping only counts the chop; otherwise the target is cleared and, after
            // a random delay of 5 to 20 inclusive, the unit walks to the first free neighbour.
            if (unit.iParam.Get("state").equals("res"))
                unit.RunAction("count_chop");
            else {
                super.stop();
                unit.Run(this::findFreeCell, com.badlogic.gdx.math.MathUtils.random(5, 20));
            }
        }

        protected void onGridEnter(IActor other) {
            // Units still under construction or busy chopping ignore drags; only an actor dropped
            // on exactly the same cell is approached.
            if(GridLayer.isBuilding(unit)) return;
            if(unit.iParam.Get("state").equals("res")) return;
            GridCell unitGrid = unit.iParam.Get("grid");
            GridCell otherGrid = other.iParam.Get("grid");
            if(unitGrid.equals(otherGrid)) {
                approachEnemy(other);
            }
        }

        protected void finishRes() {
            clearTarget();
            board.removeListeners.onLevelUp(unit);
            removeActor();
        }

        @Override
        protected void onEnemyNear(IActor enemy) {
            if(unit.iParam.Get("state").equals("res"))
                return;
            approachEnemy(enemy);
        }

        protected void findFreeCell() {
            GridCell unitGrid = unit.iParam.Get("grid");
            for(GridCell grid : GridLayer.cardinalTiles(unitGrid,1)) {
                // A cell qualifies only if the scheduler tile has it and nothing is placed on it
                // or occupying it; findFreeCell takes the first such cell, and getFreeCells
                // collects them all.
                if (!pathFinder.hasTile(grid))
                    continue;
                if (GridLayer.hasPlacedAt(grid) || GridLayer.isOccupied(grid))
                    continue;
                moveToGrid(grid);
                break;
            }
        }

        @Override
        protected Array<GridCell> getFreeCells(GridCell unitGrid) {
            Array<GridCell> nearFree = new Array<>();
            for(GridCell grid : GridLayer.cardinalTiles(unitGrid,1)) {
                if (!pathFinder.hasTile(grid))
                    continue;
                if (GridLayer.hasPlacedAt(grid) || GridLayer.isOccupied(grid))
                    continue;
                nearFree.add(grid);
            }
            return nearFree;
        }

        @Override
        protected void listenForTarget() {
            // Listens for drags instead of the base class's touches, and removeActor removes this
            // same drag listener.
            GridLayer.current.addDragListener(unit.GetActor() ,this::onGridEnter);
        }

    }

    @Override
    public boolean canBuildAt(GridCell grid) {
        return super.canBuildAt(grid) && GridLayer.findLayer("grass").hasTile(grid);
    }

    @Override
    protected Array<IActor> getDoneActors() {
        Array<IActor> doneNodes = new Array<>();
        // Scans every layer in idlers, not only this one, and collects the actors that isDone
        // accepts.
        for(GridLayer layer : GridLayer.current.idlers) {
            for(IActor unit : layer.actors) {
                if(GridLayer.isDone(unit)) {
                    doneNodes.add(unit);
                }
            }
        }
        return doneNodes;
    }

    @Override
    public void onLevelUp(IActor unit) {
        ResourceClickHandler.resetColor(this , unit);
    }

    @Override
    public void onLevelSet(IActor unit, Gatherer.GathererAi ai) {
        ResourceClickHandler.handleResourceClick(this, unit, ai);
    }

    @Override
    public void onLevelReset(IActor unit) {
        ResourceClickHandler.clearHold(this , unit);
    }

    @Override
    protected void addActorToTile(GridCell grid, IActor unit) {
        super.addActorToTile(grid, unit);
        ChopUnit chopTile = this;
        // The lambda captures this tile, so the node is computed each time it is read, not when
        // the unit is placed.
        unit.iParam.XPut("chop_node" , (AppUtils.ResultAction<Object>) ()-> chopTile.chopTarget(unit));
    }

    @Override
    protected void onBuildEnd(IActor unit) {
        super.onBuildEnd(unit);
        // The stored model must be a ChopModel, or the cast fails.
        ChopModel model = unit.iParam.Get("model");
        unit.Run(model::beginAttack , 1f);
    }
}
