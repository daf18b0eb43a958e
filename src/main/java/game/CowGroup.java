/*
 * A ChopUnit for "res_cow" whose models leave removal and target listening empty, so they register
 * and remove no listeners.
 */
package game;

import JalneTor.IObject.IActor.IActor;

public class CowGroup extends ChopUnit {

    public CowGroup() {
        super("res_cow");
    }

    @Override
    protected UnitModel createModel(IActor unit) {
        return new ChopUnit.ChopModel(unit) {
            @Override
            protected void removeActor() {
            }

            @Override
            protected void listenForTarget() {
            }
        };
    }
}
