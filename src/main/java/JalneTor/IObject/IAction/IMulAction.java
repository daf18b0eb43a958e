package JalneTor.IObject.IAction;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.ParallelAction;

import JalneTor.IObject.IList;

/** A list of actions run one after another (Sequence) or together (Parallel) by the same actor. */
public class IMulAction<T extends IAction> extends IAction {
	public enum RunType {
		Immediate, Sequence, Parallel
	}

	public IList<T> iMap = new IList<>();
	public RunType runType = RunType.Sequence;

	@Override
	protected void IRun() {
		// Run ignores runType: every part runs at once, in list order.
		for (T action : iMap.list) {
			action.acIActor = acIActor;
			action.Run();
		}
	}

	@Override
	public Action GetAction() {
		// Immediate builds a sequence here, as Sequence does.
		ParallelAction actions = runType == RunType.Parallel ? Actions.parallel() : Actions.sequence();
		for (T action : iMap.list) {
			action.acIActor = acIActor;
			actions.addAction(action.Get());
		}
		return actions;
	}

	/** An action that decides what to run from its named parts in iMap; it runs as one step. */
	public static class IEvent extends IMulAction<IAction> {
		public IAction Get(String name) {
			return iMap.Get(name);
		}

		/** The part so named, to be run by this event's actor. */
		public IAction Find(String name) {
			IAction action = Get(name);
			action.acIActor = acIActor;
			return action;
		}

		@Override
		public Action GetAction() {
			IEvent event = this;
			// Run is called only when the action runs, so no part is built ahead of time.
			return Actions.run(() -> event.Run());
		}
	}
}
