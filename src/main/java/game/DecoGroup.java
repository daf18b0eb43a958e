/*
 * Grid layer "deco" that allows building on any cell whose tile isn't blocked. For each actor it
 * saves and restores only the "level" value.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import i2.GridCell;

import com.badlogic.gdx.utils.JsonValue;

public class DecoGroup extends GridLayer {

    private final com.badlogic.gdx.utils.Array<Integer> levels = com.badlogic.gdx.utils.Array.with(new Integer[0]);


    public DecoGroup() {
        super("deco");
    }

    @Override
    public boolean canBuildAt(GridCell cell) {
        return !isTileBlocked(cell);
    }

    @Override
    protected void applyData(IActor ob, JsonValue dataElement) {
        GridLayer.restoreValue("level", dataElement, ob);
    }

    @Override
    protected void writeExtraData(IActor ob, JsonValue data) {
        GridLayer.copyValueToData("level", data, ob);
    }

    @Override
    protected void initColor(IActor ob) {
        // Colour setup is left to the actor's own "set_level" run.
        ob.Run("set_level");
    }
}
