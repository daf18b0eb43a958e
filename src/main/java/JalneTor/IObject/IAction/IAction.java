package JalneTor.IObject.IAction;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.IdentityMap;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IObject;

/**
 * The data of a named action of an actor. Run does it now for acIActor; Get gives a scene2d Action
 * that does it when the actor acts.
 */
public class IAction extends IObject {
	/** The running scene2d actions that GetAction made, with the data they run. */
	private static final IdentityMap<BaseAction, IAction> running = new IdentityMap<>();

	/** The actor that runs the action now. */
	public transient IActor acIActor;
	/** The actor whose data holds the action. */
	public transient IActor iActor;

	/** A scene2d Action that GetAction gives and that knows its data. */
	public interface BaseAction {
		default void Run() {
		}

		default IAction GetData() {
			return running.get(this);
		}

		default IActor GetIActor() {
			Actor actor = ((Action) this).getActor();
			// An Action on an actor runs for that actor; one run directly, with no actor, falls
			// back to the data's acIActor.
			return actor != null ? IActor.GetIActor(actor) : GetData().acIActor;
		}

		default void Free() {
			running.remove(this);
		}
	}

	/** The body; by default it starts the Action that GetAction gives, at once. */
	protected void IRun() {
		Action action = Get();
		if (action instanceof BaseAction) {
			((BaseAction) action).Run();
			((BaseAction) action).Free();
		}
	}

	public void Run() {
		IRun();
	}

	/** By default an Action that runs the body for the actor running it now. */
	public Action GetAction() {
		// acIActor is captured now and set back before the body, since several actors can share
		// this data and change it before the run.
		IActor actor = acIActor;
		return Actions.run(() -> {
			acIActor = actor;
			IRun();
		});
	}

	public Action Get() {
		Action action = GetAction();
		// Only BaseAction instances are tracked, and they stay in the map until Free.
		if (action instanceof BaseAction) running.put((BaseAction) action, this);
		return action;
	}

	public IActor GetIActor() {
		return iActor;
	}

	public String GetString(String text) {
		return acIActor.iParam.GetStringByString(text);
	}
}
