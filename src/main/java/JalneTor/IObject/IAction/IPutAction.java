/*
 * Writes a value into a parameter store or registers change listeners on it, as configured by
 * serialized fields. IRun resolves the target actor, which may sit inside a popup panel's group,
 * and computes paramKey. It then either sets up preference mirroring, adds an event, or builds the
 * value with GetObject and stores it through SetType. GetObject and SetType read paramKey, so both
 * depend on IRun having set it first.
 */
package JalneTor.IObject.IAction;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IParam;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;

import app.assets.DataStore;
import app.assets.JsonHelper;
import app.assets.PopupPanel;
import app.assets.StoreUtils;
import app.assets.VarStore;

import com.badlogic.gdx.math.Vector3;

public class IPutAction extends IAction {
	public Kind kind = Kind.Local;
	public Type type = Type.Number;
	public SetType setType = SetType.Set;
	public String param = "";
	public String stValue = "";
	public String paramActor = "", valueActor = "";
	public String paramScreen = "", valueScreen = "";

	/**
	 * It is not serialized and is only valid after IRun has computed it for the current run.
	 */
	private transient String paramKey;

	private Object GetObject() {
		IActor actor = GetValueIActor();
		IParam iParam = actor.iParam;

		switch (type) {
		case Value:
			return iParam.Get(stValue);
		case String:
			switch (setType) {
			case Set:
				// Set hands the lookup this action's name and its IRun method along with the text;
				// the other set types resolve the text once.
				return iParam.GetString(name, stValue, this::IRun);
			case Set0:
				return iParam.GetStringByString(stValue);
			default:
				return iParam.GetStringByString(stValue);
			}
		case Number:
			switch (setType) {
			case Set:
				return iParam.GetNumber(name, paramKey, stValue, this::IRun);
			case Set0:
				return iParam.GetNumberByString(stValue);
			default:
				return iParam.GetNumberByString(stValue);
			}
		case Bool:
			// Only odd numbers give true: 3 becomes true and 2 false, and -1 gives false because
			// -1 % 2 is -1 in Java.
			return iParam.GetNumberByString(stValue).intValue() % 2 == 1;
		case Vector2:
			return iParam.GetVector2ByString(paramKey,stValue);
		case Vector3:
			return ParseVector3(stValue);
		case IActor:
			return actor.IParentFind(stValue);
		case IActors:
			// The children of the group found, in a list of their own (a box's items and rewards).
			return new Array<>(actor.IParentFind(stValue).IGroup().iMap.list);
		case IComp:
			return actor.iComponents.Get(stValue);
		case Run:
			// The Runnable defers the actor action until someone calls it.
			return (Runnable) () -> {
				actor.RunAction(stValue);
			};
		}

		// AddEvent and ConfigEvent reach this line when Pref calls GetObject, and it reads the raw
		// entry.
		return iParam.Get(stValue);
	}

	private IActor GetParamIActor() {
		// An empty screen name means searching from this action's actor; otherwise the search
		// starts at the group of the named popup panel, obtained through getOrCreate.
		IActor acA = paramScreen.equals("")?acIActor : PopupPanel.getOrCreate(paramScreen).group;
		return acA.IParentFind(paramActor);
	}

	private IActor GetValueIActor() {
		IActor acA = valueScreen.equals("")?acIActor : PopupPanel.getOrCreate(valueScreen).group;
		// valueActor passes through GetString first, while paramActor is used as it stands.
		return acA.IParentFind(GetString(valueActor));
	}

	private Vector3 ParseVector3(String value) {
		return StoreUtils.parseVector3(value);
	}

	/**
	 * The _RunEvent calls are used for Set and Put, the plain calls for Set0 and Put0; RemoveEvent
	 * casts the value to String.
	 */
	private void SetType(VarStore k, Object value) {
		switch (setType) {
		case Set:
			k.XSet_RunEvent(paramKey, value);
			break;
		case Set0:
			k.XSet(paramKey, value);
			break;
		case Put:
			k.XPut_RunEvent(paramKey, value);
			break;
		case Put0:
			k.XPut(paramKey, value);
			break;
		case RemoveEvent:
			k.RemoveEvent( paramKey,  (String) value);
			break;
		}
	}

	@Override
	protected void IRun() {
		IActor acIActor = this.acIActor;
		IParam iParam = GetParamIActor().iParam;
		// Only Local writes to the actor's IParam; Global and Pref both use DataStore.instance.
		VarStore k = kind == Kind.Local?iParam : DataStore.instance;

		paramKey = iParam.GetStringByString( param);

		// A value already saved under the key overrides the computed one, so the computed value
		// acts only as a default; without a saved value, the computed one is saved.
		if(kind == Kind.Pref){
			// A write-back from an earlier run would save the value over the preference first.
			k.RemoveEvent(paramKey, name);
			k.XPut_RunEvent(paramKey,GetObject());
			if(DataStore.hasKey(paramKey)) k.XPut_RunEvent(paramKey,DataStore.getValue(paramKey));
			else {
				DataStore.setString(paramKey,k.Get(paramKey));
			}

			// Registered under this action's name, so the removal at the top of the next Pref run
			// finds it.
			k.SetChangeEvent(paramKey, name, () -> {
				DataStore.setString(paramKey,k.Get(paramKey));
			});
			return;
		}

		switch (type) {
		case AddEvent:
			k.SetChangeEvent(paramKey,name, () -> {
				acIActor.RunAction(stValue);
			});
			break;
		case ConfigEvent:
			// This always listens on DataStore.instance, whatever the Kind.
			DataStore.instance.SetChangeEvent(paramKey,name, () -> {
				acIActor.RunAction(stValue);
			});
			break;
		default:
			SetType(k, GetObject());
			break;
		}
	}

	@Override
	public JsonValue ToJson() {
		return JsonHelper.toJson(this);
	}

	public enum Type {
		Value, Number, String, Bool, Vector2, Vector3, Run, IActor, IActors, IComp, AddEvent, ConfigEvent
	}

	public enum SetType {
		Set, Set0, Put, Put0, RemoveEvent
	}

	public enum Kind {
		Local, Global,Pref
	}
}
