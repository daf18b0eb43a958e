/*
 * Picks one of two child action lists, stored under the keys "true" and "false", by evaluating a
 * Condition. The Condition reads a parameter from an actor's local IParam or from the global
 * DataStore, compares it with a value resolved from another actor, and also requires every nested
 * Condition in its own iMap to hold. The chosen branch either runs at once or is queued on the
 * actor's scene Actor, depending on runType.
 */
package JalneTor.IObject.IAction;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IParam;

import com.badlogic.gdx.utils.JsonValue;

import app.assets.AppUtils;
import app.assets.DataStore;
import app.assets.JsonHelper;
import app.assets.VarStore;

public class ICheck extends IMulAction.IEvent {

    /**
     * The keys "true" and "false" must match the text of a boolean, because IRun looks the branch
     * up by concatenating the check result into a string.
     */
    public ICheck() {
        runType = IMulAction.RunType.Immediate;

        iMap.New("condition", new Condition());
        iMap.New("true", new IMulAction<>());
        iMap.New("false", new IMulAction<>());
    }

    @Override
    protected void IRun() {
        Condition condition = (Condition) Get("condition");
        // FinalCheck reads acIActor, so the actor has to be handed to the condition before it is
        // evaluated.
        condition.acIActor = acIActor;

        if (runType == IMulAction.RunType.Immediate) {
            // "" + true gives "true", which selects the list registered under that key; a false
            // result selects the "false" list.
            Find("" + condition.FinalCheck()).Run();
        } else {
            acIActor.GetActor().addAction(Find("" + condition.FinalCheck()).Get());
        }
    }

    @Override
    public JsonValue ToJson() {
        return JsonHelper.toJson(this);
    }

    public static class Condition extends IMulAction.IEvent {
        public ParamType paramType = ParamType.Local;
        public Type type = Type.Equal;
        public String param = "";
        public String stValue = "";
        public String paramActor = "";
        public String valueActor = "";

        /**
         * The key is first resolved through GetStringByString, then looked up in the chosen store;
         * a missing entry falls back to the actor parameter of the same key.
         */
        private boolean Check(IActor actor) {
            IParam iParam = GetParamIActor(actor).iParam;
            Object param;
            VarStore k = paramType == ParamType.Local ? iParam : DataStore.instance;

            String key = iParam.GetStringByString(this.param);
            param = k.Get(key);
            if (param == null) {
                param = iParam.GetActorParam(key);
            }

            // A ResultAction is run and its result treated as a number.
            if (param instanceof AppUtils.ResultAction) {
                // Whatever the ResultAction returns is cast to Number, so it must yield a number
                // for the comparison.
                return Check(((Number) ((AppUtils.ResultAction) param).Run()), GetValueIActor(actor).iParam.GetNumberByString(stValue));
            } else if (param instanceof Number) {
                return Check(((Number) param), GetValueIActor(actor).iParam.GetNumberByString(stValue));
            } else {
                // For non-numeric parameters only Equal tests equality; every other Type,
                // including Less, returns true when the texts differ.
                String value2 = GetValueIActor(actor).iParam.GetStringByString(stValue);
                if (type == Type.Equal) {
                    return (param + "").equals(value2);
                } else {
                    return !(param + "").equals(value2);
                }
            }
        }

        private boolean Check(Number p, Number value) {
            switch (type) {
                case Equal:
                    // Equality allows a tolerance of 0.001, so 1.0005 and 1.0 count as equal.
                    return Math.abs(p.floatValue() - value.floatValue()) < 0.001f;
                case Unequal:
                    return Math.abs(p.floatValue() - value.floatValue()) > 0.001f;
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

        /**
         * paramActor and valueActor are both resolved from the same starting actor, so the
         * parameter and the value can come from different actors.
         */
        private IActor GetParamIActor(IActor actor) {
            return actor.IParentFind(paramActor);
        }

        private IActor GetValueIActor(IActor actor) {
            return actor.IParentFind(valueActor);
        }

        /**
         * The own check runs first, and the loop stops at the first nested condition that fails;
         * every entry in iMap is cast to Condition.
         */
        protected boolean FinalCheck() {
            if (iMap.Size() <= 0) {
                return Check(acIActor);
            }
            if (Check(acIActor)) {
                for (Object e : iMap.list) {
                    if (!((Condition) e).Check(acIActor)) return false;
                }
                return true;
            }
            return false;
        }

        @Override
        public JsonValue ToJson() {
            return JsonHelper.toJson(this);
        }

        /**
         * Less, Greater and their OrEqual forms take effect only on numeric parameters.
         */
        public enum Type {
            Equal, Unequal, Less, Greater, LessOrEqual, GreaterOrEqual
        }

        /**
         * Local reads the parameter actor's IParam and Global reads DataStore.instance; both fall
         * back to the actor parameter when the key is absent.
         */
        public enum ParamType {
            Local, Global
        }
    }
}
