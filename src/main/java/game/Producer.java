/*
 * Base for buildings that make items and cover a tileW by tileH footprint. Both sizes are read
 * from the template actor named by utick and default to 1. Every footprint cell maps to the same
 * actor, and the cell list is stored as "total_grids" so removing any one cell unmaps them all.
 * Children in the "maker" and "upgrade" groups get their actions bound on placement. Their
 * make_count and make_t are saved and loaded in the unit's data under each child's name.
 */
package game;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IActor.IGroup;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;

import app.assets.AppUtils;
import app.assets.ReflectionCopier;

import i2.GridCell;

import app.game.PopupWindow;

public abstract class Producer extends LeveledUnit {
	protected int tileW, tileH;

	public Producer(String utick) {
		super(utick);
		GridLayer.current.buildings.add(this);
		IActor up = GridLayer.current.gameRoot.FindIActor(utick);
		tileW = (int) up.iParam.Get("tileW", 1);
		tileH = (int) up.iParam.Get("tileH", 1);
	}
	protected static void applyState(JsonValue data, IActor actor) {
		// Null data leaves the actor unchanged. make_count is optional, but make_t is read
		// unconditionally, and JsonValue.getFloat throws when it is absent.
		if (data == null)
			return;
		if (data.has("make_count"))
			actor.iParam.XPut("make_count", data.getInt("make_count"));
		actor.iParam.XPut("make_t", data.getFloat("make_t"));
	}

	/**
	 * type and level come from the button, and the item is taken from the layer named by type. It
	 * gets the maker's colour and is placed on a copy of the maker's cell, then "buy_done" runs on
	 * the button.
	 */
	protected static void makeItem(IActor makerActor, IActor makerBtn) {
		String type = (String) makerBtn.iParam.Get("type");
		int lv = (int) makerBtn.iParam.Get("level");
		GridCell grid = (GridCell) makerActor.iParam.Get("grid");
		GridCell orientGrid = new GridCell(grid);
		IActor actor = GridLayer.findLayer(type).obtainActor();
		actor.iParam.XPut("color", makerActor.iParam.Get("color"));
		actor.iParam.XPut("level", lv);
		GridLayer.findLayer(type).placeFinished(actor, orientGrid);
		makerBtn.iParam.Run("buy_done");
	}

	protected static JsonValue saveState(IActor actor) {
		JsonValue actorData = new JsonValue(JsonValue.ValueType.object);
		Object makeCount = actor.iParam.Get("make_count");
		if (makeCount != null)
			actorData.addChild("make_count", toValue(makeCount));
		actorData.addChild("make_t", toValue(actor.iParam.Get("make_t")));
		return actorData;
	}

	protected static JsonValue toValue(Object obj) {
		ReflectionCopier.ValueType type = ReflectionCopier.valueTypeOf(obj);
		switch (type) {
		case String:
			return new JsonValue((String) obj);
		case Integer:
			return new JsonValue((int) obj);
		case Float:
			return new JsonValue((float) obj);
		// Any value not typed as a string, integer or float is cast to Boolean, so a value of
		// another type throws ClassCastException.
		default:
			return new JsonValue((boolean) obj);
		}
	}

	protected static void bindMakeAction(IActor makerActor, IActor makerBtn) {
		makerBtn.iParam.SetRun("make", 
				()-> runMake(makerActor, makerBtn));
	}

	public static void bindMakeNewAction(IActor unit, IActor ucard) {
		String imenu = (String) unit.iParam.Get("info_popup");
		ucard.iParam.SetRun("make_new", 
				()-> runUpgrade(unit, ucard, imenu));
	}

	private static void applyMakerData(JsonValue data, IActor actor) {
		JsonValue vdata = data.get(actor.name);
		applyState(vdata, actor);
	}

	private static void applyUpgradeData(JsonValue data, IActor actor) {
		JsonValue vdata = data.get(actor.name);
		applyState(vdata, actor);
	}

	private static void saveMakerData(JsonValue data, IActor actor) {
		data.addChild(actor.name, saveState(actor));
	}

	private static void saveUpgradeData(JsonValue data, IActor actor) {
		data.addChild(actor.name, saveState(actor));
	}

	private static void bindMaker(IActor unit, IActor actor) {
		bindMakeAction(unit, actor);
	}

	private static void bindUpgrade(IActor unit, IActor actor) {
		bindMakeNewAction(unit, actor);
	}

	private static void runMake(IActor makerActor, IActor makerBtn){
		makeItem(makerActor, makerBtn);
	}
	/**
	 * Runs "upgrade" first, then resets make_t to 0 with its event, then shows the popup named by
	 * "info_popup". "greeting" runs only for the player's own colour.
	 */
	private static void runUpgrade(IActor unit, IActor ucard, String imenu){
		unit.Run("upgrade");
		ucard.iParam.XPut_RunEvent("make_t", 0f);
		PopupWindow.showIfNamed(imenu);
		if (GridLayer.isOwnColor(unit)) {
			unit.Run("greeting");
		}
	}

	@Override
	public boolean canBuildAt(GridCell grid) {
		// Every footprint cell must pass the base check. With tileW 2 and tileH 1, anchor (4,4,0)
		// checks (4,4,0) and (5,4,0).
		Array<GridCell> footprint = getFootprint(grid);
		for (GridCell g : footprint) {
			if (!super.canBuildAt(g))
				return false;
		}
		return true;
	}

	@Override
	protected IActor loadActor(JsonValue data) {
		IActor actor = super.loadActor(data);
		// Child data is keyed by child name, so children sharing a name read the same entry.
		forEachChild("maker", actor, (IActor a)->{applyMakerData(data, a);});
		forEachChild("upgrade", actor, (IActor a)->{applyUpgradeData(data, a);});
		return actor;
	}
	@Override
	protected void applyData(IActor actor, JsonValue data){
		super.applyData(actor, data);
		GridLayer.restoreValue("build_time", data, actor);
	}

	protected void forEachChild(String key, IActor actor, AppUtils.Consumer<IActor> callback){
		IGroup group = (IGroup) actor.IGroup().GetIActor(key);
		// A missing group means no callbacks.
		if (group==null)
			return;
		for (IActor child : group.iMap.list) {
			callback.accept(child);
		}
	}
	@Override
	protected JsonValue actorToData(IActor actor) {
		JsonValue unitData = super.actorToData(actor);
		forEachChild("maker", actor, (IActor a)->{saveMakerData(unitData, a);});
		forEachChild("upgrade", actor, (IActor a)->{saveUpgradeData(unitData, a);});
		return unitData;
	}

	protected Array<GridCell> getFootprint(GridCell anchor) {
		Array<GridCell> cells = new Array<>();
		for (int dx = 0; dx < tileW; ++dx) {
			for (int dy = 0; dy < tileH; ++dy) {
				cells.add(new GridCell(anchor).offset(dx, dy, 0));
			}
		}
		return cells;
	}
	@Override
	protected void writeExtraData(IActor actor, JsonValue unitData){
		super.writeExtraData(actor, unitData);
		GridLayer.copyValueToData("build_time", unitData, actor);
	}
	@Override
	protected void registerActor(GridCell grid, IActor cellActor){
		Array<GridCell> footprint = getFootprint(grid);
		// Each footprint cell maps to the one actor, but actors receives only one entry.
		cellActor.iParam.XPut("total_grids", footprint);
		for(GridCell g : footprint){
			tileMap.put(g, cellActor);
		}
		actors.add(cellActor);
	}
	@Override
	protected void addActorToTile(GridCell grid, IActor actor) {
		super.addActorToTile(grid, actor);
		forEachChild("maker", actor, (IActor a)->{bindMaker(actor, a);});
		forEachChild("upgrade", actor, (IActor a)->{bindUpgrade(actor, a);});
	}

	@Override
	public void onCreated() {
		// Each building resyncs its making progress through "make_sync".
		for (IActor actor : actors) {
			actor.RunAction("make_sync");
		}
	}

	@Override
	protected void removeTile(GridCell tile) {
		// Any footprint cell finds the owner, whose "total_grids" lists every cell to unmap.
		Array<GridCell> grids = (Array<GridCell>) 
				getActorAtTile(tile).iParam.Get("total_grids");
		for(GridCell g : grids)
			tileMap.remove(g);
	}
}
