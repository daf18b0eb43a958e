/*
 * Runs the stair layer: a stair resolves to its actor's own cell and may only be built on a
 * finished rock whose "state" string has '1' at index 4.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import i2.GridCell;

public class StairTile extends GridLayer {
    public StairTile() {
        super("stair");
    }

    @Override
    public GridCell resolveTile(GridCell gridCell, IActor iactor) {
        if (iactor == null) {
            return gridCell;
        }
        GridCell grid = iactor.iParam.Get("grid");
        // Falls back to the given cell when there is no actor or it has no "grid".
        return grid != null ? grid : gridCell;
    }

    @Override
    public boolean canBuildAt(GridCell gridCell) {

        boolean isOnRock = findLayer("rock").hasTile(gridCell);
        boolean noStair = !hasTile(gridCell);

        // A rock must already be on the cell and no stair.
        if (!isOnRock || !noStair) {
            return false;
        }
        IActor rock = findLayer("rock").getActorAtTile(gridCell);
        String rockState = rock.iParam.Get("state");
        String buildState = rock.iParam.Get("build_state");
        return rockState.charAt(4) == '1' && buildState.equals("done");
    }
}
