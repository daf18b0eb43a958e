package game;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import testing.GlStandIn;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Vector2;

import JalneTor.AssetData.AssetData;
import JalneTor.IObject.IActor.IActor;
import app.assets.*;
import i2.GridCell;

/**
 * The one board of the game tests: a headless app with a GL stand-in, the program's stores and
 * managers, and a package "game" of prefabs written here. The board is a row of five flat cells
 * (0..4, 0, 0) in the map of the "ToolGame" popup, where the game starts as GameApp starts it.
 */
public class GameFixture {
	/**
	 * Class names for the prefab JSON below.
	 */
	static final String G = "JalneTor.IObject.IActor.IGroup", A = "JalneTor.IObject.IActor.IActor", T = "JalneTor.IObject.IActor.ITable";
	static final String PUT = "JalneTor.IObject.IAction.IPutAction", MUL = "JalneTor.IObject.IAction.IMulAction";
	/**
	 * Made once per JVM and shared by every test class that boots.
	 */
	static Path root;
	static HeadlessApplication gdxApp;

	/** The program's start, done again for each test class since other classes share the statics. */
	static void boot() throws Exception {
		// Files and the headless app are made only on the first boot; everything after this is
		// redone on each call.
		if (root == null) {
			root = Files.createTempDirectory("game");
			HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
			// Headless preferences are kept under the user's home, so the temp path is given
			// relative to it to keep them inside root.
			config.preferencesDirectory = Paths.get(System.getProperty("user.home")).relativize(root.resolve("prefs")).toString();
			gdxApp = new HeadlessApplication(new ApplicationAdapter() {}, config);
			write();
		}
		// Another test class may have set other values, so the app and a GL that ignores every
		// call are set again.
		Gdx.app = gdxApp;
		Gdx.gl = Gdx.gl20 = GlStandIn.create(call -> {});
		new AppUtils();
		new ReflectionCopier();
		JsonSerializer.init();
		DataStore.instance = new DataStore();
		PopupPanel.initRegistry();
		// Reads the files that write() put under data/game/object.
		new GameAssets().setAssetData(new AssetData(root.resolve("data").toString()));
		GameAssets.instance.load("game");
		// A Batch whose every call does nothing and returns null.
		StageManager stages = new StageManager(640, 480, (Batch) Proxy.newProxyInstance(Batch.class.getClassLoader(), new Class[] {Batch.class}, (p, m, a) -> null));
		stages.addStage("stage_game", stages.createDefaultStage(), true);
		// Blue is the player's color and matches the colors in ToolGame and in level().
		DataStore.instance.XPut("your_color", "blue");
		DataStore.setEventListener(event -> {});
		// No game yet, so start() won't release one left by another test class.
		GridLayer.current = null;
	}

	static void file(String name, String text) {
		// Overwrites the file rather than appending to it.
		new FileHandle(root.resolve("data/game/object/" + name + ".json").toFile()).writeString(text, false);
	}

	/**
	 * Each of more must start with a comma, as list() makes it.
	 */
	static String ob(String cls, String name, String params, String... more) {
		return "{class:" + cls + ",name:" + name + ",iParam:{dataMap:{" + params + "}}" + String.join("", more) + "}";
	}

	/**
	 * The leading comma lets the result follow other fields.
	 */
	static String list(String field, String... items) {
		return "," + field + ":{list:[" + String.join(",", items) + "]}";
	}

	/**
	 * The name is quoted, as the empty names in unit() need.
	 */
	static String put(String name, String param, String value) {
		return "{class:" + PUT + ",name:\"" + name + "\",param:" + param + ",setType:Put,stValue:\"" + value + "\"}";
	}

	static String say(String name, String param, String value) {
		return "{class:" + PUT + ",name:\"" + name + "\",param:" + param + ",type:String,setType:Put,stValue:\"" + value + "\"}";
	}

	/**
	 * actor is written as is, so an empty one must be passed already quoted.
	 */
	static String call(String kind, String actor, String more) {
		return "{class:JalneTor.IObject.IAction.ICallAction,kind:" + kind + ",paramActor:" + actor + "," + more + "}";
	}

	/** A resource, unit or building: "hit" takes damage, "dead" destroys it at hp 0 and "build_count" counts its build down. */
	static String unit(String name, String params, String kids, String... acts) {
		// hit takes damage off hp, then dead checks hp <= 0 at once: hp 1.0 less damage 1.0 is 0,
		// so dead_true runs.
		String hit = "{class:" + MUL + ",name:hit,iMap:{list:[" + put("", "hp", "hp-damage")
				+ ",{class:JalneTor.IObject.IAction.ICondition,name:dead,param:hp,type:LessOrEqual,stValue:\"0\",runType:Immediate}]}}";
		// Shared by dead_true and destroy: build_state and ani both become destroy, and play()
		// then sends onDestroy and remove.
		String dead = ",iMap:{list:[" + say("", "build_state", "destroy") + "," + say("", "ani", "destroy") + "]}}";
		// build_count takes 1.0 off build_time per call.
		String all = hit + ",{class:" + MUL + ",name:dead_true" + dead + ",{class:" + MUL + ",name:destroy" + dead + "," + say("build_start", "build_state", "building")
				+ "," + say("run_chop", "ani", "chop") + "," + say("run_build", "ani", "build") + "," + put("build_count", "build_time", "build_time-1.0")
				+ "," + say("build_end", "build_state", "done") + "," + say("run_attack", "ani", "attack") + "," + say("stop", "ani", "stop");
		// Defaults come first, so a key given again in params wins, as the archer's atk_radius 2
		// must for its two-cell shot. kids must be empty or start with a comma, since main always
		// comes first.
		return ob(G, name, "hp:\"1.0\",hpMax:\"2.0\",atk:\"1.0\",atk_radius:\"1\",info_popup:Info_unit," + params,
				list("iActions", acts.length == 0 ? all : all + "," + String.join(",", acts)),
				list("iMap", ob(A, "main", "") + kids));
	}

	/** A ground tile: each state it can take sets its texture, as its animation would. */
	static String ground(String name) {
		String[] states = {"s0", "s1101", "s0101", "s0111", "s1111"};
		for (int i = 0; i < states.length; i++) states[i] = put(states[i], "id", "0");
		return ob("JalneTor.IObject.IActor.IImage", name, "",
				list("iComponents", "{class:Extend.IComponent.ISplitTexture,tileWidth:1,tileHeight:1}"), list("iActions", states));
	}

	static void write() {
		// Each color starts empty; a level sets blue's own values.
		String color = "wood:\"0\",meat:\"0\",gold:\"0\",slot:\"0\",slot_total:\"0\"";
		String[] colors = {"blue", "red", "yellow", "purple", "none"};
		for (int i = 0; i < colors.length; i++) colors[i] = ob(A, colors[i], color);
		// The board's map as GameApp uses it: objects, flat, tiles, colors, mark, and boats
		// starting at level 0.
		file("ToolGame", ob(G, "ToolGame", "", list("iMap", ob(G, "map", "",
				list("iMap", ob(G, "objects", "", list("iComponents", "{class:VelleBex.Data.ITileGroup}")), ob(G, "flat", ""),
						ob(G, "tiles", ""), ob(G, "colors", "", list("iMap", colors)), ob(A, "mark", ""),
						ob(G, "boats", "level:\"0\",time_count:\"5.0\"", list("iMap", ob(G, "fly", ""))))))));
		// make adds one to make_count and cancel zeroes it; the pawn's price_meat 2 is what a make
		// costs.
		String maker = ob(G, "maker", "", list("iMap", ob(A, "pawn_maker", "type:pawn,level:\"1\",make_t:\"0.0\",make_count:\"0\"",
				list("iActions", put("make", "make_count", "make_count+1"), put("cancel", "make_count", "0")))));
		// res_count counts one wood. collect_resource puts count_wood on the color as add, then
		// sets wood to wood+add: 10 + 2 = 12 for a full load of capacity_wood 2.
		String pawnActs = put("res_count", "count_wood", "count_wood+1") + ",{class:" + MUL + ",name:collect_resource,iMap:{list:["
				+ "{class:" + PUT + ",paramActor:obColor,param:add,type:Value,setType:Put0,stValue:count_wood},"
				+ "{class:" + PUT + ",paramActor:obColor,valueActor:obColor,param:wood,setType:Set0,stValue:\"wood+add\"}]}}";
		// An arrow's shoot queues its flight: a condition that is not immediate runs its branch with the
		// arrow's act, the move to its target and then the hook shoot_end.
		String arrow = ob(G, "arrow", "atk:\"1.0\"", list("iComponents", "{class:Extend.Aseprite.IAseprite,name:draw}"), list("iActions",
				"{class:JalneTor.IObject.IAction.ICondition,name:shoot,param:shoot_time,type:GreaterOrEqual,stValue:\"0\",runType:Sequence}",
				"{class:" + MUL + ",name:shoot_true" + list("iMap", "{class:JalneTor.IObject.IAction.IMoveAction,paramActor:target,stValue:shoot_time}",
						call("Actor", "\"\"", "stValue:shoot_end")) + "}"));
		file("obGame", ob(G, "obGame", "", list("iMap", ob(A, "tile", ""), ob(A, "foam", ""), ob(A, "stair", ""), ground("flat"), ground("grass"),
				unit("house", "price_wood:\"3\"", "," + ob(G, "collect", "", list("iMap", ob(T, "table", "")))), unit("castle", "info_popup:Info_castle", "," + maker),
				unit("tower", "price_gold:\"2\",scale_price:\"1.0\"", "," + ob(G, "archers", "")), unit("res_goldMine", "tileW:\"2\"", ""),
				unit("res_tree", "res_name:wood,chop_count:\"2.0\",state:res", "", put("count_chop", "chop_count", "chop_count-1")),
				unit("pawn", "count_wood:\"0.0\",capacity_wood:\"2.0\",price_meat:\"2\",price_slot:\"1\"", "", pawnActs),
				unit("warrior", "", ""), unit("gob_torch", "color:red", ""), unit("archer", "atk_radius:\"2\",shoot_scale:\"2.0\",state:none", "," + arrow))));
		file("ref_obDrag", ob(G, "ref_obDrag", ""));
		// Shown, the popup binds its button to the selected object's maker and its cost, as the game's data does.
		String bind = "{class:" + PUT + ",paramActor:bt_make,param:maker,type:IActor,valueActor:object,stValue:pawn_maker},"
				+ call("Static", "bt_make", "className:app.game.ObjectCostHelper,stValue:updateUpgradeButton") + ","
				+ call("Static", "cost", "className:app.game.ObjectCostHelper,stValue:initCostMakerFromParent");
		file("Info_unit", ob(G, "Info_unit", ""));
		file("Info_castle", ob(G, "Info_castle", "", list("iActions", "{class:" + MUL + ",name:preShow" + list("iMap", bind) + "}"),
				list("iMap", ob(G, "bt_make", "", list("iMap", ob(G, "cost", "", list("iMap", ob(T, "table", "", list("iMap", ob(A, "meat", ""))))))))));
		String size = ",iSize:{width:\"64\",height:\"64\"}";
		// A key selected in the bag is bound to open its box.
		file("ref_typeItem", ob(G, "ref_typeItem", "", list("iMap", ob(G, "building", "", list("iMap", ob(A, "noti", "")), size),
				ob(G, "key", "", list("iActions", call("Global", "\"\"", "name:select,stValue:use_key")), list("iMap", ob(A, "noti", "")), size))));
		file("Inventory", ob(G, "Inventory", "", list("iMap", ob(T, "table", ""), ob(G, "info", "", list("iMap", ob(A, "item_building", ""), ob(A, "item_key", ""))))));
		// The chest puts its rewards and links them to the bag; opened, it shows them on ChestReward.
		String gold = ob(A, "gold_res", "key:gold_res,amount:\"3\",type:gold,itemType:building");
		file("ChestBox", ob(G, "ChestBox", "", list("iActions", "{class:" + MUL + ",name:preShow" + list("iMap",
				"{class:" + PUT + ",param:rewards,type:IActors,setType:Put0,stValue:rewards}", call("Global", "gold_res", "stValue:newItem")) + "}",
				"{class:" + MUL + ",name:open" + list("iMap", "{class:" + PUT + ",paramScreen:ChestReward,param:fromScreen,type:String,setType:Put0,stValue:ChestBox}",
						call("Actor", "\"\"", "paramScreen:ChestReward,stValue:show")) + "}"), list("iMap", ob(G, "rewards", "", list("iMap", gold)))));
		// The lucky box puts the items it spins over and its reward, then hands itself to the game.
		file("LuckyBox", ob(G, "LuckyBox", "", list("iActions", "{class:" + MUL + ",name:preShow" + list("iMap",
				"{class:" + PUT + ",param:itemList,type:IActors,setType:Put0,stValue:items}", "{class:" + PUT + ",param:rewards,type:IActors,setType:Put0,stValue:rewards}",
				call("Global", "\"\"", "stValue:newLuckyBox")) + "}"), list("iMap", ob(A, "cover", ""),
				ob(G, "items", "", list("iMap", ob(A, "wood", ""), ob(A, "meat", ""), ob(A, "gold", ""))), ob(G, "rewards", "", list("iMap", ob(A, "meat", ""))))));
		file("ItemCollection", ob(G, "ItemCollection", "", list("iMap", ob(T, "table", ""))));
		file("ChestReward", ob(G, "ChestReward", "", list("iMap", ob(T, "table", ""))));
		file("GameUI", ob(G, "GameUI", "", list("iMap", ob(A, "btPause", ""), ob(A, "btShop", ""), ob(A, "btNext", ""), ob(A, "btBag", ""))));
		// Shown, the tutorial hands each of its steps to the game.
		file("TutGame", ob(G, "TutGame", "", list("iActions", "{class:" + MUL + ",name:preShow" + list("iMap", call("Global", "tut0", "stValue:newTut"),
				call("Global", "tut1", "stValue:newTut")) + "}"), list("iMap", ob(A, "tut0", "select_type:gob_torch,select_grid:\"3,0,0\""), ob(A, "tut1", "", list("iActions", put("show_tut1", "shown", "1"))))));
		// Blue's edited wood 7 is what the map tool test reads after loading.
		file("EditMap", ob(G, "EditMap", "", list("iComponents", "{class:VelleBex.Data.IMap}"),
				list("iMap", ob(A, "blue", "wood:\"7\",meat:\"1\",gold:\"2\",slot:\"3\""))));
		// level0 sends one ship of two gob_torch. level1 is empty and is the level reached after
		// the wave.
		file("levels_defense", ob(G, "levels_defense", "", list("iMap",
				ob(G, "level0", "", list("iMap", ob(G, "fly1", "move_time:\"2.0\"", list("iMap", ob(A, "ship", "type:gob_torch,level:\"1\",amount:\"2\""))))),
				ob(G, "level1", ""))));
	}

	/** A new game on a new board, as the game starts one; no level loaded yet. */
	static GameState start() {
		// A game left by an earlier test is hidden and released before the new one starts.
		if (PopupPanel.contains("ToolGame")) PopupPanel.getOrCreate("ToolGame").hide();
		if (GridLayer.current != null) GridLayer.releaseGame();
		GridLayer.muted = false;
		// As GameApp starts the game on ToolGame's map.
		GridLayer.startGame(PopupPanel.getOrCreate("ToolGame").FindIGroup("map"));
		return GridLayer.current;
	}

	/** A level: blue's resources, the row of flat cells and the given layer entries. */
	static String level(String layers) {
		StringBuilder flat = new StringBuilder();
		// Cells 0..4 at y 0, z 0: {grid:"0,0,0"} through {grid:"4,0,0"}.
		for (int x = 0; x < 5; x++) flat.append(x == 0 ? "" : ",").append("{grid:\"" + x + ",0,0\"}");
		// Blue starts with 10 wood, 10 meat, 0 gold and 5 slots; the tests count from these.
		return "{blue:{name:blue,map:{wood:10,meat:10,gold:0,slot:5}},flat:{name:flat,map:[" + flat + "]}"
				+ (layers.isEmpty() ? "" : "," + layers) + "}";
	}

	/** A new game playing the level (JSON text). */
	static GameState board(String levelJson) {
		start();
		GridLayer.startLevel(levelJson);
		GridLayer.lockCamera();
		return GridLayer.current;
	}

	/** A layer entry with one actor per cell x, as "name:{name:..,map:[..]}". */
	static String layer(String name, String extra, int... xs) {
		StringBuilder map = new StringBuilder();
		// extra must be empty or start with a comma, as ",color:blue".
		for (int x : xs) map.append(map.length() == 0 ? "" : ",").append("{grid:\"" + x + ",0,0\"" + extra + "}");
		return name + ":{name:" + name + ",map:[" + map + "]}";
	}

	static IActor at(String layer, int x) {
		// Null when no actor of that layer stands on cell x.
		return GridLayer.findLayer(layer).getActorAtTile(new GridCell(x, 0, 0));
	}

	/** Taps that select a unit and then send it to what is tapped next. */
	static void order(IActor unit, IActor to) {
		unit.iParam.Run("select");
		to.iParam.Run("select");
	}

	/**
	 * Frames of play: the board acts, and each actor playing an animation gets that animation's
	 * frame events, as its sprite would send them.
	 */
	static void play(int frames) {
		// Each frame is 0.1 s of act.
		for (int i = 0; i < frames; i++) {
			GridLayer.current.rootGroup.GetActor().act(0.1f);
			for (GridLayer layer : GridLayer.current.entities.values())
				for (IActor actor : layer.actors.toArray(IActor.class)) {
					// Read before events() clears it.
					String ani = actor.iParam.Get("ani", "");
					if (ani.equals("chop")) events(actor, "on_chop", "end_chop");
					if (ani.equals("build")) events(actor, "on_build", "end_build");
					if (ani.equals("attack")) events(actor, "atk_start", "on_atk", "atk_end");
					if (ani.equals("destroy")) events(actor, "onDestroy", "remove");
				}
		}
	}

	/** The bag saved as given and a new inventory made from it, as the start makes one. */
	static PopupPanel bag(String saved) {
		// The old inventory is taken off the stage and hidden, so that only the new one is in
		// play.
		if (PopupPanel.contains("Inventory")) {
			PopupPanel.getOrCreate("Inventory").group.GetActor().remove();
			PopupPanel.getOrCreate("Inventory").hide();
		}
		// Saved before the screen is made, since the screen builds its slots from bag_item.
		AppUtils.instance.putString("bag_item", saved);
		new InventoryScreen();
		return PopupPanel.getOrCreate("Inventory");
	}

	/** A touch on the actor's middle, through the input that StageManager hands to Gdx.input. */
	static void tap(IActor actor) {
		// Sized again so that stage and screen coordinates match the 640x480 stages.
		StageManager.instance.resize(640, 480);
		// 32,32 is the middle of a 64x64 slot, the size ref_typeItem gives them.
		Vector2 touch = StageManager.instance.getUiStage().stageToScreenCoordinates(actor.GetActor().localToStageCoordinates(new Vector2(32, 32)));
		// Down then up at the same point makes one tap.
		StageManager.instance.updater.touchDown((int) touch.x, (int) touch.y, 0, 0);
		StageManager.instance.updater.touchUp((int) touch.x, (int) touch.y, 0, 0);
	}

	static void events(IActor actor, String... names) {
		// Cleared first so play() sends each animation's events once. An event that starts a new
		// animation sets ani again for the next frame.
		actor.iParam.XPut("ani", "");
		for (String name : names) actor.Run(name);
	}
}
