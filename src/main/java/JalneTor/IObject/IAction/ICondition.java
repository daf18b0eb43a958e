/*
 * Evaluates a comparison between a stored parameter and a resolved value, and turns the result
 * into a named action to run on the actor. The parameter comes from the local IParam or the global
 * DataStore, and any nested ICondition entries in iMap must also hold. The action name is this
 * condition's name followed by "_true" or "_false".
 */
package JalneTor.IObject.IAction;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IParam;

import com.badlogic.gdx.utils.JsonValue;

import app.assets.AppUtils;
import app.assets.DataStore;
import app.assets.JsonHelper;
import app.assets.VarStore;

public class ICondition extends IMulAction.IEvent{
	public ParamType paramType = ParamType.Local;
	public Type type = Type.Equal;
	public String param = "";
	public String stValue = "";
	public String paramActor = "";
	public String valueActor = "";

	private boolean Condition(IActor actor) {
		IParam iParam = GetParamIActor(actor).iParam;
		Object param;
		VarStore k = paramType == ParamType.Local?iParam : DataStore.instance;

		String key = iParam.GetStringByString(this.param);
		param = k.Get(key);
		if(param == null){
			param = iParam.GetActorParam(key);
		}

		// Whatever the ResultAction returns is cast to Number before it is compared.
		if(param instanceof AppUtils.ResultAction){
			return Condition(((Number) ((AppUtils.ResultAction) param).Run()),GetValueIActor(actor).iParam.GetNumberByString(stValue));
		}else if (param instanceof Number) {
			return Condition(((Number) param),GetValueIActor(actor).iParam.GetNumberByString(stValue));
		}else{
			String value2 = GetValueIActor(actor).iParam.GetStringByString(stValue);
			// For non-numeric parameters the Type is ignored and the result is plain text
			// equality.
			return (param + "").equals(value2);
		}
	}

	private boolean Condition(Number p, Number value) {
		switch (type) {
		case Equal:
			// Values within 0.001 of each other count as equal, so 2.0004 equals 2.
			return Math.abs(p.floatValue()-value.floatValue()) < 0.001f;
		case Less:
			return p.floatValue() < value.floatValue();
		case LessOrEqual:
			return p.floatValue() <= value.floatValue();
		case Greater:
			return p.floatValue() > value.floatValue();
		case GreaterOrEqual:
			return p.floatValue() >= value.floatValue();
		}

		return false;
	}

	private IActor GetParamIActor(IActor actor) {
		return actor.IParentFind(paramActor);
	}

	private IActor GetValueIActor(IActor actor) {
		return actor.IParentFind(valueActor);
	}

	/**
	 * The own comparison must hold first; then every entry in iMap, cast to ICondition, must hold
	 * too, and the first failure returns false.
	 */
	protected boolean FinalCondition() {
		if(iMap.Size() <= 0){
			return  Condition(acIActor);
		}
		if (Condition(acIActor)) {
			for (Object e : iMap.list) {
				if(!((ICondition) e).Condition(acIActor))return false;
			}

			return true;
		}

		return false;
	}

	@Override
	protected void IRun() {
		if(runType == IMulAction.RunType.Immediate){
			// With the name "door", a true result runs the actor action "door_true". Immediate
			// mode calls Run, while other modes go through Do.
			acIActor.Run( name +"_"+ FinalCondition());
		}else{
			acIActor.Do( name +"_"+ FinalCondition());
		}
	}

	@Override
	public JsonValue ToJson() {
		return JsonHelper.toJson(this);
	}

	public enum Type {
		Equal, Less, Greater, LessOrEqual, GreaterOrEqual
	}

	public enum ParamType {
		Local, Global
	}
}
