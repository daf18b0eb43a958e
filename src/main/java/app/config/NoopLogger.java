package app.config;

/**
 * Drops every message. Services picks it when Gdx.app was null at class load.
 */
public class NoopLogger implements Logger {

    @Override
    public void log(String tag, String message) {
       //noop
    }

}
