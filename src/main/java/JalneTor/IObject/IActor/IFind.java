package JalneTor.IObject.IActor;

import com.badlogic.gdx.scenes.scene2d.Actor;

/** Finding in a group that something else holds. */
public interface IFind {
	/**
	 * The group that the finds below search.
	 */
	IGroup IGroup();

	default Actor FindActor(String name) {
		return IGroup().FindActor(name);
	}

	default IGroup FindIGroup(String name) {
		return IGroup().FindIGroup(name);
	}

	default ITable FindITable(String name) {
		return IGroup().FindITable(name);
	}
}
