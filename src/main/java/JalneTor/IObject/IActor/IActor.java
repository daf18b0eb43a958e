package JalneTor.IObject.IActor;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import JalneTor.IObject.IAction.IAction;
import JalneTor.IObject.IComponent.IComponent;
import JalneTor.IObject.IComponent.IComponents;
import JalneTor.IObject.IList;
import JalneTor.IObject.IObject;
import JalneTor.IObject.IParam;
import app.assets.StageManager;
import i2.PixelPos;

/**
 * An object that is one scene2d actor: its data (params, components, actions, size, position) is
 * built into the actor by Refresh.
 */
public class IActor extends IObject {
	public IParam iParam = new IParam();
	public IComponents iComponents = new IComponents();
	public IList<IAction> iActions = new IList<>();
	public ISize iSize = new ISize();
	public IPos iPos = new IPos();

	protected transient Actor actor;
	protected transient IGroup iParent;
	protected transient IActor iRoot;
	private transient boolean actedOffStage;

	/** The IActor that built a scene2d actor, or null. */
	public static IActor GetIActor(Actor actor) {
		return actor.getUserObject() instanceof IActor ? (IActor) actor.getUserObject() : null;
	}

	public Actor GetActor() {
		return actor;
	}

	public IGroup IGroup() {
		return (IGroup) this;
	}

	public IGroup GetIParent() {
		return iParent;
	}

	public void SetIParent(IGroup parent) {
		iParent = parent;
	}

	/** The top of the built tree: the root that was set, else the top parent. */
	public IActor GetIRoot() {
		if (iRoot != null) return iRoot;
		return iParent != null ? iParent.GetIRoot() : this;
	}

	/** Sets the root; null makes this actor a root of its own, away from any parent. */
	public void SetIRoot(IGroup root) {
		iRoot = root;
		// Clearing the parent keeps GetIRoot from walking up past the root.
		iParent = null;
	}

	/** "" is this actor; else a param that holds an actor, a child, or the same outwards. */
	public IActor IParentFind(String name) {
		if (name.isEmpty() || name.equals(this.name)) return this;
		Object param = iParam.Get(name);
		if (param instanceof IActor) return (IActor) param;
		IActor found = this instanceof IGroup ? ((IGroup) this).FindIActor(name) : null;
		if (found != null) return found;
		// null once the top of the tree is passed without a match.
		return iParent != null ? iParent.IParentFind(name) : null;
	}

	public IActor IRootFind(String name) {
		return GetIRoot().IParentFind(name);
	}

	/** Builds the actor from the data. */
	public void Refresh() {
		// Params refresh first so that size, position and components can read them.
		iParam.iActor = this;
		iParam.Refresh();
		// The scene2d actor, its click listener and the update action are made only on the first
		// build.
		if (actor == null) {
			actor = NewActor();
			actor.setUserObject(this);
			// A touch runs the action (and hook) "click" of an actor that has one.
			if (iActions.Get("click") != null) Click(() -> Run("click"));
			// A GGroup runs its components with its act; any other actor runs their Update as an action.
			if (!(actor instanceof GGroup)) actor.addAction(new Action() {
				@Override
				public boolean act(float delta) {
					for (IComponent component : iComponents.list) component.Update(delta);
					// Never finishes, so components update for as long as the actor acts.
					return false;
				}
			});
		}
		// Joins the parent's group only when it has no parent yet, so an actor moved elsewhere
		// stays there.
		if (iParent != null && actor.getParent() == null) iParent.GetGroup().addActor(actor);
		iComponents.SetIActor(this);
		for (IAction action : iActions.list) action.iActor = this;
		iSize.iActor = iPos.iActor = this;
		Connect();
		RefreshCore();
	}

	protected Actor NewActor() {
		return new GGroup();
	}

	public void Connect() {
	}

	protected void RefreshCore() {
		InitActor();
		BaseRefresh();
	}

	public void InitActor() {
		actor.setName(name);
	}

	/** Size, position and components, then the content. */
	public void BaseRefresh() {
		// Size comes before position, since a place at an align point depends on the size.
		iSize.Refresh();
		iPos.Refresh();
		for (IComponent component : iComponents.list) component.Refresh();
		RefreshContent();
	}

	public void RefreshContent() {
	}

	/** Runs the action so named now; an unknown name does nothing. */
	public void RunAction(String name) {
		IAction action = iActions.Get(name);
		if (action == null) return;
		action.acIActor = this;
		action.Run();
	}

	/** The action so named and the param hook so named, now. */
	public void Run(String name) {
		RunAction(name);
		RunHook(name);
	}

	private void RunHook(String name) {
		// Only a Runnable param is a hook; other values under the name are ignored.
		if (iParam.Get(name) instanceof Runnable) iParam.Run(name);
	}

	/** Adds the action so named to the actor, to run with its act. */
	public void DoAction(String name) {
		IAction action = iActions.Get(name);
		if (action == null) return;
		action.acIActor = this;
		actor.addAction(action.Get());
		ActOffStage();
	}

	/** The action so named and then the param hook so named, with the actor's act. */
	public void Do(String name) {
		DoAction(name);
		// The hook runs in the actor's next act, right after the action's first step, not when the
		// action ends.
		actor.addAction(Actions.run(() -> RunHook(name)));
		ActOffStage();
	}

	/** An actor off the stage does not act: the UI stage acts it until it joins one or its actions end. */
	private void ActOffStage() {
		// Set once and cleared when the off-stage acting ends, so only one such action runs per
		// actor at a time.
		if (actedOffStage || actor.getStage() != null) return;
		actedOffStage = true;
		Actor offStage = actor;
		StageManager.instance.getUiStage().addAction(new Action() {
			@Override
			public boolean act(float delta) {
				if (offStage.getStage() == null) offStage.act(delta);
				// Beside the queued actions, an actor that is no GGroup keeps the one that runs its components.
				actedOffStage = offStage.getStage() == null && offStage.getActions().size > (offStage instanceof GGroup ? 0 : 1);
				return !actedOffStage;
			}
		});
	}

	public void Run(Runnable runnable, float delay) {
		// The delay counts only while the actor acts.
		actor.addAction(Actions.delay(delay, Actions.run(runnable)));
	}

	public PixelPos GetPosition() {
		return new PixelPos(actor.getX(), actor.getY());
	}

	public PixelPos GetPosition(int align) {
		return new PixelPos(actor.getX(align), actor.getY(align));
	}

	public PixelPos GetStagePosition() {
		return GetStagePosition(Align.bottomLeft);
	}

	public PixelPos GetStagePosition(int align) {
		// The align point relative to the actor's corner, such as (50, 20) for the centre of a 100
		// by 40 actor, then taken to the stage.
		PixelPos position = new PixelPos(actor.getX(align) - actor.getX(), actor.getY(align) - actor.getY());
		actor.localToStageCoordinates(position);
		return position;
	}

	public void SetPosition(Vector2 position) {
		actor.setPosition(position.x, position.y);
	}

	/** Moves the actor into parent; with keepStagePosition it stays where it is on the stage. */
	public void AddToParent(IGroup parent, boolean keepStagePosition) {
		// Read before the move, while the actor is still in its old parent's space.
		PixelPos position = keepStagePosition ? GetStagePosition() : null;
		parent.GetGroup().addActor(actor);
		iParent = parent;
		if (keepStagePosition) SetPosition(parent.GetGroup().stageToLocalCoordinates(position));
	}

	public void Click(Runnable onClick) {
		actor.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				onClick.run();
			}
		});
	}

	public void Dispose() {
		for (IComponent component : iComponents.list) component.Dispose();
		// Components are disposed before the actor leaves its parent.
		if (actor != null) actor.remove();
	}
}
