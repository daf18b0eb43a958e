package game;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.utils.y_2;

public class StructureUnit extends Producer {

    /**
     * Registers itself with the current layer's add listeners, so GridLayer.current must exist
     * before construction.
     */
    public StructureUnit(String buildTile) {
        super(buildTile);
        GridLayer.current.addListeners.add(this);
    }

    @Override
    protected void applyData(IActor unit, y_2 data) {
        super.applyData(unit, data);
    }

    @Override
    protected void writeExtraData(IActor unit, y_2 data) {
        super.writeExtraData(unit, data);
    }
}
