/*
 * A golem attack unit that reuses GobTorch's TorchTask model and joins the grid listeners.
 */
package game;

import JalneTor.IObject.IActor.IActor;

public class Golem extends AttackUnit {
	public Golem() {
		super("gob_golum");
		GridLayer.current.listeners.add(this);
	}

	@Override
	protected UnitModel createModel(IActor unit) {
		return new GobTorch.TorchTask(unit);
	}
}
