package app.assets;

import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.Collections;
import com.badlogic.gdx.utils.ObjectMap;

import com.badlogic.gdx.graphics.Texture;

public class DataStore implements VarStore {
  public enum EventType {
    onPause, onResume, onDispose, onResize
  }

  static {
    // Sets a library-wide static flag as soon as this class loads, before the shared instance
    // below is built.
    Collections.allocateIterators = true;
  }
  /**
   * Starts as identity, which always returns the default, so getConverted finds no converted text
   * until this is replaced.
   */
  public static AppUtils.BiFunction<String, String, String> listeners = DataStore::identity;
  /**
   * Built after the static block and listeners, because static initializers run in source order.
   */
  public static DataStore instance = new DataStore();

  /**
   * @param event      type to listen to
   * @param eventName  the event name
   * @param run
   */
  public static void addChangeListener(EventType event, String eventName, Runnable run) {
    instance.SetChangeEvent(event.toString(), eventName, run);
  }

  /**
   * @return nearest if "pixel" is set, else linear
   */
  public static Texture.TextureFilter getTextureFilter() {
    // The stored value is cast to Boolean, so a non-boolean "pixel" value throws a
    // ClassCastException.
    if ((Boolean) instance.getWithDefault("pixel", false)) return Texture.TextureFilter.Nearest;
    return Texture.TextureFilter.Linear;
  }

  /**
   * @return the saved string parsed like the stored value, or the stored value
   */
  public static <T> T getValue(String key) {
    // The stored value serves both as the fallback and as the type hint used for parsing.
    return getValueOr(key, (T) instance.Get(key));
  }

  /**
   * @param key          look up key
   * @param defaultValue use at defaul
   * @return the saved string parsed like the default value, or the default value
   */
  public static <T> T getValueOr(String key, T defaultValue) {
    String converted = AppUtils.instance.getString(key, "");
    // A saved empty string counts as absent, so the default is returned.
    if (!converted.isEmpty()) return ReflectionCopier.parseOrDefault(converted, defaultValue);
    return defaultValue;
  }

  /**
   * @param target look up key
   * @return the converted value parsed like the stored value, or the stored value
   */
  public static <T> T getConverted(String target, T defaultValue) {
    String converted = listeners.function(target, "");
    // The listener returns an empty string when there is no converted text, and then the stored
    // value or the default is used as it is.
    if (converted.isEmpty()) return (T) instance.getWithDefault(target, defaultValue);
    return (T) ReflectionCopier.parseOrDefault(converted, (T) instance.getWithDefault(target, defaultValue));
  }

  /**
   * @return the value already exist or not
   */
  public static boolean hasKey(String key) {
    return AppUtils.instance.hasKey(key);
  }

  /**
   * Mark as paused and run the pause event
   */
  public static void pause() {
    instance.XPut("pause", true);
    DataStore.runEvent(EventType.onPause);

  }

  /**
   * Mark as resumed and run the resume event
   */
  public static void resume() {
    instance.XPut("pause", false);
    DataStore.runEvent(EventType.onResume);
  }

  /**
   * Run an event
   *
   * @param eventName the event name
   */
  public static void runEvent(EventType eventName) {
    instance.RunEvent(eventName.toString());
  }

  /**
   * Save an object as a string
   *
   * @param key    the search key
   * @param object
   */
  public static void setString(String key, Object object) {
    // String concatenation turns null into the text "null".
    AppUtils.instance.putString(key, object + "");
  }

  /**
   * A function that receive event data
   *
   * @param eventListener
   */
  public static void setEventListener(AppUtils.Consumer<String> eventListener) {
    instance.addDataListener("track_event", eventListener);
  }

  /**
   * A function that receive event data
   *
   * @param eventListener
   */
  public static void setDataListener(AppUtils.BiConsumer<String, ArrayMap> eventListener) {
    instance.XPut("track_data", eventListener);
  }

  /**
   * Send infromation to the listener
   *
   * @param key  to send
   */
  public static void trackEvent(String key) {
    // With no listener set, events go to standard output by default.
    if (!instance.contains("track_event")) setEventListener(System.out::println);
    instance.put("track_event", key);
  }

  /**
   * Send infromation to the listener
   *
   * @param key  to send
   * @param data to send
   */
  public static void trackData(String key, ArrayMap<String, String> data) {
    // The default data listener prints the key in brackets, followed by the map.
    if (!instance.contains("track_data")) setDataListener((eventKey, dataMap) -> printData(eventKey, dataMap));
    ((AppUtils.BiConsumer) instance.Get("track_data")).accept(key, data);
  }

  /**
   * Simple print data
   */
  private static void printData(String k, ArrayMap m) {
    System.out.println("[" + k + "]" + m);
  }

  /**
   * Do nothing at all
   */
  private static String identity(String key, String defaultValue) {
    return defaultValue;
  }

  /**
   * Plain values stored by key; StoreUtils reaches it through GetMap.
   */
  private final transient ObjectMap<String, Object> values = new ObjectMap<>();

  /**
   * Event listeners by key, reached through GetEventMap.
   */
  private final transient ObjectMap<String, ObjectMap> eventMaps = new ObjectMap<>();


  @Override
  public <T> T Get(String key) {
    return (T) StoreUtils.getMapValue(this, key);
  }

  @Override
  public ObjectMap<String, ObjectMap> GetEventMap() {
    return eventMaps;
  }

  @Override
  public ObjectMap<String, Object> GetMap() {
    return values;
  }

  @Override
  public Runnable GetRun(String eventName) {
    return StoreUtils.getRunnable(this, eventName);
  }

  @Override
  public AppUtils.Consumer GetRun1(String key) {
    return StoreUtils.getConsumer(this, key);
  }

  @Override
  public void RemoveEvent(String key, String eventName) {
    StoreUtils.removeEventListener(this, key, eventName);
  }

  @Override
  public void RunEvent(String eventName) {
    StoreUtils.runEvent(this, eventName);
  }

  @Override
  public void SetChangeEvent(String key, String eventName, Runnable run) {
    StoreUtils.addEventListener(this, key, eventName, run);
  }

  @Override
  public void SetRun(String key, Runnable run) {
    StoreUtils.setRunnable(this, key, run);
  }

  @Override
  public void XAdd(String key, Number amout) {
    StoreUtils.incrementValue(this, key, amout);
  }

  @Override
  public void XAdd_RunEvent(String key, Number amount) {
    StoreUtils.incrementAndRunEvent(this, key, amount);
  }

  @Override
  public String XGetString(String key) {
    // Returns the key unchanged and does not look up a stored value.
    return key;
  }

  @Override
  public void XPut(String key, Object object) {
    StoreUtils.putMapValue(this, key, object);
  }

  @Override
  public void XPut_RunEvent(String key, Object object) {
    StoreUtils.putAndRunEvent(this, key, object);
  }

  @Override
  public void XSet(String key, Object defaultValue) {
    StoreUtils.putConvertedValue(this, key, defaultValue);
  }

  @Override
  public void XSet_RunEvent(String key, Object defaultValue) {
    StoreUtils.setAndRunEvent(this, key, defaultValue);
  }

  /**
   * Remove values at assigned key
   *
   * @param key the search key
   */
  public void removeKey(String key) {
    StoreUtils.clearEvent(this, key);
  }

  public Object getWithDefault(String key, Object defaultValue) {
    return StoreUtils.getOrDefault(this, key, defaultValue);
  }

  public boolean contains(String key) {
    return StoreUtils.hasKey(this, key);
  }

  public void remove(String key) {
    StoreUtils.removeKey(this, key);
  }

  public void put(String key, Object object) {
    // Passes the object to the consumer registered for the key; it does not store the value.
    StoreUtils.runConsumer(this, key, object);
  }

  /**
   * Set a runnable for the key
   *
   * @param key      the search key
   * @param runnable the runnable
   */
  public void addEvent(String key, Runnable runnable) {
    StoreUtils.setChangeListener(this, key, runnable);
  }

  /**
   * Add a listener to DataStore
   *
   * @param key      the search key
   * @param Consumer listener
   */
  public <T> void addDataListener(String key, AppUtils.Consumer<T> Consumer) {
    StoreUtils.setConsumer(this, key, Consumer);
  }
}
