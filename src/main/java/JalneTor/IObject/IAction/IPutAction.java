package JalneTor.IObject.IAction;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IParam;

import com.badlogic.gdx.utils.y_2;

import e.j_2;
import e.l0_2;
import e.p0_2;
import e.q0_2;
import e.y0_2;

import g2.u_2;

public class IPutAction extends IAction {
	public Kind kind = Kind.Local;
	public Type type = Type.Number;
	public SetType setType = SetType.Set;
	public String param = "";
	public String stValue = "";
	public String paramActor = "", valueActor = "";
	public String paramScreen = "", valueScreen = "";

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
			// Odd numbers give true and even numbers give false, so 3 gives true; negative odd
			// values give remainder -1 and so give false.
			return iParam.GetNumberByString(stValue).intValue() % 2 == 1;
		case Vector2:
			return iParam.GetVector2ByString(paramKey,stValue);
		case Vector3:
			return ParseVector3(stValue);
		case IActor:
			return actor.IParentFind(stValue);
		case IComp:
			return actor.iComponents.Get(stValue);
		case Run:
			return (Runnable) () -> {
				actor.RunAction(stValue);
			};
		}

		return iParam.Get(stValue);
	}

	private IActor GetParamIActor() {
		// An empty screen name means the current actor is used as the search root.
		IActor acA = paramScreen.equals("")?acIActor : y0_2.d(paramScreen).a;
		return acA.IParentFind(paramActor);
	}

	private IActor GetValueIActor() {
		IActor acA = valueScreen.equals("")?acIActor : y0_2.d(valueScreen).a;
		return acA.IParentFind(GetString(valueActor));
	}

	private u_2 ParseVector3(String value) {
		return p0_2.G(value);
	}

	private void SetType(q0_2 k, Object value) {
		switch (setType) {
		case Set:
			k.Set(paramKey, value);
			break;
		case Set0:
			k.Set0(paramKey, value);
			break;
		case Put:
			k.Put(paramKey, value);
			break;
		case Put0:
			k.Put0(paramKey, value);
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
		q0_2 k = kind == Kind.Local?iParam : j_2.d;

		// paramKey must be resolved before GetObject, since Number and Vector2 values read it.
		paramKey = iParam.GetStringByString( param);

		// Pref stores the value, then overrides it with the saved preference if one exists,
		// otherwise saves it; after that, every change is written back to the preference.
		if(kind == Kind.Pref){
			k.Put(paramKey,GetObject());
			if(j_2.k(paramKey)) k.Put(paramKey,j_2.h(paramKey));
			else {
				j_2.r(paramKey,k.Get(paramKey));
			}

			k.SetChangeEvent(paramKey, name, () -> {
				j_2.r(paramKey,k.Get(paramKey));
			});
			return;
		}

		switch (type) {
		// Event types register a callback instead of setting a value, so setType is ignored for
		// them.
		case AddEvent:
			k.SetChangeEvent(paramKey,name, () -> {
				acIActor.RunAction(stValue);
			});
			break;
		case ConfigEvent:
			j_2.e(paramKey,name, () -> {
				acIActor.RunAction(stValue);
			});
			break;
		default:
			SetType(k, GetObject());
			break;
		}
	}

	@Override
	public y_2 ToJson() {
		return l0_2.a(this);
	}

	public enum Type {
		Value, Number, String, Bool, Vector2, Vector3, Run, IActor, IComp, AddEvent, ConfigEvent
	}

	public enum SetType {
		Set, Set0, Put, Put0, RemoveEvent
	}

	public enum Kind {
		Local, Global,Pref
	}
}
