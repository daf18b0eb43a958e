package app.assets;

import com.badlogic.gdx.utils.c_2;
import com.badlogic.gdx.utils.i0_2;
import com.badlogic.gdx.utils.x_2;
import com.badlogic.gdx.utils.y_2;

import o2.d_2;

public class JsonSerializer {
  public static interface JsonSerializable {
    y_2 ToJson(Object baseObject);
    <T> T ToObject(y_2 data);
  }

  private static x_2 defaultsStore;
  /**
   * The "class" entry of the child can pick a subclass of clazz for the new value.
   */
  private static void writeField(c_2 map, Class clazz, y_2 child) {
    map.w(child.q, readValue(child, resolveClass(child, clazz), null));
  }

  public static void init() {
    defaultsStore = new x_2();
    // Builds the defaults by reading "mini.json"; until this runs, readObject throws on the null
    // defaults.
    defaults = new JsonDefaults();
  }

  public static class JsonDefaults {
    /**
     * These names are declared here but not read anywhere in this class.
     */
    private static final com.badlogic.gdx.utils.b_2<String> RESERVED_KEYS =
        com.badlogic.gdx.utils.b_2.X(
            "class",
            "prefab",
            "kind",
            "path",
            "extension",
            "pack",
            "atlas");
    private final String fileName = "mini.json";
    /** Values to always copy on new objects JSON */
    private final y_2 defaultsTree;

    public JsonDefaults() {
      // A missing or unreadable defaults file gives an empty object, so no defaults are applied.
      defaultsTree = AppUtils.runOrDefault(this::loadDefaults, JsonDefaults::emptyObject);
      classNames = new c_2();
      for (y_2 data : defaultsTree) {
        // Stores each value's text as the key and the entry name as the value, so it is the
        // reverse of defaultsTree.
        classNames.w(data.H(), data.q);
      }
    }

    /**
     * Replace a value with its default when one is stored for it
     *
     * @param child
     */
    private void applyDefaultField(y_2 child) {
      if (defaultsTree.W(child.H())) {
        // The match is on the value's text, not on the field name.
        child.s0(defaultsTree.U(child.H()));
      }
    }

    /**
     * @return the parsed defaults file
     */
    private y_2 loadDefaults() {
      return JsonSerializer.loadJson(AppUtils.readText(fileName));
    }

    /**
     * @return an empty JSON object
     */
    private static y_2 emptyObject() {
      return new y_2(y_2.d_2.object);
    }

    /** Maps each default's value text to its key */
    private final c_2<String, String> classNames;

    /**
     * Apply all default values and keys
     *
     * @param child The object returned from JsonReader.parse
     */
    public void applyDefaultsTo(y_2 child) {
      // Leaf values get their value replaced; containers recurse into their children first.
      if (child.i0()) {
        applyDefaultField(child);
      } else {
        for (y_2 data : child) {
          applyDefaultsTo(data);
        }
      }

      // Apply default keys
      if (defaultsTree.W(child.q)) {
        // A node whose name has a default entry is renamed to that entry's text.
        child.u0(defaultsTree.U(child.q));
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
  public static <T> T readInto(y_2 root, Object baseObject) {
    i0_2<String, d_2> fieldMap = ReflectionCopier.getWritableFields(baseObject.getClass());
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
  public static y_2 toJsonArray(com.badlogic.gdx.utils.b_2 array, com.badlogic.gdx.utils.b_2 currentValue) {
    y_2 root = new y_2(y_2.d_2.array);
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
  public static y_2 toJsonMap(c_2 map, c_2 currentValue) {
    y_2 root = new y_2(y_2.d_2.object);
    StringHelper.forEachItem(map.q(), e -> writeMapEntry(map, currentValue, root, e));
    return root;
  }

  private static <T> T resolveClass(y_2 root, Class defaultClass) {
    // An explicit "class" entry overrides the declared type, so the JSON can create subclasses.
    return ReflectionCopier.newInstance(root.W("class") ? ReflectionCopier.classForName(root.U("class")) : defaultClass);
  }

  /**
   * Write an object's fields as JSON, skipping fields equal to the default
   *
   * @param object       the object to write
   * @param defaultValue the default object to compare against
   */
  public static y_2 toJsonObject(Object object, Object defaultValue) {
    // Use the class's shared default when none is given
    Class aClass = object.getClass();
    // Comparing against the shared default instance leaves unchanged fields out of the output.
    if (defaultValue == null) defaultValue = ReflectionCopier.getSingleton(aClass);
    // Read the object tree's children
    y_2 root = new y_2(y_2.d_2.object);
    // Always written, so readObject can find the class again when reading back.
    root.g("class", new y_2(ReflectionCopier.nameOf(aClass)));
    for (d_2 field : ReflectionCopier.getWritableFields(object.getClass()).L().l()) {
      Object fieldValue = ReflectionCopier.getFieldValueSafely(field, object);
      Object defaultFieldValue = ReflectionCopier.getFieldValueSafely(field, defaultValue);
      if (ReflectionCopier.valuesEqual(fieldValue, defaultFieldValue)) continue;
      root.g(field.d(), toJsonValue(fieldValue, defaultFieldValue));
    }
    return root;
  }

  /** Parse JSON text, or wrap it as a string value if it can't be parsed */
  public static y_2 loadJson(String jsonText) {
    // Text that fails to parse becomes a JSON string holding the raw text.
    return AppUtils.runOrDefault(() -> loadRaw(jsonText), () -> wrapString(jsonText));
  }

  /**
   * @param baseObject the object to write, compared against its class's default
   */
  public static y_2 toJson(Object baseObject) {
    return toJsonValue(baseObject, ReflectionCopier.getSingleton(baseObject.getClass()));
  }

  /**
   * Write a value as JSON
   *
   * @param object       the value to write
   * @param defaultValue the default value to compare against
   */
  public static y_2 toJsonValue(Object object, Object defaultValue) {
    if (object == null) return new y_2(y_2.d_2.nullValue);
    Class clazz = object.getClass();
    // Value types are written directly and are never compared with the default.
    if (ReflectionCopier.isValueType(clazz)) return ReflectionCopier.toJsonValue(object);

    // Handle basic types
    if (object instanceof Enum) return new y_2(object.toString());
    if (object instanceof com.badlogic.gdx.utils.b_2) return toJsonArray((com.badlogic.gdx.utils.b_2) object, (com.badlogic.gdx.utils.b_2) defaultValue);
    // Handle maps
    if (object instanceof c_2) return toJsonMap((c_2) object, (c_2) defaultValue);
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
  public static com.badlogic.gdx.utils.b_2 fromJsonArray(y_2 json, com.badlogic.gdx.utils.b_2 baseObject, Class javaType) {
    com.badlogic.gdx.utils.b_2 array = new com.badlogic.gdx.utils.b_2<>();
    for (int i = 0; i < json.v; i++) {
      y_2 child = json.I(i);
      // Existing items are updated in place; extra JSON items become new instances, and items past
      // the JSON length are dropped.
      Object object = i < baseObject.n ? baseObject.get(i) : resolveClass(child, javaType);
      array.add(readInto(child, object));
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
  public static c_2 fromJsonMap(y_2 json, c_2 baseObject, Class javaType) {
    StringHelper.forEachNode(json, child -> writeField(baseObject, javaType, child));
    return baseObject;
  }

  /** Read an object into a clean class state configuration */
  public static <T> T readObject(y_2 json) {
    defaults.applyDefaultsTo(json);
    // Requires a "class" entry after the defaults are applied.
    return readAs(json, ReflectionCopier.classForName(json.U("class")));
  }

  /** Read the JSON tree into a new instance of the class with reflection */
  public static <T> T readAs(y_2 json, Class javaType) {
    return readValue(json, ReflectionCopier.newInstance(javaType), null);
  }

  /**
   * Read a value from the JSON
   *
   * @param root     the JSON value
   * @param baseType the value to read into
   * @param field    the field holding the value
   */
  private static <T> T readValue(y_2 root, Object baseType, d_2 field) {
    Class<?> aClass = baseType.getClass();
    if (ReflectionCopier.isValueType(aClass)) return ReflectionCopier.parseAs(root.H(), aClass);

    // Handle basic types
    if (baseType instanceof Enum) return (T) Enum.valueOf((Class<Enum>) aClass, root.H());
    // Handle arrays
    if (baseType instanceof com.badlogic.gdx.utils.b_2) {
      // field is null at the top level, so a top-level array or map throws here.
      return (T) fromJsonArray(root, (com.badlogic.gdx.utils.b_2) baseType, field.c(0));
    }
    // Handle maps
    if (baseType instanceof c_2) {
      return (T) fromJsonMap(root, (c_2) baseType, field.c(1));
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
  private static void readField(i0_2<String, d_2> fieldMap, Object baseObject, y_2 root) {
    // Unknown keys are skipped without any error.
    if (!fieldMap.h(root.q)) return;

    // Read the value over the field's current value and set it back
    d_2 d = fieldMap.n(root.q);
    // The current field value is the base, so nested objects keep any fields the JSON leaves out.
    Object object = ReflectionCopier.getFieldValueSafely(d, baseObject);
    ReflectionCopier.setFieldSafely( //
        d, //
        baseObject, //
        readValue( //
            root, object, d));
  }

  private static void writeArrayItem(com.badlogic.gdx.utils.b_2 array, com.badlogic.gdx.utils.b_2 currentValue, y_2 root, Integer i) {
    Object o = array.get(i);
    // Item defaults come from the old array only when it is at least as long; otherwise each item
    // is compared with its class's shared default.
    Object def = currentValue != null && currentValue.n >= array.n ? currentValue.get(i) : ReflectionCopier.getSingleton(o.getClass());
    root.e(toJsonValue(o, def));
  }

  /**
   * Write a map entry
   *
   * @param map          the map to write
   * @param currentValue the default map
   * @param root         the JSON object to add to
   * @param name         the entry key
   */
  private static void writeMapEntry(c_2 map, c_2 currentValue, y_2 root, Object name) {
    Object oldValue = map.h(name);
    Object def = currentValue.h(name);
    // Skip values equal to the default
    if (oldValue.equals(def)) return;
    root.g( //
        name.toString(), //
        toJsonValue(oldValue, def));
  }

  private static y_2 loadRaw(String jsonText) {
    return defaultsStore.q(jsonText);
  }


  /** @return the text wrapped as a JSON string value */
  private static y_2 wrapString(String jsonText) {
    return new y_2(jsonText);
  }
}
