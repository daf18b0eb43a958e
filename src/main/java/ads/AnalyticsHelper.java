/*
 * Connects the game's DataStore to Firebase Analytics and to a remote string source held in an a_2
 * object. The constructor gets the analytics instance and calls initRemoteConfig, which sets a
 * one-hour minimum fetch interval and starts a fetch. It then installs three DataStore callbacks
 * that route string lookups, plain events and events with string parameters through this object.
 * Each event is printed to standard output and then logged with a Bundle, and any exception is
 * swallowed. When the fetch completes, a "remote_fetch" run event is posted back to DataStore.
 */
package ads;

import android.app.Activity;
import android.os.Bundle;

import com.badlogic.gdx.utils.c_2;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.a_2;

import app.assets.DataStore;

import async.AsyncResult;

import remote.FetchSettings;

public class AnalyticsHelper{
    private final Activity activity;
    private final FirebaseAnalytics analytics;
    private a_2 remoteConfig;

    public AnalyticsHelper(Activity activity) {
        this.activity = activity;
        this.analytics = FirebaseAnalytics.getInstance(activity);
        // initRemoteConfig runs before the callbacks are installed, so remoteConfig is already
        // assigned when DataStore first calls getStringOrDefault.
        initRemoteConfig();
        DataStore.listeners = this::getStringOrDefault;
        DataStore.setEventListener(this::logEvent);
        DataStore.setDataListener(this::logEventWithParams);
    }

    private String getStringOrDefault(String key, String def) {
        try {
            final String value = remoteConfig.k(key);
            // def is returned for an empty string or for any exception, including a null value,
            // because equals on null throws inside the try.
            if (!value.equals("")) return value;
        }
        catch (Exception ignored) { }
        return def;
    }

    private void initRemoteConfig() {
        remoteConfig = a_2.i();
        FetchSettings config = new FetchSettings.Builder().setMinimumFetchInterval(3600).build();
        remoteConfig.r(config);
        remoteConfig.h().addCompletionListener(activity, task -> onRemoteFetched(task));
    }

    private void logEvent(String name) {
        System.out.println("[track]" + name);
        try {
            Bundle bundle = new Bundle();
            analytics.logEvent(name, bundle);
        } catch (Exception e) {
        }
    }

    private void logEventWithParams(String category, c_2<String, String> map) {
        System.out.println("[" + category + "]" + map);
        try {
            Bundle bundle = new Bundle();
            // For each element of q(), the string h returns for it is stored under that key, so
            // the logged event carries only string parameters.
            for (String key : map.q()) {
                bundle.putString(key, map.h(key));
            }
            analytics.logEvent(category, bundle);
        }catch (Exception e){
        }
    }

    private static void onRemoteFetched(AsyncResult task) {
        // The task result is not read; the event is posted whether or not the fetch succeeded.
        DataStore.instance.XPut_RunEvent("remote_fetch", Boolean.TRUE);
    }

}
