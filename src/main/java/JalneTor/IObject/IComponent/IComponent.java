package JalneTor.IObject.IComponent;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;

import JalneTor.IObject.IActor.GGroup;
import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IActor.IGroup;
import JalneTor.IObject.IObject;

/**
 * A part of an actor with hooks for its build (Refresh), act (Update) and draw (Draw). The main
 * act or draw component replaces the actor's own, which it reaches through SuperAct/SuperDraw.
 */
public class IComponent extends IObject {
	public transient IActor iActor;

	public IComponent() {
	}

	public IComponent(String name) {
		this.name = name;
	}

	public IActor GetIActor() {
		return iActor;
	}

	public Actor GetActor() {
		return iActor.GetActor();
	}

	public IGroup GetIGroup() {
		return iActor.IGroup();
	}

	/**
	 * Only for components of a GGroup actor.
	 */
	public void SuperAct(float delta) {
		((GGroup) GetActor()).SuperAct(delta);
	}

	public void SuperDraw(Batch batch, float parentAlpha) {
		((GGroup) GetActor()).SuperDraw(batch, parentAlpha);
	}

	/**
	 * Called on each build, after size and position.
	 */
	public void Refresh() {
	}

	public void IGroupRefresh() {
	}

	/**
	 * For a GGroup this runs from the group's act; for another actor, from an action that never
	 * ends.
	 */
	public void Update(float delta) {
	}

	public void Draw(Batch batch, float parentAlpha) {
	}

	protected void Editor_OnChangeValue() {
	}

	public void Dispose() {
	}
}
