/*
 * Gatherer layer whose createModel gives each unit a UnitTypeModel, an Archer subclass that adds
 * nothing beyond its constructor.
 */
package game;

import JalneTor.IObject.IActor.IActor;

public class UnitType extends Gatherer {

    public static class UnitTypeModel extends Archer {

        public UnitTypeModel(IActor gob) {
            super(gob);
        }
    }

    public UnitType(String layer) {
        super(layer);
    }

    @Override
    protected UnitModel createModel(IActor gob) {
        return new UnitTypeModel(gob);
    }
}
