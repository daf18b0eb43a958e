/*
 * Sets up the game once through the shared fixture's boot, then checks game rules on small boards
 * built from level strings. The rules are draw order, colour resource counts with their change and
 * lose events, cost display and placement charges, and cell occupancy for drops, wide buildings
 * and stacked units. They also cover goblins losing a house target and restoring a saved boat
 * wave. Time advances through play or direct act calls, so effects queued by RunAction("destroy")
 * are checked only after a frame.
 */
package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;

import JalneTor.IObject.IActor.IActor;
import app.assets.DataStore;
import app.game.ObjectCostHelper;
import app.items.ItemUtils;
import i2.GridCell;

/** The rules the game's jobs rest on: colour counts, draw order, costs, cells. */
public class GameRulesTest extends GameFixture {
	/**
	 * Runs once for the whole class, so every test shares one booted game and rebuilds only its
	 * board.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		boot();
	}

	/** An actor on the cell (0, y, z), at pixel y 64 * y, with one key set. */
	static IActor drawn(String name, int y, int z, String key, int value) {
		IActor actor = new IActor();
		actor.name = name;
		// Refresh runs before any XPut, so the keys are written only after the actor has been set
		// up.
		actor.Refresh();
		actor.iParam.XPut("grid", new GridCell(0, y, z));
		actor.iParam.XPut(key, value);
		// The pixel y is the cell row times 64, so row 1 sits at 64 and the sort sees cell and
		// position agree.
		actor.GetActor().setY(y * 64);
		return actor;
	}

	@Test
	public void drawOrderPutsHigherCellsInFrontAndHigherYBehindAndKeysBreakTies() {
		// The expected order after sorting, index 0 first. For example, back and below differ only
		// in row, 64 against 0, and back comes first.
		String[] names = {"back", "sunk", "diagonal", "below", "front", "raised", "top"};
		Array<Actor> actors = new Array<>();
		for (IActor a : Array.with(drawn("top", 0, 0, "layer", 1), drawn("raised", 0, 1, "layer", 0), drawn("front", 0, 0, "layer_front", 1),
				drawn("below", 0, 0, "layer", 0), drawn("diagonal", 1, 1, "layer", 0), drawn("sunk", 0, 0, "layerZ", -1), drawn("back", 1, 0, "layer", 0)))
			actors.add(a.GetActor());
		actors.sort(GameState.drawableOrder);
		for (int i = 0; i < names.length; i++) assertEquals(names[i], actors.get(i).getName());
	}

	@Test
	public void colourCountsFireEventsAndLastOwnUnitGoneLosesTheGame() {
		board(level(layer("pawn", ",color:blue", 0) + "," + layer("warrior", ",color:red", 2)));
		IActor blue = GridLayer.current.yourColor;
		Array<Object> seen = new Array<>();
		// Records each new gold value, so the assertion below proves exactly one event carrying 4.
		blue.iParam.SetChangeEvent("gold", () -> seen.add(blue.iParam.Get("gold")));
		((ResourceGroup) GridLayer.findLayer("blue")).addCount("gold", 4);
		assertEquals(Array.with(4), seen);
		int[] lost = {0};
		// DataStore.instance outlives the test, so this listener is removed at the end to keep it
		// from counting losses in later tests.
		DataStore.instance.SetChangeEvent("Game_Lose", "test", () -> lost[0]++);
		at("warrior", 2).RunAction("destroy");
		play(1);
		// Red losing its only unit empties its group but must not fire Game_Lose.
		assertTrue(((ResourceGroup) GridLayer.findLayer("red")).isEmpty());
		assertEquals(0, lost[0]);
		at("pawn", 0).RunAction("destroy");
		play(1);
		assertEquals(1, lost[0]);
		DataStore.instance.RemoveEvent("Game_Lose", "test");
	}

	@Test
	public void shownAffordablePriceIsWhatPlacingCharges() {
		board(level(layer("tower", ",color:blue", 3)));
		IActor blue = GridLayer.current.yourColor;
		((ResourceGroup) GridLayer.findLayer("blue")).addCount("gold", 2);
		IActor offer = drawn("offer", 0, 0, "level", 2);
		offer.iParam.XPut("type", "tower");
		// With 2 gold held, a gold_total of 1 hides the level-2 offer and 0 shows it.
		blue.iParam.XPut("gold_total", 1);
		ObjectCostHelper.refreshCostVisibility(offer);
		assertFalse(offer.GetActor().isVisible());
		blue.iParam.XPut("gold_total", 0);
		ObjectCostHelper.refreshCostVisibility(offer);
		assertTrue(offer.GetActor().isVisible());
		ItemUtils drag = ItemUtils.createItem("tower", 2).iParam.Get("objectDrag");
		drag.setTile(new GridCell(1, 0, 0));
		drag.release();
		assertEquals(2, GridLayer.findLayer("tower").actors.size);
		// Placing the tower took the whole 2 gold, matching the price the visible offer implied.
		assertEquals(0, (int) blue.iParam.Get("gold"));
	}

	@Test
	public void dropOnTakenCellIsCancelledUnpaid() {
		board(level(layer("house", ",color:blue", 1)));
		IActor item = ItemUtils.createItem("house", 1);
		ItemUtils drag = item.iParam.Get("objectDrag");
		drag.setTile(new GridCell(1, 0, 0));
		drag.release();
		assertEquals(true, DataStore.instance.Get("obDrag_cancel"));
		// The cancelled item is detached from the stage, and wood stays at its starting 10.
		assertNull(item.GetActor().getParent());
		assertEquals(1, GridLayer.findLayer("house").actors.size);
		assertEquals(10, (int) GridLayer.current.yourColor.iParam.Get("wood"));
	}

	@Test
	public void wideBuildingTakesAndFreesEveryCellOfItsFootprint() {
		board(level(layer("res_goldMine", "", 1)));
		IActor mine = at("res_goldMine", 1);
		// The same actor answers for cells 1 and 2, so the mine's footprint spans both.
		assertSame(mine, at("res_goldMine", 2));
		assertFalse(GridLayer.findLayer("house").canBuildAt(new GridCell(2, 0, 0)));
		mine.RunAction("destroy");
		play(1);
		assertNull(at("res_goldMine", 2));
		assertTrue(GridLayer.findLayer("house").canBuildAt(new GridCell(2, 0, 0)));
	}

	@Test
	public void unitsOnOneCellStackAndCloseUpWhenOneLeaves() {
		board(level(layer("pawn", ",color:blue", 0, 0, 0)));
		Array<IActor> pawns = new Array<>(GridLayer.findLayer("pawn").actors);
		assertSame(pawns.get(0), at("pawn", 0));
		// The three pawns on cell 0 form a chain through tail: the head is found at the cell and
		// links to the next pawn.
		assertSame(pawns.get(2), pawns.get(1).iParam.Get("tail"));
		pawns.get(1).RunAction("destroy");
		play(1);
		// Removing the middle pawn relinks the head straight to the last one.
		assertSame(pawns.get(2), pawns.get(0).iParam.Get("tail"));
		pawns.get(0).RunAction("destroy");
		play(1);
		assertSame(pawns.get(2), at("pawn", 0));
	}

	@Test
	public void unitsThatSharedACellEachWalkOffIt() {
		board(level(layer("pawn", ",color:blue", 0, 0)));
		Array<IActor> pawns = new Array<>(GridLayer.findLayer("pawn").actors);
		for (int i = 0; i < 2; i++) {
			// Each pawn gets its own target cell, 3 and 4, and 100 frames to reach it before the
			// next order.
			order(pawns.get(i), at("flat", 3 + i));
			play(100);
		}
		assertSame(pawns.get(0), at("pawn", 3));
		assertSame(pawns.get(1), at("pawn", 4));
	}

	/** Goblins that lose their house: one mid-step, before its new path is found; one offered a house that is being destroyed. */
	@Test
	public void goblinsThatLoseTheirHouseGiveUpWithoutCrashing() {
		board(level(layer("house", ",color:blue", 0) + "," + layer("gob_torch", ",color:red", 4)));
		IActor gob = at("gob_torch", 4), house = at("house", 0);
		// Steps at most 50 frames until the goblin is moving, so the house is destroyed mid-step.
		for (int i = 0; i < 50 && !gob.iParam.Get("moving", false); i++) play(1);
		house.RunAction("destroy");
		events(house, "onDestroy");
		for (int i = 0; i < 20; i++) gob.GetActor().act(0.1f);
		assertNull(((UnitModel) gob.iParam.Get("model")).target);

		board(level(layer("house", ",color:blue", 0, 1) + "," + layer("gob_torch", ",color:red", 3)));
		UnitModel model = at("gob_torch", 3).iParam.Get("model");
		// The house the goblin did not pick is destroyed first, leaving it no fallback target.
		IActor target = model.target, other = at("house", target == at("house", 0) ? 1 : 0);
		other.RunAction("destroy");
		target.RunAction("destroy");
		events(target, "onDestroy");
		assertNull(model.target);
	}

	@Test
	public void savedWavePastLastLevelReplaysLastAndKeepsTimer() {
		// Dropping the first character of the level string splices the boats entry into the
		// level's own object. Wave 7 lies past the levels on this board.
		String saved = "{boats:{level:7,time_count:2.5}," + level("").substring(1);
		board(saved);
		assertEquals("level1", BoatController.getBoats().iParam.<IActor>Get("obLevel").name);
		// The saved wave number and timer are written back unchanged, even though level1 is the
		// wave being played.
		assertTrue(GridLayer.current.saveState().contains("boats:{level:7,time_count:2.5}"));
	}
}
