/*
 * Sets up analytics, ads and the store link for the game activity. setup creates an
 * AnalyticsHelper, which installs its DataStore callbacks, and an AdController on the given
 * layout, keeping no reference to either. It also binds the "Rate" run key to openStore, which
 * opens the market page for this app's package. onResume removes the "OpenAdShow_Resume" entry,
 * and the other lifecycle hooks are empty.
 */
package ads;

import android.content.Intent;
import android.widget.FrameLayout;

import app.assets.DataStore;

import engine.Engine;

import launcher.GameActivity;

public class ScreenController {

    private final GameActivity activity;

    public ScreenController(GameActivity activity) {
        this.activity = activity;
    }

    public void setup(final FrameLayout layout) {
        new AnalyticsHelper(activity);
        new AdController(activity, layout);
        DataStore.instance.SetRun("Rate", this::openStore);
    }

    public void onStart() {

    }

    public void onStop() {

    }

    public void onDestroy() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onResume() {
        DataStore.instance.remove("OpenAdShow_Resume");
    }

    private void openStore() {
        String packageName = activity.getApplicationContext().getPackageName();
        Engine.net.openUri("market://details?id=" + packageName);
    }
}
