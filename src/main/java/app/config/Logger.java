package app.config;

/**
 * Receives tagged log messages. Services starts with a LoggingTracker or a NoopLogger.
 */
public interface Logger {
    /**
     * Called with a tag naming the source and the message text.
     */
    void log(String tag, String message);
}
