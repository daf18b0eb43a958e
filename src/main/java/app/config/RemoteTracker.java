package app.config;

/**
 * A Tracker with no members of its own. Services picks it when Gdx.files is non-null.
 */
public class RemoteTracker implements Tracker {

}
