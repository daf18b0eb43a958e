package JalneTor.IObject.IActor;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;

import JalneTor.IObject.IComponent.IComponent;
import JalneTor.IObject.IList;
import app.assets.AppUtils;

/** An actor that is a scene2d Group; its children are the actors in iMap. */
public class IGroup extends IActor {
	public IList<IActor> iMap = new IList<>();

	public Group GetGroup() {
		return (Group) actor;
	}

	public GGroup GetGGroup() {
		return (GGroup) actor;
	}

	/** Builds the children before the group's own size, position and components. */
	@Override
	public void InitActor() {
		super.InitActor();
		// Children are built inside the group's InitActor, so they exist before its size, position
		// and components refresh.
		for (IActor child : iMap.list) {
			child.SetIParent(this);
			child.Refresh();
		}
	}

	@Override
	public void BaseRefresh() {
		super.BaseRefresh();
		// Runs after every component's Refresh, so group hooks see all of them refreshed.
		for (IComponent component : iComponents.list) component.IGroupRefresh();
	}

	public IActor GetIActor(String name) {
		return iMap.Get(name);
	}

	public IActor GetIActor(int index) {
		return iMap.list.get(index);
	}

	/** The first descendant so named, depth first, or null. */
	public IActor FindIActor(String name) {
		IActor found = iMap.Get(name);
		// Direct children are checked before any grandchild.
		for (int i = 0; found == null && i < iMap.list.size; i++)
			if (iMap.list.get(i) instanceof IGroup) found = ((IGroup) iMap.list.get(i)).FindIActor(name);
		return found;
	}

	public IGroup FindIGroup(String name) {
		return (IGroup) FindIActor(name);
	}

	public ITable FindITable(String name) {
		return (ITable) FindIActor(name);
	}

	public Actor FindActor(String name) {
		return GetGroup().findActor(name);
	}

	/** A new copy of the child template so named, built in this group. */
	public IActor Obtain(String name) {
		// The template stays as it is; the copy is built in this group but not added to iMap.
		IActor copy = (IActor) FindIActor(name).Clone();
		copy.SetIParent(this);
		copy.Refresh();
		return copy;
	}

	public void ForIChild(AppUtils.Consumer<IActor> consumer) {
		for (IActor child : iMap.list) consumer.accept(child);
	}

	@Override
	public void Dispose() {
		// Children are disposed before the group's own actor leaves its parent.
		for (IActor child : iMap.list) child.Dispose();
		super.Dispose();
	}
}
