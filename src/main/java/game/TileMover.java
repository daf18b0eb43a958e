/*
 * Walks its owner actor along path nodes from the scheduler and registers itself on the actor as
 * "tileMove". init must run before moving, because it fetches the layer and the model used to
 * update the unit's cell. requestMove asks for a path and passes the nodes to the caller's
 * callback. moveAlong then walks them one node at a time, each step chaining into the next through
 * moveTo's completion callback. Each moveTo builds a sequence of a linear move, a cell update and
 * a done callback, with its order chosen by direction.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Array;

import app.assets.AppUtils;

import com.badlogic.gdx.math.Interpolation;
import i2.GridCell;
import i2.PixelPos;

/**
 * Drives unit movement along a tile path: plays the run animation, uses a
 * linear action, fires callbacks on each tile, and at the end runs the
 * post-move callback. Also picks the direction-specific animations.
 */
public class TileMover {
    private final IActor owner;
    /**
     * Kept so the next moveTo can cancel a move still running.
     */
    private Action currentAction;
    private GridLayer tileType;
    /**
     * Set by moveAlong and run once the last node is reached.
     */
    private Runnable onFinish;
    private UnitModel model;

    public TileMover(IActor actor) {
        owner = actor;
        owner.iParam.XPut("tileMove", this);
    }

    /**
     * Move the unit to the cell if it isn't already there.
     */
    private void moveToCell(GridCell cell) {
        GridCell grid = owner.iParam.Get("grid");
        if (grid.equals(cell)) {
            return;
        }
        // The cell update goes through the model, so init must have run.
        model.moveUnit(cell);
    }

    public void init() {
        tileType = GridLayer.findLayer(owner.name);
        model = owner.iParam.Get("model");
    }

    /**
     * Moves the unit to one path node, then runs onDone.
     */
    public void moveTo(Tile.PathNode tile, Runnable onDone) {
        // Removing the previous action first keeps two moves from running on the actor at once.
        owner.GetActor().removeAction(currentAction);
        // Compute the new stage position
        GridCell gridCell = owner.iParam.Get("grid");
        GridCell toCell = tile.cell;
        Float speed = owner.iParam.Get("speed_scale", 1f);
        PixelPos toStage = GridLayer.tileToPixel(toCell);
        owner.iParam.XPut("node", tile);
        owner.iParam.XPut("moving", true);

        float centre = tile.centre;

        // The node's centre shifts the goal horizontally in 64 px units, so a centre of 0.5 adds
        // 32 px.
        toStage.add(centre * 64.f, 0.f);
        PixelPos pos4vec = owner.GetPosition(4).subtract(toStage);
        // Duration grows with distance: 128 px at speed_scale 1 gives 128·1/100 = 1.28.
        float time = pos4vec.length() * speed / 100f;

        Runnable offset = () -> moveToCell(toCell);
        Action sub1 = Actions.run(offset);
        Action move = Actions.moveToAligned(toStage.x, toStage.y, 4, time, Interpolation.linear);
        Runnable trigger = () -> {
            owner.iParam.XPut("moving", false);
            onDone.run();
        };
        Action sub2 = Actions.run(trigger);
        Runnable run = () -> {
            currentAction = Actions.sequence(move, sub1, sub2);
            owner.GetActor().addAction(currentAction);
        };
        Runnable back = () -> {
            currentAction = Actions.sequence(sub1, move, sub2);
            owner.GetActor().addAction(currentAction);
        };
        // pos4vec points from the goal to the actor, so positive x means the goal lies to the
        // left.
        if (pos4vec.x > 0) {
            owner.RunAction("left");
        }
        if (pos4vec.x < 0) {
            owner.RunAction("right");
        }
        owner.RunAction("run");
        float pos4VecAbsX = Math.abs(pos4vec.x);
        // Mostly vertical moves of at most 64 px sideways use a vertical run; negative y (goal
        // above) picks "run_up".
        if( pos4VecAbsX <=  64f && Math.abs(pos4vec.y)>pos4VecAbsX){
            owner.RunAction(pos4vec.y < 0 ? "run_up" : "run_down");
        }
        // When the move keeps y from decreasing and z from increasing, the actor moves first and
        // then takes the new cell; otherwise it takes the cell before moving.
        if (gridCell.y <= toCell.y && gridCell.z >= toCell.z) {
            run.run();
        } else {
            back.run();
        }
    }

    public void moveToGrid(GridCell gridCell, Runnable onDone) {
        Array<Tile.PathNode> nodes = GridLayer.current.scheduler.getNodes(gridCell);
        // Takes the second node, so the scheduler must return at least two nodes for this cell.
        Tile.PathNode target = nodes.get(1);
        moveTo(target, onDone);
    }

    /**
     * @param gridCell the destination
     */
    public void requestMove(GridCell gridCell, AppUtils.Consumer<Array<Tile.PathNode>> onDone) {
        Tile tiles = GridLayer.current.scheduler;
        GridCell myGrid = owner.iParam.Get("grid");
        Array<Tile.PathNode> nodes = tiles.getNodes(gridCell);
        // With no nodes for the cell, the unit goes idle and no path is requested.
        if( nodes == null ) {
            owner.RunAction("idle");
            return;
        }
        Tile.PathNode targetTile = nodes.get(1);
        Tile.TilePathRequest request = tiles.obtainPath(myGrid, targetTile, false, onDone);
        request.enqueue(owner);
    }

    public void moveAlong(Array<Tile.PathNode> path, Runnable run) {
        this.onFinish = run;
        stop();
        // Starts at the second node when there is more than one; a single-node path walks to its
        // only node.
        moveStep(path.size>1?1:0, path);
    }

    /**
     * Walk one step along the path; at the end play "idle" and run onFinish.
     */
    private void moveStep(int index, Array<Tile.PathNode> nodes) {
        if (index >= nodes.size) {
            owner.RunAction("idle");
            // onFinish is read into a local before running it, and "idle" is played before the
            // callback.
            Runnable finish = onFinish;
            if (finish != null) {
                finish.run();
            }
            return;
        }
        // The next step starts only from this step's completion action, so steps run one after
        // another.
        moveTo(nodes.get(index), () -> moveNextAfter(index, nodes));
    }

    /**
     * Move to the next tile.
     */
    private void moveNextAfter(int index, Array<Tile.PathNode> nodes) {
        moveStep(index + 1, nodes);
    }

    public void stop() {
        owner.RunAction("stop");
    }
}
