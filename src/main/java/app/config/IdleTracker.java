package app.config;

/**
 * A Tracker with no members. Services picks it when Engine.backend is null.
 */
public class IdleTracker implements Tracker {
}
