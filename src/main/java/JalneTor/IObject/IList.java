package JalneTor.IObject;

import com.badlogic.gdx.utils.Array;

/** Named items in order: the children of a group, the actions of an actor or an event. */
public class IList<T extends IObject> {
	public Array<T> list = new Array<>();

	public int Size() {
		return list.size;
	}

	public void Add(T item) {
		list.add(item);
	}

	public void New(String name, T item) {
		item.name = name;
		list.add(item);
	}

	/** The first item with this name, or null. */
	public T Get(String name) {
		// A linear search; with duplicate names, the later items are never found by name.
		for (T item : list)
			if (name.equals(item.name)) return item;
		return null;
	}
}
