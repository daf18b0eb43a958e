/*
 * Key-value store contract used by StoreUtils, combining a flat value map, named runnables and
 * keyed event listeners.
 */
package app.assets;

import com.badlogic.gdx.utils.ObjectMap;

public interface VarStore {
    @SuppressWarnings("unchecked")
    <T> T Get(String key);

    String XGetString(String key);
    void SetRun(String key, Runnable runnable);

    void XSet(String key, Object object);

    void XPut_RunEvent(String key, Object object);

    void XPut(String key, Object object);

    void XSet_RunEvent(String path, Object value);

    void RunEvent(String key);

    void SetChangeEvent(String key, String listenerId, Runnable listener);

    /**
     * As StoreUtils uses it, each event key maps to an inner map from listener id to listener.
     */
    ObjectMap<String, ObjectMap> GetEventMap();

    void RemoveEvent(String key, String listener_id);

    Runnable GetRun(String key);

    AppUtils.Consumer GetRun1(String key);

    void XAdd_RunEvent(String key, Number number);


    ObjectMap<String, Object> GetMap();

    void XAdd(String key, Number stepSize);
}
