package app.config;

import com.badlogic.gdx.Gdx;

public final class Services {

    private static ValueSource valueSource = new FixedValue();
    /**
     * Chosen once at class load. If Gdx.app is null then, messages are dropped for the rest of
     * the process.
     */
    private static Logger logger = Gdx.app == null? new NoopLogger(): new LoggingTracker();
    private static Tracker tracker = Gdx.files == null? new IdleTracker(): new RemoteTracker();

    public static Logger getLogger() {
        return logger;
    }
    public static ValueSource getValueSource() {
        return valueSource;
    }
}
