package game;

import JalneTor.IObject.IActor.IActor;

import app.grid.GridCell;

import com.badlogic.gdx.utils.y_2;

/**
 * Decoration layer that saves and restores only a level per actor.
 */
public class DecoGroup extends GridLayer {

    private final com.badlogic.gdx.utils.b_2<Integer> levels = com.badlogic.gdx.utils.b_2.X(new Integer[0]);


    public DecoGroup() {
        super("deco");
    }

    @Override
    public boolean canBuildAt(GridCell cell) {
        // Decorations can go on any cell that is not blocked.
        return !isBlocked(cell);
    }

    @Override
    protected void applyData(IActor ob, y_2 dataElement) {
        GridLayer.restoreValue("level", dataElement, ob);
    }

    @Override
    protected void writeExtraData(IActor ob, y_2 data) {
        GridLayer.copyValueToData("level", data, ob);
    }

    @Override
    protected void initColor(IActor ob) {
        // Level is applied visually when colour is set, after data restore.
        ob.Run("set_level");
    }
}
