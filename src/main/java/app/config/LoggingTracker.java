package app.config;

import engine.Engine;

/**
 * Forwards to Engine.app. Services picks it only when Engine.app was non-null.
 */
public class LoggingTracker implements Logger {

    @Override
    public void log(String tag, String message) {
        Engine.app.log(tag, message);
    }
}
