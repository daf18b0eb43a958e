package JalneTor.IObject.IAction;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.Constructor;
import com.badlogic.gdx.utils.reflect.Method;
import com.badlogic.gdx.utils.reflect.ReflectionException;

import app.assets.DataStore;
import app.assets.JsonHelper;
import app.assets.PopupPanel;
import app.assets.ReflectionCopier;

/**
 * Calls the game from data, for the actor found as IPutAction finds it: that actor's action and
 * hook stValue (Actor), the DataStore runnable stValue or else its listener stValue given the
 * actor (Global), the public static method stValue (Static) or a public constructor (New) of the
 * class className, given the actor when it takes one. Unknown names do nothing.
 */
public class ICallAction extends IAction {
	public Kind kind = Kind.Actor;
	public String stValue = "";
	public String className = "";
	public String paramActor = "";
	public String paramScreen = "";

	private IActor GetParamIActor() {
		// With paramScreen set, the search starts from that screen's popup group instead of the
		// running actor.
		IActor acA = paramScreen.equals("")?acIActor : PopupPanel.getOrCreate(paramScreen).group;
		return acA.IParentFind(paramActor);
	}

	@Override
	protected void IRun() {
		IActor actor = GetParamIActor();
		switch (kind) {
		case Actor:
			actor.Run(stValue);
			break;
		case Global:
			// A runnable is run; anything else under the key, nothing included, is replaced by the
			// actor.
			if (DataStore.instance.Get(stValue) instanceof Runnable) DataStore.instance.GetRun(stValue).run();
			else DataStore.instance.put(stValue, actor);
			break;
		default:
			// Static and New both need the class; an unknown class name does nothing.
			Class type = ReflectionCopier.classForName(className);
			if (type != null) Call(type, actor);
		}
	}

	private void Call(Class type, IActor actor) {
		try {
			if (kind == Kind.New) {
				// The first constructor that fits, in the listed order, is used; when none fits,
				// nothing is made.
				for (Constructor constructor : ClassReflection.getConstructors(type)) {
					Object[] arguments = Arguments(constructor.getParameterTypes(), actor);
					if (arguments != null) {
						constructor.newInstance(arguments);
						return;
					}
				}
			} else {
				for (Method method : ClassReflection.getMethods(type)) {
					Object[] arguments = Arguments(method.getParameterTypes(), actor);
					// Methods that are not static or are named otherwise are skipped even when
					// their parameters fit.
					if (method.isStatic() && method.getName().equals(stValue) && arguments != null) {
						method.invoke(null, arguments);
						return;
					}
				}
			}
		} catch (ReflectionException e) {
			// A failing call stops the run as an unchecked error.
			throw new GdxRuntimeException(e);
		}
	}

	/** None, or the actor when the one parameter takes it; null when the call does not fit. */
	private static Object[] Arguments(Class[] types, IActor actor) {
		if (types.length == 0) return new Object[0];
		return types.length == 1 && ClassReflection.isInstance(types[0], actor) ? new Object[] {actor} : null;
	}

	@Override
	public JsonValue ToJson() {
		return JsonHelper.toJson(this);
	}

	public enum Kind {
		Actor, Global, Static, New
	}
}
