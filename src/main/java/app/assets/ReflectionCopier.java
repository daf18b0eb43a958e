/*
 * Deep-copies, compares and instantiates objects through libGDX reflection, treating boxed
 * primitives and strings as immutable value types. copy and copyAs create a target with
 * newInstance and pass it to copyValue. copyValue copies Array and ArrayMap element by element and
 * recurses through copyFields for other objects. Field lookups are cached per class in
 * getFieldsMap and getWritableFields. Those caches, the singletons and the change listeners live
 * on the static instance, so a ReflectionCopier must be constructed before any static method that
 * touches them is called.
 */
package app.assets;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.IdentityMap;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.OrderedMap;
import com.badlogic.gdx.utils.SerializationException;

import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.Constructor;
import com.badlogic.gdx.utils.reflect.Field;
import com.badlogic.gdx.utils.reflect.ReflectionException;

public class ReflectionCopier
{

    /**
     * Kinds of immutable values that are copied by reference and can be parsed from text or turned
     * into JsonValue.
     */
    public enum ValueType
    {
        Bool,
        Integer,
        Float,
        Long,
        Double,
        String
    }
    /**
     * Per watched object, compared by identity, a map from listener name (also compared by
     * identity) to its consumer.
     */
    private final IdentityMap<Object, IdentityMap<Object, AppUtils.Consumer<Object>>> changeListeners;
    /**
     * Cache of every declared instance and static field per class, built by getFieldsMap.
     */
    private final ObjectMap<Class, ObjectMap<String, Field>> fieldsByClass;
    /**
     * One lazily created instance per class, filled by getSingleton.
     */
    private final ObjectMap<Class, Object> singletons;
    /**
     * Set by each constructor call, so a later ReflectionCopier replaces the caches every static
     * method sees.
     */
    public static ReflectionCopier instance;
    private static final ObjectMap<String, Class> nameToClass = new ObjectMap<>();
    private static final ObjectMap<Class, String> classToName  = new ObjectMap<>();
    /**
     * The key set doubles as the value-type test in isValueType; a class missing here is copied
     * field by field.
     */
    protected final static ObjectMap<Class, ValueType> valueTypes = new ObjectMap<>();
    /**
     * Each primitive class maps to the value type of its boxed class.
     */
    static
    {

        valueTypes.put(Boolean.class, ValueType.Bool);
        valueTypes.put(Integer.class, ValueType.Integer);
        valueTypes.put(Float.class, ValueType.Float);
        valueTypes.put(Long.class, ValueType.Long);
        valueTypes.put(Double.class, ValueType.Double);
        valueTypes.put(String.class, ValueType.String);
        valueTypes.put(float.class, ValueType.Float);
        valueTypes.put(int.class, ValueType.Integer);
        valueTypes.put(boolean.class, ValueType.Bool);
        valueTypes.put(long.class, ValueType.Long);
        valueTypes.put(double.class, ValueType.Double);
    }
    /**
     * Cache of the copyable subset of fieldsByClass, built by getWritableFields.
     */
    private final ObjectMap<Class, ObjectMap<String, Field>> accessibleFieldsCache;

    public ReflectionCopier() {
        fieldsByClass = new ObjectMap<>();
        singletons = new ObjectMap<>();
        accessibleFieldsCache = new ObjectMap<>();
        changeListeners = new IdentityMap<>();
        instance = this;

    }

    /**
     * Value types get their default (int.class gives 0), enums get their first constant, and other
     * classes use the public no-arg constructor, then a declared possibly private one.
     */
    public static <T> T newInstance(Class c)
    {
        if(isValueType(c))
            return (T) defaultValue(c);

        try
        {
            if(ClassReflection.isAssignableFrom(Enum.class, c))
            {
                // An enum constant with its own body is an anonymous subclass whose
                // getEnumConstants is null, so the declaring enum is used instead.
                if(c.getEnumConstants() == null)
                {
                    c = c.getSuperclass();
                }
                return (T) c.getEnumConstants()[0];
            }
            return (T) ClassReflection.newInstance(c);
        }
        catch (Exception creationException)
        {
            Exception ex = creationException;

            try
            {
                Constructor constructor = ClassReflection.getDeclaredConstructor(c);
                constructor.setAccessible(true);
                return (T) constructor.newInstance();
            }
            catch (SecurityException ignored)
            {
            }
            catch (ReflectionException reflectionException)
            {
                // If the declared constructor also fails, the exception is turned into a
                // SerializationException naming the likely cause, keeping the first creation error
                // as its cause.
                if(c.isArray())
                {
                    throw new SerializationException("Encountered JSON object when expected array of type: " + c.getName(), ex);
                }

                if(ClassReflection.isMemberClass(c) && !ClassReflection.isStaticClass(c))
                {
                    throw new SerializationException("Class cannot be created (non-static member class): " + c.getName(), ex);
                }

                throw new SerializationException("Class cannot be created (missing no-arg constructor): " + c.getName(), ex);
            }
            catch (Exception constructorException)
            {
                ex = constructorException;
            }

            // Reached after a SecurityException or any other constructor failure, carrying the
            // most recent error.
            throw new SerializationException("Error constructing instance of class: " + c.getName(), ex);
        }
    }

    /**
     * Reuses object1 as the copy target only when its class matches object2's exactly; a subclass
     * or null target is replaced by a fresh instance of object2's class.
     */
    private static Object instanceOfSameType(Object object1,Object object2)
    {
        if(object1 == null || !object1.getClass().equals(object2.getClass()))
        {
            return newInstance(object2.getClass());
        }
        return object1;
    }


    /**
     * Any exception from the set is swallowed, so a failed write leaves the field unchanged
     * without notice.
     */
    public static void setFieldSafely(Field field, Object obj, Object value)
    {
        try
        {
            field.set(obj, value);
        }
        catch (Exception ignored)
        {
            //ignore
        }
    }

    /**
     * Picks the boxed parser from the value type of the class, e.g. "42" with int.class gives
     * Integer 42; String falls to the default branch and is returned as is.
     */
    public static <T> T parseAs(String s, Class type)
    {
        switch(valueTypes.get(type))
        {
            case Bool:
                return (T) Boolean.valueOf(s);

            case Integer:
                return (T) Integer.valueOf(s);

            case Float:
                return (T) Float.valueOf(s);

            case Long:
                return (T) Long.valueOf(s);

            case Double:
                return (T) Double.valueOf(s);

            default:
                return (T) s;
        }
    }
    public static <T> T parseOrDefault(String param, T defaultValue)
        {
        // Parses with the class of defaultValue, e.g. "12" with default 7 gives Integer 12;
        // runOrDefault is given defaultValue itself as the alternative result.
        return (T) AppUtils.runOrDefault(() -> parseStringAs(param, defaultValue), () -> identity(defaultValue));
    }
    public static boolean deepEquals(Object one, Object two)
    {
        if(one == null && two == null)
            return true;
        else if (one == null || two == null)
            return false;
        // Two non-null objects are equal only if they have the same class and each writable field
        // matches by equals, with no recursion into nested objects.
        return fieldsEqual(one, two);
    }
    private static Object parseStringAs(String param, Object defaultValue)
    {
        return parseAs(param, defaultValue.getClass());
    }

    private static Object identity(Object defaultValue)
    {
        return defaultValue;
    }


    public static void addChangeListener(Object object, Object name, AppUtils.Consumer<Object> consumer)
    {

        // Creates the inner map on first use; registering the same name object again replaces its
        // consumer.
        if(instance.changeListeners.get(object) == null)
        {
            instance.changeListeners.put(object, new IdentityMap<>());
        }
        IdentityMap<Object, AppUtils.Consumer<Object>> consumerMap = instance.changeListeners.get(object);
        consumerMap.put(name, consumer);
    }


    public static JsonValue toJsonValue(Object object)
    {

        // Boxed values are unboxed by the casts to select the typed JsonValue constructor.
        switch(valueTypes.get(object.getClass()))
        {
            case Bool:
                return new JsonValue((boolean) object);

            case Integer:
                return new JsonValue((int) object);

            case Float:
                return new JsonValue((float) object);

            case Long:
                return new JsonValue((long) object);

            case Double:
                return new JsonValue((double) object);

            default:
                return new JsonValue((String) object);

        }
    }


    private static Array copyArray(Array toBeFilled,Array argumentValue)
    {
        // The target is cleared first so its old elements do not survive; each element is
        // deep-copied through copy.
        toBeFilled.clear();
        for(Object object: argumentValue)
        {
            toBeFilled.add(copy(object));
        }
        return toBeFilled;
    }
    private static ArrayMap copyMap(ArrayMap toBeFilled,ArrayMap map)
    {
        toBeFilled.clear();
        // Keys are reused as they are; only values are deep-copied.
        for(Object object: map.keys())
        {
            toBeFilled.put(object, copy(map.get(object)));
        }
        return toBeFilled;
    }

    /**
     * Gives null for null, as copyValue does.
     */
    public static <T> T copy(Object object)
    {
        if(object == null)
            return null;
        // Copies into a fresh instance of the object's own runtime class.
        return (T) copyAs(object,object.getClass());
    }

    public static <T> T copyAs(Object object,Class<T> type)
    {
        Class objectClass = object.getClass();
        // Boxed primitives and strings are immutable, so the same object is returned.
        if(isValueType(objectClass))
        {
            return (T) object;
        }
        return copyValue(newInstance(type), object);
    }

    private static <T> T copyValue(Object object,Object argumentValue)
    {
        if(argumentValue == null)
            return null;
        // After this line the target is never null and always shares argumentValue's class, so the
        // instanceof checks below follow the source's type.
        object = instanceOfSameType(object,argumentValue);
        if(isValueType(object.getClass()))
        {
            return (T) argumentValue;
        }
        else if(object instanceof Enum)
        {
            // Enum constants are singletons, so they are shared rather than copied.
            return (T) argumentValue;
        }
        else if(object instanceof Array)
            return (T) copyArray((Array) object,(Array) argumentValue);
        else if(object instanceof ArrayMap)
            return (T) copyMap((ArrayMap) object,(ArrayMap) argumentValue);
        else
        {
            // Plain objects are filled in place, reusing nested targets that already have the
            // right class.
            ReflectionCopier.copyFields(object,argumentValue);
        }
        return (T) object;
    }

    private static void copyFields(Object object,Object argumentValue)
    {
        ObjectMap<String, Field> allFields = ReflectionCopier.getWritableFields(object.getClass());
        // Fields whose values already match by equals are skipped; others are copied into the
        // existing field value when possible. For example, a nested object of the same class is
        // updated in place rather than replaced.
        for (Field field: allFields.values().toArray()) {

            Object value1 = ReflectionCopier.getFieldValueSafely(field,object);
            Object value2 = ReflectionCopier.getFieldValueSafely(field,argumentValue);
            if(!ReflectionCopier.valuesEqual(value1, value2))
            {
                ReflectionCopier.setFieldSafely(field,object,copyValue(value1,value2));
            }
        }
    }
    public static boolean valuesEqual(Object object, Object comparable)
    {
        if(object == null && comparable == null)
            return true;
        else if (object == null || comparable == null)
            return false;
        return object.equals(comparable);
    }
    private static boolean fieldsEqual(Object object, Object comparison)
    {
        Class type = object.getClass();
        // Exact class equality is required; a subclass instance is never equal to its base.
        if(!type.equals(comparison.getClass()))
        {
            return false;
        }
        ObjectMap<String, Field> allFields = ReflectionCopier.getWritableFields(type);
        for (Field field: allFields.values().toArray()) {

            Object value1 = ReflectionCopier.getFieldValueSafely(field,object);
            Object value2 = ReflectionCopier.getFieldValueSafely(field,comparison);
            if(ReflectionCopier.valuesEqual(value1, value2))
                continue;
            return false;
        }
        return true;
    }

    public static ObjectMap<String, Field> getFieldsMap(Class c)
    {
        if(instance.fieldsByClass.containsKey(c))
        {
            return instance.fieldsByClass.get(c);
        }
        // OrderedMap keeps fields in the base-class-first order from getAllFields; if a subclass
        // redeclares a name, its Field replaces the superclass entry.
        ObjectMap<String, Field> fieldsMap = new OrderedMap<>();
        Array<Field> allFields = getAllFields(c);
        for (Field allField : allFields) {
            // Making every field accessible here lets the get and set helpers reach private
            // fields.
            if (!allField.isAccessible()) {
                allField.setAccessible(true);
            }
            fieldsMap.put(allField.getName(), allField);
        }
        instance.fieldsByClass.put(c, fieldsMap);
        return fieldsMap;
    }


    private static Array<Field> getAllFields(Class type)
    {
        Array<Class> classes = new Array<>();

        // Collects the class and its superclasses up to but excluding Object, most derived first.
        while(type != Object.class)
        {
            classes.add(type);
            type = type.getSuperclass();
        }

        Array<Field> complete = new Array<>();

        // Walking backwards adds superclass fields before subclass fields.
        for (int i = classes.size - 1; i >= 0; i--)
        {
            complete.addAll(ClassReflection.getDeclaredFields(classes.get(i)));
        }
        return complete;
    }



    public static ValueType valueTypeOf(Object object)
    {
        return ReflectionCopier.valueTypes.get(object.getClass());
    }

    public static Class classForName(String type)
    {
        // The static name table is consulted before reflection; a failed lookup prints the stack
        // trace and yields null.
        Class c = nameToClass.get(type);
        if (c != null) return c;
        try
        {
            return ClassReflection.forName(type);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public static ObjectMap<String, Field> getWritableFields(Class c) {
        if (instance.accessibleFieldsCache.containsKey(c))
            return instance.accessibleFieldsCache.get(c);

        ObjectMap<String, Field> allAccessibleFields = new OrderedMap<>();
        // Filters the full field map with isCopyableField and caches the result, so copying and
        // comparison skip transient, static, synthetic and non-instantiable fields.
        for (Field allField : getFieldsMap(c).values()) {

            if (isCopyableField(allField))
                allAccessibleFields.put(allField.getName(), allField);

        }
        instance.accessibleFieldsCache.put(c, allAccessibleFields);
        return allAccessibleFields;
    }

    public static Object getSingleton(Class fieldType)
    {
        // The first call creates the instance with newInstance; later calls return that same
        // object.
        if(instance.singletons.containsKey(fieldType))
        {
            return instance.singletons.get(fieldType);
        }
        
        Object instance1 = newInstance(fieldType);
        instance.singletons.put(fieldType,instance1);
        return instance1;
    }

    public static Field getField(Class aClass,String key)
    {
        // Returns null when the class has no field of that name.
        return getFieldsMap(aClass).get(key);
    }

    public static String nameOf(Class type)
    {
        String s = classToName.get(type);
        if(s == null)
            return type.getName();
        else
            return s;
    }

    public static <T> T getFieldValue(String token, Object userRef)
    {
        // An unknown field name yields null, because the null Field makes the get inside
        // getFieldValueSafely throw, and that exception is swallowed.
        return getFieldValueSafely(getField(userRef.getClass(),token),userRef);
    }

    public static <T> T getFieldValueSafely(Field declaredField,Object userRef)
    {
        try
        {
            return (T) declaredField.get(userRef);
        }
        catch (Exception ignored)
        {
            //ignore
        }
        // Any access failure is reported as null, which cannot be told apart from a field that
        // really holds null.
        return null;
    }

    public static boolean isValueType(Class type)
    {
        return valueTypes.containsKey(type);
    }
    public static boolean isInstantiable(Class type)
    {
        // Array and ArrayMap are accepted up front because copyValue has dedicated handling for
        // them.
        if(type == ArrayMap.class || type == Array.class)
            return true;
        // Interfaces and anonymous classes are rejected because newInstance could not build a copy
        // target for them.
        if(type.isInterface())
            return false;
        if(type.isAnonymousClass())
            return false;
        return true;
    }
    public static boolean isCopyableField(Field field) {
        if(field.isTransient()) return false;

        if(field.isSynthetic())return false;

        if(field.isStatic())return false;

        if(!isInstantiable(field.getType()))return false;

        return true;
    }

    /**
     * Zero of the matching boxed type, so the result can be unboxed into the primitive class that
     * asked for it.
     */
    public static Object defaultValue(Class copy)
    {
        switch(valueTypes.get(copy))
        {
            case Bool:
                return Boolean.FALSE;

            case Integer:
                return 0;

            case Float:
                return 0f;

            case Long:
                return 0L;

            case Double:
                return 0d;

            default:
                return "";
        }

    }

}
