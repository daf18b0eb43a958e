package app.config;

/**
 * A Tracker with no members. Services picks it when Gdx.files is null.
 */
public class IdleTracker implements Tracker {
}
