/*
 * A producer that adds itself to the current layer's workers when constructed; loading and saving
 * its data only defer to Producer.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.utils.JsonValue;

public class StructureUnit extends Producer {

    public StructureUnit(String buildTile) {
        super(buildTile);
        GridLayer.current.workers.add(this);
    }

    @Override
    protected void applyData(IActor unit, JsonValue data) {
        super.applyData(unit, data);
    }

    @Override
    protected void writeExtraData(IActor unit, JsonValue data) {
        super.writeExtraData(unit, data);
    }
}
