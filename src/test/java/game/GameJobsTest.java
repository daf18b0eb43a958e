/*
 * Plays the game's jobs on the GameFixture board: board(level(...)) starts a fresh game with a
 * level of five flat cells, order() sends the two select taps, and play() acts the board and feeds
 * each animation's frame events. boot() runs once for the class. Every test then starts its own
 * game, and start() releases the previous one first. Results are read from layer lookups with
 * at(), from actor params, from DataStore and from the saved preferences.
 */
package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.utils.Array;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IActor.IGroup;
import VelleBex.Data.IMap;
import app.assets.AppUtils;
import app.assets.DataStore;
import app.assets.PopupPanel;
import app.assets.StageManager;
import app.game.TutorialController;
import app.items.ItemUtils;
import i2.GridCell;

/** The game's jobs, each through its own code on the fixture's board. */
public class GameJobsTest extends GameFixture {
	@BeforeClass
	public static void setUp() throws Exception {
		boot();
	}

	/** The row holds a stair with no tile above it. */
	@Test
	public void pathIsFoundAcrossTheRow() {
		GameState game = board(level(layer("stair", "", 2)));
		Array<Tile.PathNode> found = new Array<>();
		// The test uses node index 1 of a cell for both ends, and expects the path to start at the
		// start cell's node 1 and finish at end.
		Tile.PathNode end = game.scheduler.getNodes(new GridCell(4, 0, 0)).get(1);
		// The path is enqueued on the map's mark actor and reaches found through addAll. play
		// gives it the frames it needs.
		game.scheduler.obtainPath(new GridCell(0, 0, 0), end, false, found::addAll).enqueue(game.rootGroup.FindIActor("mark"));
		play(20);
		assertSame(game.scheduler.getNodes(new GridCell(0, 0, 0)).get(1), found.first());
		assertSame(end, found.peek());
	}

	@Test
	public void unitWalksToTheTappedCell() {
		board(level(layer("pawn", ",color:blue", 0)));
		IActor pawn = at("pawn", 0);
		order(pawn, at("flat", 3));
		play(100);
		assertEquals(new GridCell(3, 0, 0), pawn.iParam.Get("grid"));
		// The layer's cell lookup moves with the pawn: it is found at 3 and no longer at 0.
		assertSame(pawn, at("pawn", 3));
		assertNull(at("pawn", 0));
	}

	@Test
	public void pawnChopsTreeIntoWood() {
		board(level(layer("pawn", ",color:blue", 0) + "," + layer("house", ",color:blue", 4) + "," + layer("res_tree", "", 2)));
		IActor pawn = at("pawn", 0), tree = at("res_tree", 2);
		order(pawn, tree);
		// Acts the board without sending animation events until the pawn plays chop, for at most
		// 100 frames.
		for (int i = 0; i < 100 && !pawn.iParam.Get("ani", "").equals("chop"); i++) GridLayer.current.rootGroup.GetActor().act(0.1f);
		// The second chop destroys the tree, whose removal comes before the chop's end, which play sends while the pawn still chops.
		events(pawn, "on_chop", "end_chop", "on_chop");
		events(tree, "onDestroy", "remove");
		play(120);
		assertTrue(GridLayer.findLayer("res_tree").actors.isEmpty());
		// Blue starts with 10 wood in level(). Each chop counts one wood on the pawn, and
		// collect_resource adds count_wood to obColor's wood, so 12 means both chops were
		// delivered.
		assertEquals(12, (int) pawn.iParam.<IActor>Get("obColor").iParam.Get("wood"));
	}

	@Test
	public void pawnSentToATreeThatIsDestroyedGoesToTheNearestOther() {
		board(level(layer("pawn", ",color:blue", 0) + "," + layer("res_tree", "", 2, 4)));
		IActor tree = at("res_tree", 2);
		order(at("pawn", 0), tree);
		// Only onDestroy is sent, not remove, and the pawn has already turned to the tree at 4,
		// the only other one.
		tree.RunAction("destroy");
		events(tree, "onDestroy");
		assertSame(at("res_tree", 4), ((UnitModel) at("pawn", 0).iParam.Get("model")).target);
	}

	@Test
	public void pawnBuildsTheHouseItIsSentTo() {
		// build_time 2 with build_count taking 1.0 off each time.
		board(level(layer("pawn", ",color:blue", 0) + "," + layer("house", ",color:blue,build_state:building,build_time:2", 3)));
		order(at("pawn", 0), at("house", 3));
		play(100);
		assertEquals("done", at("house", 3).iParam.Get("build_state"));
	}

	@Test
	public void warriorDestroysEnemyHouse() {
		board(level(layer("warrior", ",color:blue", 0) + "," + layer("house", ",color:red", 1)));
		IActor warrior = at("warrior", 0);
		order(warrior, at("house", 1));
		play(50);
		assertTrue(GridLayer.findLayer("house").actors.isEmpty());
		// The house is red's only object, so red's ResourceGroup is empty once it is gone, and the
		// warrior's target is cleared.
		assertTrue(((ResourceGroup) GridLayer.findLayer("red")).isEmpty());
		assertNull(((UnitModel) warrior.iParam.Get("model")).target);
	}

	@Test
	public void archerShootsABuildingTwoCellsAway() {
		// The archer's atk_radius is 2, and the red house stands exactly two cells away.
		board(level(layer("archer", ",color:blue", 1) + "," + layer("house", ",color:red", 3)));
		order(at("archer", 1), at("house", 3));
		play(50);
		assertTrue(GridLayer.findLayer("house").actors.isEmpty());
	}

	@Test
	public void madeUnitIsPaidAndCancelRefunds() {
		board(level(layer("castle", ",color:blue,level:1", 4)));
		IActor castle = at("castle", 4);
		// Selecting shows the castle's info_popup, Info_castle, whose preShow binds bt_make to the
		// castle's pawn_maker and its cost.
		castle.iParam.Run("select");
		IGroup button = PopupPanel.getOrCreate("Info_castle").FindIGroup("bt_make");
		IActor maker = castle.IGroup().FindIActor("pawn_maker");
		IActor blue = GridLayer.current.yourColor;
		assertTrue(button.GetActor().isVisible());
		// The pawn's price_meat is 2, so meat goes from 10 to 8, and cancel refunds it back to 10.
		button.iParam.Run("make");
		assertEquals(8, (int) blue.iParam.Get("meat"));
		button.iParam.Run("cancel");
		assertEquals(10, (int) blue.iParam.Get("meat"));
		// The button's make pays, and the maker's make spawns a blue pawn on the castle's cell 4.
		// Meat 8 shows the pawn was paid only once.
		button.iParam.Run("make");
		maker.iParam.Run("make");
		assertEquals("blue", at("pawn", 4).iParam.Get("color"));
		assertEquals(8, (int) blue.iParam.Get("meat"));
	}

	/** The wave's gobs fly in from a side of the map and land on its one grass cell. */
	@Test
	public void boatWaveEndsWhenItsGobsAreDestroyed() {
		board(level(layer("grass", "", 2)));
		IGroup boats = BoatController.getBoats();
		// The start sets obLevel to level0, whose ship carries two gob_torch.
		DataStore.instance.GetRun("boats_start").run();
		IActor ship = ((IGroup) boats.iParam.Get("obLevel")).FindIActor("ship");
		ship.Run("new_gob");
		ship.Run("new_gob");
		Array<IActor> gobs = new Array<>(GridLayer.findLayer("gob_torch").actors);
		assertEquals(2, gobs.size);
		// fight lands the gob on the level's only grass cell, 2.
		gobs.get(0).iParam.Run("fight");
		assertEquals(new GridCell(2, 0, 0), gobs.get(0).iParam.Get("grid"));
		assertSame(gobs.get(0), at("gob_torch", 2));
		gobs.get(0).RunAction("destroy");
		// Each play(1) lets the wave see a destroyed gob: the level stays 0 while one of the two
		// gobs lives, and moves to level1 after the second.
		play(1);
		assertEquals(0, (int) boats.iParam.Get("level"));
		gobs.get(1).RunAction("destroy");
		play(1);
		assertEquals(1, (int) boats.iParam.Get("level"));
		assertEquals("level1", boats.iParam.<IActor>Get("obLevel").name);
	}

	@Test
	public void inventoryItemIsPlacedAndUsedUp() {
		board(level(""));
		IActor slot = bag("{house_item:{key:house_item,total:1,level:1,type:house,itemType:building,new:false}}").FindITable("table").FindIActor("house_item");
		DataStore.instance.put("use_drag", slot);
		slot.iParam.Run("use");
		ItemUtils drag = GridLayer.current.dragRoot.iParam.Get("objectDrag");
		drag.setTile(new GridCell(1, 0, 0));
		// Release places a building house on cell 1. The slot's total drops from 1 to 0, the saved
		// bag holds total:0, and wood stays 10 although the house's price_wood is 3.
		drag.release();
		assertTrue(GridLayer.isBuilding(at("house", 1)));
		assertEquals(0, (int) slot.iParam.Get("total"));
		assertTrue(AppUtils.instance.getString("bag_item", "").contains("total:0"));
		assertEquals(10, (int) GridLayer.current.yourColor.iParam.Get("wood"));
	}

	@Test
	public void savedBagShowsItsSlotsApartSoATouchSelectsEach() {
		board(level(""));
		PopupPanel inventory = bag("{gold_res:{key:gold_res,total:2,level:1,type:gold,itemType:building,new:false},"
				+ "key_wood:{key:key_wood,total:1,level:1,type:key,itemType:building,new:false}}");
		// playShow lays out the table, and tap then touches each 64x64 slot at (32,32), its
		// middle.
		inventory.playShow();
		for (String key : new String[] {"key_wood", "gold_res"}) {
			IActor slot = inventory.FindITable("table").FindIActor(key);
			tap(slot);
			assertSame(slot, inventory.group.iParam.Get("obSelect"));
		}
	}

	@Test
	public void keysOpenAChestIntoTheBagAndALuckyBoxThatSpins() {
		board(level(""));
		PopupPanel inventory = bag("{key_wood:{key:key_wood,total:1,level:1,type:wood,itemType:key,new:false},"
				+ "key_box:{key:key_box,total:1,level:1,type:box,itemType:key,new:false}}");
		inventory.playShow();
		IActor wood = inventory.FindITable("table").FindIActor("key_wood"), box = inventory.FindITable("table").FindIActor("key_box");
		tap(wood);
		tap(box);
		// The chest's use, its open button, then the reward screen's collect.
		wood.iParam.Run("use");
		// open puts fromScreen ChestBox on ChestReward and shows it, with its one reward row,
		// gold_res.
		PopupPanel.getOrCreate("ChestBox").group.RunAction("open");
		PopupPanel reward = PopupPanel.getOrCreate("ChestReward");
		assertEquals(1, reward.FindITable("table").GetTable().getChildren().size);
		reward.group.iParam.Run("collect");
		reward.group.iParam.Run("collect");
		// Two collects leave the total at the reward's amount of 3, and the saved bag now holds
		// gold_res.
		assertEquals(3, (int) inventory.FindITable("table").FindIActor("gold_res").iParam.Get("total"));
		assertTrue(AppUtils.instance.getString("bag_item", "").contains("gold_res"));
		// The lucky box spins over its items (count 4 of 3 is the second), then picks its reward.
		box.iParam.Run("use");
		IGroup lucky = PopupPanel.getOrCreate("LuckyBox").group;
		lucky.iParam.XPut_RunEvent("count", 4);
		assertSame(lucky.FindIGroup("items").GetIActor(1), lucky.FindIActor("cover").iParam.Get("obItem"));
		lucky.iParam.Run("finalCount");
		assertSame(lucky.FindIGroup("rewards").GetIActor(0), lucky.FindIActor("cover").iParam.Get("obItem"));
	}

	@Test
	public void tutorialSelectsTheTileOfAStepAndShowsNextAfterGoblinWave() {
		start();
		// The tutorial loads a level with one gob_torch on cell 3.
		new TutorialController(level(layer("gob_torch", "", 3)));
		IGroup ui = PopupPanel.getOrCreate("TutGame").group;
		IActor step = ui.FindIActor("tut0"), next = ui.FindIActor("tut1");
		// A step that names a grid tile and no index selects what stands on that tile.
		step.iParam.Run("init_select");
		// tut0 gives select_grid "3,0,0" and no index, so the gob on cell 3 becomes
		// selected_object.
		assertSame(at("gob_torch", 3), ui.iParam.Get("selected_object"));
		step.iParam.Run("tut_gob_boat");
		at("gob_torch", 3).RunAction("destroy");
		play(1);
		// The steps are off the stage; the next one is shown with the stages' act.
		StageManager.instance.act(0);
		// shown comes from tut1's show_tut1 action.
		assertEquals(1, (int) next.iParam.Get("shown"));
	}

	@Test
	public void mapToolLoadsEditedColoursIntoNewGame() {
		GameState old = board(level(""));
		IGroup edit = PopupPanel.getOrCreate("EditMap").group;
		// btLoad starts a new game whose blue colour takes EditMap's wood of 7, sets ToolGame's
		// map mainAct to update and stores the EditMap group as iMapData.
		edit.iComponents.Find(IMap.class).btLoad();
		assertNotSame(old, GridLayer.current);
		assertEquals(7, (int) GridLayer.current.worldRoot.FindIGroup("colors").FindIActor("blue").iParam.Get("wood"));
		assertEquals("update", PopupPanel.getOrCreate("ToolGame").FindIGroup("map").iComponents.mainAct);
		assertSame(edit, DataStore.instance.Get("iMapData"));
	}
}
