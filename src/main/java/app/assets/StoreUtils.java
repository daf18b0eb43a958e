/*
 * Static helpers that operate on a VarStore and parse text into typed values. The get, set and run
 * helpers read and write the store's flat value map, its named runnables and its event map. That
 * event map holds, per event key, listeners keyed by listener id. The parsing helpers turn strings
 * into numbers, booleans, vectors, colours or alignment flags, choosing the type from a key prefix
 * or from an existing value.
 */
package app.assets;

import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.OrderedMap;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import com.badlogic.gdx.graphics.Color;

public final class StoreUtils {
    /**
     * Matching classes pass through unchanged. A Number original goes through float parsing, so an
     * Integer original with newValue "3.7" gives 3. Any other Number type comes back as a Float. A
     * Boolean original gives true only for the text "true" in any case.
     */
    public static Object convertToType(Object newValue, Object original) {
        if (newValue.getClass().equals(original.getClass())) return newValue;
        if (original instanceof Number) {
            Float f = Float.parseFloat("" + newValue);
            if (original instanceof Integer) return f.intValue();
            return f;
        } else if (original instanceof Boolean) {
            return Boolean.parseBoolean("" + newValue);
        }
        return newValue;
    }
    public static Vector2 parseVector2(String str) {
        // Brackets are stripped so "(1,2)" and "1,2" parse alike; a single component such as "3"
        // fills both axes, giving (3,3).
        str = str.replace("(", "").replace(")", "");

        String[] splits = str.split(",");
        if (splits.length == 2)
            return new Vector2(Float.parseFloat(splits[0]), Float.parseFloat(splits[1]));
        return new Vector2(Float.parseFloat(splits[0]), Float.parseFloat(splits[0]));
    }
    public static Vector3 parseVector3(String str) {
        str = str.replace("(", "").replace(")", "");

        String[] splits = str.split(",");
        // Needs at least three comma-separated parts; any extra parts are ignored.
        return new Vector3(Float.parseFloat(splits[0]), Float.parseFloat(splits[1]), Float.parseFloat(splits[2]));
    }
    public static <T> T parseValue(String text) {
        JsonValue value = JsonSerializer.loadJson(text);

        // JSON integers are narrowed to Integer and decimals to Float, matching the types
        // convertToType and incrementValue produce.
        if (value.isLong()) return (T) (Integer) value.asInt();
        if (value.isDouble()) return (T) (Float) value.asFloat();
        if (value.isBoolean()) return (T) (Boolean) value.asBoolean();
        return (T) value.asString();
    }
    public static Object parseTyped(String expandedKey, String value) {
        // The key prefix selects the type, e.g. "i_hp" with "10" gives Integer 10 and "v2_pos"
        // with "(1,2)" gives a Vector2; unprefixed keys go through JSON parsing. runOrDefault is
        // handed the raw string as the alternative result.
        return AppUtils.runOrDefault(() -> {
            if (expandedKey.startsWith("i_")) {
                return Integer.parseInt(value);
            } else if (expandedKey.startsWith("f_")) {
                return Float.parseFloat(value);
            } else if (expandedKey.startsWith("v2_")) {
                return parseVector2(value);
            } else if (expandedKey.startsWith("v3_")) {
                return parseVector3(value);
            } else if (expandedKey.startsWith("v4_")) {
                return new AppUtils.Rect(value);
            } else if (expandedKey.startsWith("cl_")) {
                return Color.valueOf(value);
            } else
                return parseValue(value);
        }, () -> value);
    }
    @SuppressWarnings("unchecked")
    public static void clearEvent(VarStore varStore, String key) {
        // The event map holds, per event key, a map from listener id to listener; only that key's
        // listeners are cleared.
        ObjectMap<String, Object> listeners = varStore.GetEventMap().get(key);
        if (listeners != null)
            listeners.clear();
    }
    public static Object runAction(VarStore varStore,String key) {
        // Casts the stored value to the expected callable type without checking it.
        AppUtils.ResultAction runnable = varStore.Get(key);
        return runnable.Run();
    }
    public static Object callFunction1(VarStore varStore,String key, Object t) {
        AppUtils.Function biFunction = varStore.Get(key);
        return biFunction.function(t);
    }
    public static Object callFunction2(VarStore varStore,String key, Object t, Object f) {
        AppUtils.BiFunction biFunction = varStore.Get(key);
        return biFunction.function(t, f);
    }

    public static Object getMapValue(VarStore varStore,String token) {
        return varStore.GetMap().get(token);
    }
    @SuppressWarnings("unchecked")
    public static Object getValue(VarStore varStore,String token1, Class tClass) {
        return varStore.Get(token1);
    }
    public static Object getOrDefault(VarStore varStore,String key, Object defaultValue) {
        Object value = varStore.Get(key);
        if (value == null) return defaultValue;
        return value;
    }
    @SuppressWarnings("unchecked")
    public static Runnable getRunnable(VarStore varStore,String token) {
        return varStore.Get(token);
    }
    @SuppressWarnings("unchecked")
    public static AppUtils.Consumer getConsumer(VarStore varStore, String key) {
        return (AppUtils.Consumer) varStore.GetMap().get(key);
    }
    public static boolean hasKey(VarStore varStore,String key) {
        return varStore.GetMap().containsKey(key);
    }
    public static void removeKey(VarStore varStore,String key) {
        varStore.GetMap().remove(key);
    }
    @SuppressWarnings("unchecked")
    public static void removeEventListener(VarStore varStore,String key, String key2) {
        ObjectMap<String, Object> listeners = varStore.GetEventMap().get(key);
        if (listeners != null)
            listeners.remove(key2);
    }
    public static void runRunnable(VarStore varStore,String token) {
        // A missing runnable or consumer is silently skipped.
        Runnable runnable = varStore.GetRun(token);
        if (runnable != null)
            runnable.run();
    }
    @SuppressWarnings("unchecked")
    public static void runConsumer(VarStore varStore,String token, Object t) {
        AppUtils.Consumer runnable = varStore.GetRun1(token);
        if (runnable != null)
            runnable.accept(t);
    }

    public static void runEvent(VarStore varStore,String token) {
        // Listeners run in the iteration order of the inner map, which is insertion order when it
        // was created by addEventListener.
        ObjectMap<String, ObjectMap> map1 = varStore.GetEventMap();
        if (map1 == null) return;
        ObjectMap<String, Runnable> map = map1.get(token);
        if (map == null) return;
        for (Runnable runnable : map.values()) {
            runnable.run();
        }
    }

    public static void setChangeListener(VarStore varStore,String token, Runnable r) {
        varStore.SetChangeEvent(token, "default", r);
    }

    public static void addEventListener(VarStore varStore,String key, String key2, Runnable r) {
        // The inner OrderedMap is created on first use; the same key2 replaces its earlier
        // listener.
        if (!varStore.GetEventMap().containsKey(key))
            varStore.GetEventMap().put(key, new OrderedMap<>());
        varStore.GetEventMap().get(key).put(key2, r);
    }

    public static void setRunnable(VarStore varStore,String token, Runnable r) {
        varStore.GetMap().put(token, r);
    }
    public static void setConsumer(VarStore varStore, String key, AppUtils.Consumer consumer) {
        varStore.GetMap().put(key, consumer);
    }
    public static void incrementValue(VarStore varStore,String key, Number value) {
        Number n = varStore.Get(key);
        // Keeps the stored type. An Integer stays Integer with the step truncated, so 5 plus 2.9
        // gives 7. Any other number becomes a Float, so 1.5 plus 2 gives 3.5.
        varStore.XPut(key, n instanceof Integer ? (Object) (n.intValue() + value.intValue()) : n.floatValue() + value.floatValue());
    }
    public static void incrementAndRunEvent(VarStore varStore,String key, Number value) {
        // The value is updated before RunEvent so listeners read the new value.
        varStore.XAdd(key, value);
        varStore.RunEvent(key);
    }

    public static void putMapValue(VarStore varStore,String token, Object value) {
        varStore.GetMap().put(token, value);
    }

    public static void putAndRunEvent(VarStore varStore,String key, Object value) {
        varStore.XPut(key, value);
        varStore.RunEvent(key);
    }

    public static void putConvertedValue(VarStore varStore, String key, Object value) {
        Object object = varStore.Get(key);
        // Coerces the new value to the type already stored, e.g. an existing Integer 5 with "3"
        // stores Integer 3; an absent key stores the value as given.
        varStore.XPut(key, object != null ? convertToType(value, object) : value);
    }

    public static void setAndRunEvent(VarStore varStore,String key, Object value) {
        varStore.XSet(key, value);
        varStore.RunEvent(key);
    }
    public static int parseAlignment(String alignment) {
        // alignment bit flags: center 1, top 2, bottom 4, left 8, right 16
        switch (alignment) {
            case "topLeft":
                return 10;
            case "center":
                return 1;
            case "top":
                return 2;
            case "bottom":
                return 4;
            case "left":
                return 8;
            case "right":
                return 16;
            case "topRight":
                return 18;
            case "bottomRight":
                return 20;
        }
        // Anything not listed, including "bottomLeft", gives left plus bottom, 8 + 4 = 12; the
        // combined cases are sums such as topLeft 8 + 2 = 10 and bottomRight 16 + 4 = 20.
        return 12;
    }
}
