package app.config;

/**
 * A marker with no members. Services starts with a RemoteTracker or an IdleTracker.
 */
public interface Tracker {
}
