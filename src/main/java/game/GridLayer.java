/*
 * Keeps one layer of actors on a grid of 64-pixel tiles, with one actor per cell in tileMap and
 * all of them in placement order in actors. Actors come from a pool that clones the template named
 * mapName. Static helpers work on the shared current GameState for lookups, selection, popups and
 * saving. Placing an actor goes through placeInScene and addActorToTile, which register it, charge
 * its slot price and fire the callback registries. removeActor and releaseActor undo this. toData
 * and load write and read the layer as JSON.
 */
package game;

import VelleBex.Data.ITileGroup;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IActor.IGroup;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.OrderedMap;
import com.badlogic.gdx.utils.Pool;

import app.assets.AppUtils;
import app.assets.DataStore;
import app.assets.PopupPanel;

import app.game.PopupWindow;

import i2.GridCell;
import i2.PixelPos;

public class GridLayer {
	/**
	 * selecting and muted make playSoundIfAllowed skip its write; active is set by lockCamera and
	 * cleared by releaseGame.
	 */
	public static boolean selecting, muted, active;
	/**
	 * Almost every static helper dereferences this, so it must hold a state from startGame;
	 * releaseGame sets it back to null.
	 */
	public static GameState current;
	/**
	 * The same list is handed to the placeable and updateListeners notifiers, so they replay over
	 * exactly these actors.
	 */
	public final com.badlogic.gdx.utils.Array<IActor> actors = new com.badlogic.gdx.utils.Array<IActor>();

	protected static boolean hasBuildState(IActor a, String s) {
		// The actor must hold a build_state value, because equals is called on whatever Get
		// returns.
		return a.iParam.Get("build_state").equals(s);
	}

	protected static boolean isBuilding(IActor a) {
		return hasBuildState(a, "building");
	}

	protected static boolean isDone(IActor a) {
		return hasBuildState(a, "done");
	}

	protected static void showInfoPopup(IActor a) {
		String ss;
		ss = (String) a.iParam.Get("info_popup");
		// With no info_popup key nothing is shown and the selection stays as it was.
		if (ss == null) return;
		showPopup(a, ss);
	}

	private static void clearSelection() {
		DataStore.instance.XPut("selected", null);
		selecting = false;
	}

	protected static void showPopup(final IActor a, String ss) {
		PopupPanel dd = PopupPanel.getOrCreate(ss);
		// Runs the panel's current unselect callback first, which deselects the actor it was
		// showing, before the callback is rebound to this actor.
		dd.group.iParam.Run("unselect");
		dd.group.iParam.SetRun("unselect", () -> deselectActor(a));
		// If the panel already held an object, its removeEvent action runs before the object is
		// replaced.
		if ((IActor) dd.group.iParam.Get("object") != null) {
			dd.group.RunAction("removeEvent");
		}
		dd.group.iParam.XPut("object", a);
		// The global destroy_object hook is rebound to the actor shown most recently.
		DataStore.instance.SetRun("destroy_object", () -> {
            destroyActor(a);
        });
		a.iParam.XPut("info", dd.group);
		dd.playShow();
		DataStore.instance.XPut("selected", a);
		a.RunAction("select");
	}

	protected static void sortActorsByDistance( com.badlogic.gdx.utils.Array<IActor> iActors, GridCell origin) {
		iActors.sort(
			(IActor a, IActor b) -> {
				return compareActorsByDistance(origin, a, b);
			}
		);
	}

	public static void releaseGame() {
		// Needs a live state; a second call with current already null would throw.
		current.dispose();
		current = null;
		clearSelection();
		active = false;
	}

	protected static void sortTilesByDistance(
		com.badlogic.gdx.utils.Array<GridCell> tiles,
		GridCell origin
	) {
		tiles.sort( (GridCell a, GridCell b) -> {
			return compareTilesByDistance(origin, a, b);
		});
	}

	protected static boolean isTileBlocked(GridCell t) {
		// A tile with a placed or reserved actor is reported as not blocked, whatever else is
		// there.
		if (hasPlacedAt(t) || hasReservedAt(t)) return false;
		IActor a = findActorAt(t);
		if (a != null) {
			GridCell gg = (GridCell) a.iParam.Get("grid");
			// A building found at the cell blocks only when its own stored grid has the same y as
			// t.
			return (gg.y == t.y);
		}
		return current.scheduler.hasTile(t);
	}

	public static void lockCamera() {
		current.updateAll();
		active = true;
	}

	public static GridCell parseTile(String s) {
		// Expects "x,y,z", the form tileKey writes, e.g. "3,4,0" gives (3,4,0). Fewer than three
		// parts throws ArrayIndexOutOfBoundsException, and a non-number throws
		// NumberFormatException.
		String[] ss = s.split(",");
		return new GridCell(
			Integer.parseInt(ss[0]),
			Integer.parseInt(ss[1]),
			Integer.parseInt(ss[2])
		);
	}

	protected static com.badlogic.gdx.utils.Array<GridCell> cardinalTiles(GridCell origin, int radius) {
		// The four cells radius steps away along x and y, with z unchanged.
		return com.badlogic.gdx.utils.Array.with(new GridCell(origin).offset(radius, 0, 0), new GridCell(origin).offset(-radius, 0, 0), new GridCell(origin).offset(0, radius, 0), new GridCell(origin).offset(0, -radius, 0));
	}

	public static GridCell pixelToTile(PixelPos p) {
		// Integer division truncates toward zero and z is always 0, so (130, 70) gives (2,1,0).
		// The z lift of tileToPixel is not undone: tile (2,1,1) maps to pixel (128,128) and back
		// to (2,2,0).
		return new GridCell((int) (p.x / 64f), (int) (p.y / 64f), 0);
	}

	protected static com.badlogic.gdx.utils.Array<GridCell> ringTiles(GridCell origin, int radius) {
		// Eight cells: the four cardinal ones first, then the four diagonals. With radius 0 all
		// eight equal origin.
		com.badlogic.gdx.utils.Array<GridCell> results = new com.badlogic.gdx.utils.Array<GridCell>(cardinalTiles(origin, radius));
		GridCell[] diag = {new GridCell(origin).offset(radius, radius, 0), new GridCell(origin).offset(-radius, -radius, 0), new GridCell(origin).offset(-radius, radius, 0), new GridCell(origin).offset(radius, -radius, 0)};
		results.addAll(diag);
		return results;
	}

	public static IActor findActorAt(GridCell t) {
		// Searches only current.buildings, so actors of other layers are not found here.
		return current.findActorAt(t, current.buildings);
	}

	// tiles are 64 pixels wide; the z level lifts the position along y
	public static PixelPos tileToPixel(GridCell t) {
		return new PixelPos(t.x * 64, (t.y + t.z) * 64);
	}

	public static boolean hasPlacedAt(GridCell t) {
		return (current.findActorAt(t, current.dragListeners) != null);
	}

	public static boolean hasReservedAt(GridCell t) {
		return (current.findActorAt(t, current.pending) != null);
	}

	protected static boolean isOwnColor(IActor u) {
		String color;
		color = (String) u.iParam.Get("color");
		// your_color must be set in the DataStore; an actor without a color compares false.
		return DataStore.instance.Get("your_color").equals(color);
	}

	public static void startLevel(String name) {
		current.loadState(name);
		// The tile group is told it is ready only after the saved state has loaded.
		current.objectsGroup.iComponents.Find(ITileGroup.class).Ready();
	}

	protected static boolean sameColor(IActor a, IActor b) {
		return ((String) a.iParam.Get("color")).equals((String) b.iParam.Get("color"));
	}

	public static void playSoundIfAllowed(String key) {
		if (selecting || muted) return;
		// Stores the serialized game state under key in AppUtils, unless a selection is in
		// progress or muted is set.
		AppUtils.instance.putString(key, current.saveState());
	}

	public static void startGame(IGroup gg) {
		clearSelection();
		(current = new GameState(gg)).initEntities();
	}

	protected static void copyKeysToData(com.badlogic.gdx.utils.Array<String> keys, JsonValue target, IActor source) {
		for (String s : keys) copyValueToData(s, target, source);
	}

	protected static void copyValueToData(String k, JsonValue c, IActor a) {
		Object o;
		o = a.iParam.Get(k);
		if (o == null) return;
		// Only String, Integer and Float values are written; any other type is skipped. An int
		// goes in as a long JsonValue and a float as a double.
		if (o instanceof String) {
			c.addChild(k, new JsonValue((String) o));
		}
		if (o instanceof Integer) {
			c.addChild(k, new JsonValue((int) o));
		}
		if (o instanceof Float) {
			c.addChild(k, new JsonValue((float) o));
		}
	}

	protected static void restoreKeys(com.badlogic.gdx.utils.Array<String> keys, JsonValue source, IActor target) {
		for (String s : keys) restoreValue(s, source, target);
	}

	protected static void restoreValue(String k, JsonValue c, IActor a) {
		JsonValue v;
		// A missing key leaves the actor's value untouched. Doubles come back as float and longs
		// as int, which reverses copyValueToData.
		if (c.has(k)) {
			v = c.get(k);
			if (v.isString()) {
				a.iParam.XPut(k, v.asString());
			}
			if (v.isDouble()) {
				a.iParam.XPut(k, v.asFloat());
			}
			if (v.isLong()) {
				a.iParam.XPut(k, v.asInt());
			}
		}
	}

	public static <T extends GridLayer> T findLayer(String s) {
		// The cast to T is unchecked, so a wrong type fails with ClassCastException where the
		// result is used.
		return current.getEntity(s);
	}

	public static boolean isTowerActor(IActor a) {
		GridLayer ll;
		ll = findLayer(a.name);
		// Also false when no layer has the actor's name.
		return (ll instanceof StructureUnit);
	}

	public static boolean isOccupied(GridCell t) {
		return (findActorAt(t) != null);
	}

	private static int compareActorsByDistance(GridCell origin, IActor a, IActor b) {
		GridCell ga;
		GridCell gb;
		ga = (GridCell) a.iParam.Get("grid");
		gb = (GridCell) b.iParam.Get("grid");
		// Sorting with this puts the nearest actors first.
		return Float.compare(ga.distanceTo(origin), gb.distanceTo(origin));
	}

	/**
	 * Buildable only when the scheduler has the tile, the "flat" layer has an actor at the same
	 * x,y with z 0 that is not building, no building occupies t, and this layer has nothing at t.
	 */
	public boolean canBuildAt(GridCell t) {
		IActor h;
		if (!current.scheduler.hasTile(t)) return false;
		h = GridLayer.findLayer("flat").getActorAtTile(new GridCell(t.x, t.y, 0));
		if (h != null) {
			if (isBuilding(h)) return false;
		} else return false;
		if (isOccupied(t)) return false;
		return !hasTile(t);
	}

	private static int compareTilesByDistance(GridCell origin, GridCell a, GridCell b) {
		return Float.compare(a.distanceTo(origin), b.distanceTo(origin));
	}

	public GridLayer() {}

	public GridLayer(String s) {
		// mapName is both the template id the pool clones and the "name" written by toData.
		mapName = s;
	}

	public int indexOfActor(IActor a) {
		return actors.indexOf(a, true);
	}

	public void placeActor(IActor u, GridCell t) {
		placeInScene(u, t);
		startBuilding(t);
		// Unlike placeFinished, the actor starts in the building state.
		addListeners.onLevelUp(u);
	}

	protected void onTileMove(IActor a, IActor target) {}

	protected void clearAll() {
		// Pool.clear drops its free actors, and onEnter removes every callback from all four
		// registries.
		tileMap.clear();
		actors.clear();
		templateActors.clear();
		actorPool.clear();
		placeable.onEnter();
		removeListeners.onEnter();
		addListeners.onEnter();
		updateListeners.onEnter();
	}

	public IActor getActorByIndex(int i) {
		// Out-of-range indices, including negative ones, give null.
		return (i < actors.size && i >= 0) ? actors.get(i) : null;
	}

	public void onReady() {}

	public boolean hasTile(GridCell t) {
		return (getActorAtTile(t) != null);
	}

	public GridCell normalizeTile(GridCell t) {
		return t;
	}

	public IActor getActorAtTile(GridCell t) {
		// The lookup matches keys through GridCell's equals and hashCode.
		return tileMap.get(t);
	}

	public boolean hasTileAt(int x, int y, int z) {
		return hasTile(new GridCell(x, y, z));
	}

	protected void attachListeners(IActor a) {
		// Clearing first keeps a pooled actor from piling up click listeners each time it is
		// placed.
		a.GetActor().clearListeners();
		a.GetActor().addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {

			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// In scene2d a listener receives touchUp only if its touchDown returned true.
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				// right button removes, left button selects unless the camera was dragged
				if (button == 1) {
					removeAndFree(a);
				}
				// cameraChange counts as false when it has never been set.
				if (button == 0 && !(boolean) DataStore.instance.getWithDefault("cameraChange", false)) {
					selectActor(a);
				}
			}
		});
		a.iParam.SetRun("select", () -> {
			handleSelect(a);
		});
	}

	protected void loadActors(JsonValue context) {
		for (JsonValue e : context) loadActor(e);
	}

	public JsonValue toData() {
		JsonValue c = new JsonValue(JsonValue.ValueType.object);
		// Gives {"name": mapName, "map": [actor objects]}, the same keys load reads.
		c.addChild("name", new JsonValue(mapName));
		c.addChild("map", saveActors());
		return c;
	}

	protected IActor loadActor(JsonValue c) {
		// applyData runs before placeInScene, and placeInScene resets build_state to "done". The
		// saved state is therefore read from the JSON afterwards: "building" restarts
		// construction, "destroy" plays the destroy action, and a missing value means "done".
		GridCell t = parseTile(c.getString("grid"));
		IActor a = obtainActor();
		applyData(a, c);
		placeInScene(a, t);
		String s = c.getString("build_state", "done");
		if (s.equals("building")) startBuilding(t);
		if (s.equals("destroy")) a.RunAction("destroy");
		return a;
	}

	protected void applyData(IActor a, JsonValue c) {}

	protected JsonValue saveActors() {
		JsonValue container = new JsonValue(JsonValue.ValueType.array);
		for (IActor a : actors) container.addChild(actorToData(a));
		return container;
	}

	public GridCell resolveTile(GridCell override, IActor a) {
		// The actor's own grid wins; override is used only when there is no actor or it has no
		// grid.
		GridCell t = (a == null) ? null : (GridCell) a.iParam.Get("grid");
		return (t != null) ? t : override;
	}

	public IActor obtainActor() {
		return createActor(mapName);
	}

	protected IActor createActor(String templateId) {
		// templateId is not read; every actor comes from this layer's pool.
		return actorPool.obtain();
	}

	protected JsonValue actorToData(IActor a) {
		JsonValue c = new JsonValue(JsonValue.ValueType.object);
		GridCell t = (GridCell) a.iParam.Get("grid");
		// The grid is written as "x,y,z" and build_state only if set; subclasses add fields in
		// writeExtraData.
		c.addChild("grid", new JsonValue(tileKey(t)));
		copyValueToData("build_state", c, a);
		writeExtraData(a, c);
		return c;
	}

	protected void removeAndFree(IActor a) {
		// Unregistering comes first, while the actor still has its grid and price_slot; resetData
		// in releaseActor runs after.
		removeActor(a);
		releaseActor(a);
	}

	protected void writeExtraData(IActor a, JsonValue c) {}

	protected void removeActor(IActor a) {
		// Removal is by identity, and the tile is found through the actor's stored grid.
		actors.removeValue(a, true);
		removeTile((GridCell) a.iParam.Get("grid"));
		adjustSlots(a, -1);
		removeListeners.onLevelUp(a);
	}

	protected void registerActor(GridCell t, IActor u) {
		tileMap.put(t, u);
		actors.add(u);
	}

	protected void addActorToTile(GridCell t, IActor u) {
		// Every added actor starts as "done"; callers such as placeActor and loadActor change the
		// state after this.
		u.iParam.XPut("build_state", "done");
		u.iParam.XPut("grid", t);
		registerActor(t, u);
		// The "remove" callback only returns the actor to the pool, and "onDestroy" only
		// unregisters it.
		u.iParam.SetRun("remove", () -> {
			handleRemove(u);
		});
		u.iParam.SetRun("onDestroy", () -> {
			handleDestroy(u);
		});
		adjustSlots(u, 1);
		u.iParam.Run("onAdd");
	}

	public void load(JsonValue context) {
		// A null context leaves the layer as it is. Otherwise the saved name replaces mapName
		// before any actor is obtained, so new pool objects clone that template.
		if (context == null) return;
		mapName = context.getString("name");
		loadActors(context.get("map"));
	}

	public void onCreated() {}

	protected void releaseActor(IActor a) {
		a.GetActor().remove();
		a.RunAction("resetData");
		actorPool.free(a);
	}

	protected void removeTile(GridCell t) {
		tileMap.remove(t);
	}

	protected void placeInScene(IActor u, GridCell t) {
		current.objectsGroup.GetGroup().addActor(u.GetActor());
		// Same position formula as tileToPixel, with z added to y.
		u.GetActor().setPosition(t.x * 64, (t.y + t.z) * 64);
		addActorToTile(t, u);
		attachListeners(u);
		initColor(u);
		// placeable notifies only after the actor is registered, colored and has its listeners.
		placeable.onLevelUp(u);
	}

	protected void selectActor(IActor a) {
		IActor u;
		u = (IActor) DataStore.instance.Get("selected");
		// Clicking the selected actor again does nothing. If the selected actor carries a
		// tileMove, its own layer handles a move toward the clicked one; otherwise the clicked
		// actor's popup opens.
		if (u == a) return;
		if (u != null && (TileMover) u.iParam.Get("tileMove") != null) {
			findLayer(u.name).onTileMove(u, a);
		} else showInfoPopup(a);
	}

	protected void startBuilding(GridCell t) {
		IActor a;
		// An actor must already be registered at t, or RunAction is called on null.
		a = getActorAtTile(t);
		a.RunAction("build_start");
		a.iParam.SetRun("build_end", () -> {
			handleBuildEnd(a);
		});
	}

	protected static String tileKey(GridCell t) {
		// (3,4,1) gives "3,4,1", which parseTile reads back.
		return t.x + "," + t.y + "," + t.z;
	}

	// sign is 1 when an actor is added and -1 when it is removed
	protected void adjustSlots(IActor a, int sign) {
		IActor yt;
		int cap, cost;
		yt = current.yourColor;
		// yourColor must hold an int slot_total; a missing price_slot counts as 0. For a total of
		// 10 and price 2, adding gives 12 and removing gives 10 again.
		cap = (int) yt.iParam.Get("slot_total");
		cost = (int) a.iParam.Get("price_slot", 0);
		yt.iParam.XPut_RunEvent("slot_total", cap + cost * sign);
	}

	protected void initColor(IActor a) {
		// The base layer leaves its actors colorless; subclasses can override this.
		a.iParam.XPut("color", "none");
	}

	public void placeFinished(IActor a, GridCell t) {
		// The build state stays "done" because startBuilding is not called.
		placeInScene(a, t);
		addListeners.onLevelUp(a);
	}

	private void handleSelect(IActor a) {
		selectActor(a);
	}

	protected com.badlogic.gdx.utils.Array<IActor> getDoneActors() {
		com.badlogic.gdx.utils.Array<IActor> list = new com.badlogic.gdx.utils.Array<IActor>();
		// Every actor must have a build_state, because isDone compares it.
		for (IActor a : actors) if (isDone(a)) list.add(a);
		return list;
	}

	private void handleRemove(IActor a) {
		releaseActor(a);
	}

	private void handleDestroy(IActor a) {
		removeActor(a);
	}

	private void handleBuildEnd(IActor a) {
		onBuildEnd(a);
	}

	protected void onBuildEnd(IActor a) {}

	private static void deselectActor(IActor a) {
		a.RunAction("unselect");
		DataStore.instance.XPut("selected", null);
	}

	protected static boolean isDestroying(IActor a) {
		return hasBuildState(a, "destroy");
	}

	/**
	 * One actor per cell; putting a second actor at the same cell replaces the first in the map
	 * but not in actors.
	 */
	protected final ObjectMap<GridCell, IActor> tileMap = new ObjectMap<GridCell, IActor>();

	private static void destroyActor(IActor a) {
		// The popup is closed before the destroy action runs.
		PopupWindow.close();
		a.RunAction("destroy");
	}

	protected String mapName;

	/**
	 * Keeps a reference to the layer's actors list, not a copy, so replays see its current
	 * contents.
	 */
	public static class GroupNotifier extends CallbackRegistry {

		public GroupNotifier(com.badlogic.gdx.utils.Array<IActor> list) {
			this.actors = list;
		}

		// a newly registered callback also runs for every actor already present
		@Override
		public void register(Object k, AppUtils.Consumer<IActor> f) {
			// A callback is stored before it is replayed. Registering again under the same key
			// replaces the old callback and replays the new one.
			super.register(k, f);
			for (IActor u : actors) f.accept(u);
		}
		protected com.badlogic.gdx.utils.Array<IActor> actors;

	}

	/**
	 * Holds callbacks by key in an OrderedMap, so onLevelUp calls them in the order their keys
	 * were first registered.
	 */
	public static class CallbackRegistry {

		public void unregister(Object k) {
			callbacks.remove(k);
		}

		public void register(Object k, AppUtils.Consumer<IActor> f) {
			callbacks.put(k, f);
		}

		public void onEnter() {
			// Drops all callbacks; GroupNotifier's replay runs only in register, so nothing is
			// replayed here.
			callbacks.clear();
		}

		public void onLevelUp(IActor u) {
			for (AppUtils.Consumer<IActor> f : callbacks.values()) f.accept(u);
		}
		protected ObjectMap<Object, AppUtils.Consumer<IActor>> callbacks = new OrderedMap<Object, AppUtils.Consumer<IActor>>();

	}

	/**
	 * placeable and updateListeners replay over existing actors when registered; removeListeners
	 * and addListeners do not.
	 */
	protected CallbackRegistry placeable = new GroupNotifier(actors);

	protected CallbackRegistry removeListeners = new CallbackRegistry();

	protected CallbackRegistry addListeners = new CallbackRegistry();

	protected CallbackRegistry updateListeners = new GroupNotifier(actors);

	/**
	 * Every actor the pool has created, in creation order; its size before each add becomes that
	 * actor's tileID, so IDs run 0, 1, 2 until clearAll.
	 */
	protected com.badlogic.gdx.utils.Array<IActor> templateActors = new com.badlogic.gdx.utils.Array<IActor>();

	protected Pool<IActor> actorPool = new Pool<IActor>() {

		@Override
		protected IActor newObject() {
			// Clones the template named mapName from gameRoot, so mapName must be set before the
			// first obtain.
			IActor a = (IActor) current.gameRoot.FindIActor(mapName).Clone();
			a.SetIParent(current.rootGroup);
			a.Refresh();
			// The clone is detached so it appears only when placeInScene adds it to objectsGroup.
			a.GetActor().remove();
			a.iParam.XPut("tileID", templateActors.size);
			templateActors.add(a);
			return a;
		}
	};
}
