/*
 * Keeps a static, name-keyed registry of popups, each wrapping its own clone of a group object
 * from GameAssets. The group's "show" and "hide" params call playShow and playHide, and startShow,
 * endShow and startHide are re-fired as group events. When "endHide" arrives, finishHide either
 * disposes the panel (after hide() set closing) or only detaches its actor, so it can be shown
 * again. initRegistry must run before any constructor or static method, because panels is null
 * until then.
 */
package app.assets;

import JalneTor.IObject.IActor.IFind;
import JalneTor.IObject.IActor.IGroup;

import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.OrderedMap;

public class PopupPanel implements IFind {
	public IGroup group;

	/**
	 * OrderedMap keeps creation order, so hideAll, hideVisible and disposeAll visit panels in that
	 * order.
	 */
	private static ObjectMap<String, PopupPanel> panels;
	public String name;
	/**
	 * Set only by hide(); it makes the next endHide dispose the panel rather than merely detach
	 * it.
	 */
	private boolean closing;

	public PopupPanel(String groupName) {
		name = groupName;
		group = (IGroup) GameAssets.instance.getObject(groupName).Clone();
		group.SetIRoot(null);
		group.Refresh();

		group.iParam.SetRun("show",this::playShow);
		group.iParam.SetRun("hide", this::playHide);

		// These three events are forwarded under the same name; endHide is bound apart because it
		// also detaches or disposes.
		bindEvent("startShow");
		bindEvent("endShow");
		bindEvent("startHide");
		group.iParam.SetRun("endHide", () -> finishHide() );
		// put replaces any panel already registered under this name; getOrCreate checks first to
		// avoid that.
		PopupPanel.panels.put(groupName, this);
	}

	public static void disposeAll() {
		if (panels.size > 0) {
			DataStore.trackEvent("screen_clear");
			for (PopupPanel p : panels.values().toArray()) {
				p.dispose();
			}
			panels.clear();
		}

	}

	public static void hideAll(boolean onlyHideable) {
		// hide() removes entries from panels, so iteration runs over a toArray copy.
		for (PopupPanel panel : panels.values().toArray()) {
			// With onlyHideable false every panel is hidden; with true, panels whose neverHide
			// param is true (default false) are skipped.
			if (!onlyHideable || !(boolean)panel.group.iParam.Get( "neverHide", false)) {
				panel.hide();
			}
		}

	}

	public static PopupPanel getOrCreate(String name) {
		if (!panels.containsKey(name)) {
			// The constructor registers itself, so the get below finds the new panel.
			new PopupPanel(name);
		}
		return panels.get(name);
	}

	public static boolean contains(String name) {
		return panels.containsKey(name);
	}

	public static void hideVisible() {
		for (PopupPanel p : panels.values().toArray()) {
			// Only attached panels are hidden, and playHide leaves closing unset, so they are
			// later detached but stay registered.
			if (p.group.GetActor().hasParent()) {
				p.playHide();
			}
		}
	}

	public static void initRegistry() {
		panels = new OrderedMap<>();
	}

	private void bindEvent(String action) {
		group.iParam.SetRun(action, () -> fireEvent(action));
	}

	private void fireEvent(String action) {
		group.iParam.RunEvent(action);
	}

	private void finishHide() {

		group.iParam.RunEvent("endHide");

		if (closing)
			dispose();
		else
			group.GetActor().remove();
	}

	@Override
	public IGroup IGroup() {
		return group;
	}

	public void setChangeListener(String name, String s, Runnable runnable) {
		group.iParam.SetChangeEvent(name, s, runnable);
	}

	public void hide() {
		DataStore.trackEvent(name + "_Close");
		closing = true;
		group.iParam.RunEvent("preHide");
		group.RunAction("preHide");
		// A panel that isn't on the stage is disposed now; an attached one is disposed by
		// finishHide once endHide fires.
		if (!group.GetActor().hasParent())
			dispose();

		PopupPanel.panels.remove(name);
	}

	public void dispose() {
		group.RunAction("onDispose");
		group.iParam.RunEvent("onDispose");
		group.Dispose();
	}

	public void playHide() {
		DataStore.trackEvent(name + "_Hide");

		group.iParam.RunEvent("preHide");
		group.RunAction("preHide");
	}

    public void setNeverHide(boolean b) {
        group.iParam.XPut("neverHide", b);
    }

	public void playShow() {
		DataStore.trackEvent(name + "_Show");
		// Shown panels sit in the UI layer; finishHide takes them out again.
		if (!group.GetActor().hasParent()) StageManager.instance.layer.addActor(group.GetActor());
		group.iParam.RunEvent("preShow");
		group.RunAction( "preShow");
	}
}
