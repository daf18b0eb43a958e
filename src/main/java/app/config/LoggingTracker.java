package app.config;

import com.badlogic.gdx.Gdx;

/**
 * Forwards to Gdx.app. Services picks it only when Gdx.app was non-null.
 */
public class LoggingTracker implements Logger {

    @Override
    public void log(String tag, String message) {
        Gdx.app.log(tag, message);
    }
}
