package app.assets;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import com.badlogic.gdx.utils.reflect.Field;

public class JsonSerializer {
  public static interface JsonSerializable {
    JsonValue ToJson(Object baseObject);
    <T> T ToObject(JsonValue data);
  }

  private static JsonReader reader;
  /**
   * The "class" entry of the child can pick a subclass of clazz for the new value.
   */
  private static void writeField(ArrayMap map, Class clazz, JsonValue child) {
    map.put(child.name, readValue(child, resolveClass(child, clazz), null));
  }

  public static void init() {
    reader = new JsonReader();
    // Builds the defaults by reading "mini.json"; until this runs, readObject throws on the null
    // defaults.
    defaults = new JsonDefaults();
  }

  public static class JsonDefaults {
    /**
     * These names are declared here but not read anywhere in this class.
     */
    private static final Array<String> RESERVED_KEYS =
        Array.with(
            "class",
            "prefab",
            "kind",
            "path",
            "extension",
            "pack",
            "atlas");
    private final String fileName = "mini.json";
    /** Values to always copy on new objects JSON */
    private final JsonValue defaultsTree;

    public JsonDefaults() {
      // A missing or unreadable defaults file gives an empty object, so no defaults are applied.
      defaultsTree = AppUtils.runOrDefault(this::loadDefaults, JsonDefaults::emptyObject);
      classNames = new ArrayMap();
      for (JsonValue data : defaultsTree) {
        // Stores each value's text as the key and the entry name as the value, so it is the
        // reverse of defaultsTree.
        classNames.put(data.asString(), data.name);
      }
    }

    /**
     * Replace a value with its default when one is stored for it
     *
     * @param child
     */
    private void applyDefaultField(JsonValue child) {
      if (defaultsTree.has(child.asString())) {
        // The match is on the value's text, not on the field name.
        child.set(defaultsTree.getString(child.asString()));
      }
    }

    /**
     * @return the parsed defaults file
     */
    private JsonValue loadDefaults() {
      return JsonSerializer.loadJson(AppUtils.readText(fileName));
    }

    /**
     * @return an empty JSON object
     */
    private static JsonValue emptyObject() {
      return new JsonValue(JsonValue.ValueType.object);
    }

    /** Maps each default's value text to its key */
    private final ArrayMap<String, String> classNames;

    /**
     * Apply all default values and keys
     *
     * @param child The object returned from JsonReader.parse
     */
    public void applyDefaultsTo(JsonValue child) {
      // Leaf values get their value replaced; containers recurse into their children first.
      if (child.isValue()) {
        applyDefaultField(child);
      } else {
        for (JsonValue data : child) {
          applyDefaultsTo(data);
        }
      }

      // Apply default keys
      if (defaultsTree.has(child.name)) {
        // A node whose name has a default entry is renamed to that entry's text.
        child.setName(defaultsTree.getString(child.name));
      }
    }
  }

  public static JsonDefaults defaults;

  /**
   * Read child into class using reflection
   *
   * @param root
   * @param baseObject
   */
  public static <T> T readInto(JsonValue root, Object baseObject) {
    ObjectMap<String, Field> fieldMap = ReflectionCopier.getWritableFields(baseObject.getClass());
    // JSON keys that are not writable fields are ignored by readField.
    StringHelper.forEachNode(root, child -> readField(fieldMap, baseObject, child));
    return (T) baseObject;
  }

  /**
   * Write an array as JSON
   *
   * @param array        the array to write
   * @param currentValue the default array to compare against
   */
  public static JsonValue toJsonArray(Array array, Array currentValue) {
    JsonValue root = new JsonValue(JsonValue.ValueType.array);
    // Write each array value
    StringHelper.forEachIndex(array, i -> writeArrayItem(array, currentValue, root, i));
    return root;
  }

  /**
   * Write a map as JSON, skipping values equal to the default
   *
   * @param map          the map to write
   * @param currentValue the default map to compare against
   */
  public static JsonValue toJsonMap(ArrayMap map, ArrayMap currentValue) {
    JsonValue root = new JsonValue(JsonValue.ValueType.object);
    StringHelper.forEachItem(map.keys(), e -> writeMapEntry(map, currentValue, root, e));
    return root;
  }

  private static <T> T resolveClass(JsonValue root, Class defaultClass) {
    // An explicit "class" entry overrides the declared type, so the JSON can create subclasses.
    return ReflectionCopier.newInstance(root.has("class") ? ReflectionCopier.classForName(root.getString("class")) : defaultClass);
  }

  /**
   * Write an object's fields as JSON, skipping fields equal to the default
   *
   * @param object       the object to write
   * @param defaultValue the default object to compare against
   */
  public static JsonValue toJsonObject(Object object, Object defaultValue) {
    // Use the class's shared default when none is given
    Class aClass = object.getClass();
    // Comparing against the shared default instance leaves unchanged fields out of the output.
    if (defaultValue == null) defaultValue = ReflectionCopier.getSingleton(aClass);
    // Read the object tree's children
    JsonValue root = new JsonValue(JsonValue.ValueType.object);
    // Always written, so readObject can find the class again when reading back.
    root.addChild("class", new JsonValue(ReflectionCopier.nameOf(aClass)));
    for (Field field : ReflectionCopier.getWritableFields(object.getClass()).values().toArray()) {
      Object fieldValue = ReflectionCopier.getFieldValueSafely(field, object);
      Object defaultFieldValue = ReflectionCopier.getFieldValueSafely(field, defaultValue);
      if (ReflectionCopier.valuesEqual(fieldValue, defaultFieldValue)) continue;
      root.addChild(field.getName(), toJsonValue(fieldValue, defaultFieldValue));
    }
    return root;
  }

  /** Parse JSON text, or wrap it as a string value if it can't be parsed */
  public static JsonValue loadJson(String jsonText) {
    // Text that fails to parse becomes a JSON string holding the raw text.
    return AppUtils.runOrDefault(() -> loadRaw(jsonText), () -> wrapString(jsonText));
  }

  /**
   * @param baseObject the object to write, compared against its class's default
   */
  public static JsonValue toJson(Object baseObject) {
    return toJsonValue(baseObject, ReflectionCopier.getSingleton(baseObject.getClass()));
  }

  /**
   * Write a value as JSON
   *
   * @param object       the value to write
   * @param defaultValue the default value to compare against
   */
  public static JsonValue toJsonValue(Object object, Object defaultValue) {
    if (object == null) return new JsonValue(JsonValue.ValueType.nullValue);
    Class clazz = object.getClass();
    // Value types are written directly and are never compared with the default.
    if (ReflectionCopier.isValueType(clazz)) return ReflectionCopier.toJsonValue(object);

    // Handle basic types
    if (object instanceof Enum) return new JsonValue(object.toString());
    if (object instanceof Array) return toJsonArray((Array) object, (Array) defaultValue);
    // Handle maps
    if (object instanceof ArrayMap) return toJsonMap((ArrayMap) object, (ArrayMap) defaultValue);
    // Use the object's writing function
    if (object instanceof JsonSerializable) {
      return ((JsonSerializable) object).ToJson(defaultValue);
    }
    return toJsonObject(object, defaultValue);
  }

  /**
   * Read child as an array
   *
   * @param json       the JSON array
   * @param baseObject the existing array whose items are read into
   * @param javaType   the item class for new items
   */
  public static Array fromJsonArray(JsonValue json, Array baseObject, Class javaType) {
    Array array = new Array<>();
    for (int i = 0; i < json.size; i++) {
      JsonValue child = json.get(i);
      // Existing items are updated in place; extra JSON items become new instances, and items past
      // the JSON length are dropped.
      Object object = i < baseObject.size ? baseObject.get(i) : resolveClass(child, javaType);
      array.add(readValue(child, object, null));
    }
    return array;
  }

  /**
   * Read child as a map
   *
   * @param json       the JSON object
   * @param baseObject the map to fill
   * @param javaType   the value class
   */
  public static ArrayMap fromJsonMap(JsonValue json, ArrayMap baseObject, Class javaType) {
    StringHelper.forEachNode(json, child -> writeField(baseObject, javaType, child));
    return baseObject;
  }

  /** Read an object into a clean class state configuration */
  public static <T> T readObject(JsonValue json) {
    defaults.applyDefaultsTo(json);
    // Requires a "class" entry after the defaults are applied.
    return readAs(json, ReflectionCopier.classForName(json.getString("class")));
  }

  /** Read the JSON tree into a new instance of the class with reflection */
  public static <T> T readAs(JsonValue json, Class javaType) {
    return readValue(json, ReflectionCopier.newInstance(javaType), null);
  }

  /**
   * Read a value from the JSON
   *
   * @param root     the JSON value
   * @param baseType the value to read into
   * @param field    the field holding the value
   */
  private static <T> T readValue(JsonValue root, Object baseType, Field field) {
    Class<?> aClass = baseType.getClass();
    if (ReflectionCopier.isValueType(aClass)) return ReflectionCopier.parseAs(root.asString(), aClass);

    // Handle basic types
    if (baseType instanceof Enum) return (T) Enum.valueOf((Class<Enum>) aClass, root.asString());
    // Handle arrays
    if (baseType instanceof Array) {
      // field is null at the top level, so a top-level array or map throws here.
      return (T) fromJsonArray(root, (Array) baseType, field.getElementType(0));
    }
    // Handle maps
    if (baseType instanceof ArrayMap) {
      return (T) fromJsonMap(root, (ArrayMap) baseType, field.getElementType(1));
    }
    // Use the object's reading function
    if (baseType instanceof JsonSerializable) {
      return ((JsonSerializable) baseType).ToObject(root);
    }
    return (T) readInto(root, baseType);
  }

  /** Load the text as an object */
  public static <T> T loadAs(String url) {
    return readObject(loadJson(url));
  }

  /**
   * Read field in the class
   *
   * @param fieldMap   the fields by name
   * @param baseObject the object to set the field on
   * @param root       the JSON value
   */
  private static void readField(ObjectMap<String, Field> fieldMap, Object baseObject, JsonValue root) {
    // Unknown keys are skipped without any error.
    if (!fieldMap.containsKey(root.name)) return;

    // Read the value over the field's current value and set it back
    Field d = fieldMap.get(root.name);
    // The current field value is the base, so nested objects keep any fields the JSON leaves out.
    Object object = ReflectionCopier.getFieldValueSafely(d, baseObject);
    if (object == null) object = resolveClass(root, d.getType());
    ReflectionCopier.setFieldSafely( //
        d, //
        baseObject, //
        readValue( //
            root, object, d));
  }

  private static void writeArrayItem(Array array, Array currentValue, JsonValue root, Integer i) {
    Object o = array.get(i);
    // Item defaults come from the old array only when it is at least as long; otherwise each item
    // is compared with its class's shared default.
    Object def = currentValue != null && currentValue.size >= array.size ? currentValue.get(i) : o == null ? null : ReflectionCopier.getSingleton(o.getClass());
    root.addChild(toJsonValue(o, def));
  }

  /**
   * Write a map entry
   *
   * @param map          the map to write
   * @param currentValue the default map
   * @param root         the JSON object to add to
   * @param name         the entry key
   */
  private static void writeMapEntry(ArrayMap map, ArrayMap currentValue, JsonValue root, Object name) {
    Object oldValue = map.get(name);
    Object def = currentValue == null ? null : currentValue.get(name);
    // Skip values equal to the default
    if (ReflectionCopier.valuesEqual(oldValue, def)) return;
    root.addChild( //
        name.toString(), //
        toJsonValue(oldValue, def));
  }

  private static JsonValue loadRaw(String jsonText) {
    return reader.parse(jsonText);
  }


  /** @return the text wrapped as a JSON string value */
  private static JsonValue wrapString(String jsonText) {
    return new JsonValue(jsonText);
  }
}
