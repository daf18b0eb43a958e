/*
 * A sheep resource unit that uses the plain ChopModel.
 */
package game;

import JalneTor.IObject.IActor.IActor;

public class Sheep extends ChopUnit {
	public Sheep() {
		super("res_sheep");
	}

	@Override
	protected UnitModel createModel(IActor unit) {
		return new ChopUnit.ChopModel(unit);
	}
}
