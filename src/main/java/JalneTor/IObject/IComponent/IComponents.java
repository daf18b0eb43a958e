package JalneTor.IObject.IComponent;

import com.badlogic.gdx.graphics.g2d.Batch;

import JalneTor.IObject.IActor.GGroup;
import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IList;

/**
 * The components of an actor. With no main act (draw) named, the actor acts (draws) as a Group and
 * then every component updates (draws); with one named, only that component does, and a name
 * with no component stops it.
 */
public class IComponents extends IList<IComponent> {
	public String mainAct = "", mainDraw = "";
	private transient IActor iActor;

	public void SetIActor(IActor iActor) {
		this.iActor = iActor;
		for (IComponent component : list) component.iActor = iActor;
	}

	@Override
	public void Add(IComponent component) {
		// Components added after the build get the current actor at once; SetIActor rebinds them
		// all.
		component.iActor = iActor;
		super.Add(component);
	}

	public void Add(String name, IComponent component) {
		component.name = name;
		Add(component);
	}

	@SuppressWarnings("unchecked")
	public <T extends IComponent> T Find(Class<T> type) {
		for (IComponent component : list)
			if (type.isInstance(component)) return (T) component;
		return null;
	}

	public void SetMainAct(String name) {
		mainAct = name;
	}

	public void SetMainDraw(String name) {
		mainDraw = name;
	}

	public void Act(float delta) {
		if (!mainAct.isEmpty()) {
			// A named main component that is missing leaves the group with no act, so its actions
			// and children stop.
			IComponent main = Get(mainAct);
			if (main != null) main.Update(delta);
			return;
		}
		((GGroup) iActor.GetActor()).SuperAct(delta);
		for (IComponent component : list) component.Update(delta);
	}

	public void Draw(Batch batch, float parentAlpha) {
		if (!mainDraw.isEmpty()) {
			IComponent main = Get(mainDraw);
			if (main != null) main.Draw(batch, parentAlpha);
			return;
		}
		((GGroup) iActor.GetActor()).SuperDraw(batch, parentAlpha);
		for (IComponent component : list) component.Draw(batch, parentAlpha);
	}
}
