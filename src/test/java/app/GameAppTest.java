package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import testing.GlStandIn;

import app.assets.DataStore;
import app.assets.GameAssets;
import app.assets.PopupPanel;
import app.assets.StageManager;
import game.GridLayer;
import game.ResourceGroup;

/** The start: GameApp on the headless backend over two packages of test data. */
public class GameAppTest {
	private static final String GROUP = "JalneTor.IObject.IActor.IGroup", ACTOR = "JalneTor.IObject.IActor.IActor",
			TABLE = "JalneTor.IObject.IActor.ITable", IMAGE = "JalneTor.IObject.IActor.IImage";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final AtomicInteger draws = new AtomicInteger();

	private File assets, prefs;

	private void write(String pack, String name, String json) {
		new FileHandle(new File(assets, pack + "/object/" + name + ".json")).writeString(json, false);
	}

	private static String group(String name, String... children) {
		return "{class:" + GROUP + ",name:" + name + ",iMap:{list:[" + String.join(",", children) + "]}}";
	}

	private static String actor(String cls, String name) {
		return "{class:" + cls + ",name:" + name + "}";
	}

	/** A side (each of the five the board keeps), with its resources as the board saves them. */
	private static String colour(String name) {
		// The resources are strings, which is how the board saves them.
		return "{class:" + ACTOR + ",name:" + name + ",iParam:{dataMap:{wood:\"0\",meat:\"0\",gold:\"0\",slot:\"0\"}}}";
	}

	/** A tile template whose action "s0" gives it a "drawTexture", as RockTile reads it. */
	private static String tile(String name) {
		return "{class:" + IMAGE + ",name:" + name + ",iComponents:{list:[{class:Extend.IComponent.ISplitTexture,tileWidth:1,tileHeight:1}]},"
				+ "iActions:{list:[{class:JalneTor.IObject.IAction.IPutAction,name:s0,setType:Put,param:id,stValue:\"0\"}]}}";
	}
	/**
	 * Runs check on the app thread at the start of its next loop and waits up to 20 s. A failed
	 * assertion inside comes back out of get and fails the test.
	 */
	private static <T> T onAppThread(java.util.concurrent.Callable<T> check) throws Exception {
		FutureTask<T> task = new FutureTask<>(check);
		Gdx.app.postRunnable(task);
		return task.get(20, TimeUnit.SECONDS);
	}

	/** A start of the game over the test assets, as the launcher makes one; the frames counted. */
	private class Start extends GameApp {
		/**
		 * Waiting for three renders means the constructor returns only after create and some
		 * frames have run.
		 */
		final CountDownLatch framed = new CountDownLatch(3), disposed = new CountDownLatch(1);
		final HeadlessApplication app;

		Start() throws Exception {
			super(assets.getPath());
			HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
			config.updatesPerSecond = 60;
			// The headless backend resolves the preferences directory under the user's home, so it
			// is made relative to that home to land in the temp folder.
			config.preferencesDirectory = Paths.get(System.getProperty("user.home")).relativize(prefs.toPath()).toString();
			app = new HeadlessApplication(this, config);
			assertTrue("frames rendered", framed.await(20, TimeUnit.SECONDS));
		}

		@Override
		public void render() {
			super.render();
			framed.countDown();
		}

		@Override
		public void dispose() {
			super.dispose();
			disposed.countDown();
		}

		/** Exit pauses and disposes: the assets are released. */
		void exit() throws Exception {
			app.exit();
			assertTrue("disposed", disposed.await(20, TimeUnit.SECONDS));
			// After dispose, nothing is left loaded and assetData is cleared.
			assertEquals(0, GameAssets.instance.assetManager.getLoadedAssets());
			assertNull(GameAssets.instance.assetData);
		}
	}

	@Test
	public void startsTheGameAndForwardsFramesPauseResumeAndDispose() throws Exception {
		assets = tmp.newFolder("assets");
		prefs = tmp.newFolder("prefs");
		write("ui", "GameUI", group("GameUI", actor(ACTOR, "btPause"), actor(ACTOR, "btShop"), actor(ACTOR, "btNext"), actor(ACTOR, "btBag")));
		write("ui", "Inventory", group("Inventory", group("info"), actor(TABLE, "table")));
		write("ui", "ItemCollection", group("ItemCollection", actor(TABLE, "table")));
		write("ui", "ChestReward", group("ChestReward", actor(TABLE, "table")));
		write("ui", "ref_typeItem", group("ref_typeItem"));
		// Shown, the tutorial hands its step to the game.
		write("ui", "TutGame", "{class:" + GROUP + ",name:TutGame,iActions:{list:[{class:JalneTor.IObject.IAction.ICallAction,name:preShow,"
				+ "kind:Global,paramActor:tut0,stValue:newTut}]},iMap:{list:[" + actor(ACTOR, "tut0") + "]}}");
		write("game", "ToolGame", group("ToolGame",
				group("map", actor(IMAGE, "ground"), group("flat"), group("tiles"),
						"{class:" + GROUP + ",name:boats,iParam:{dataMap:{level:\"0\",time_count:\"5.0\"}}}",
						"{class:" + GROUP + ",name:objects,iComponents:{list:[{class:VelleBex.Data.ITileGroup}]}}"),
				group("colors", colour("blue"), colour("red"), colour("yellow"), colour("purple"), colour("none"))));
		write("game", "obGame", group("obGame", group("house", actor(ACTOR, "main")), actor(ACTOR, "castle"), actor(ACTOR, "tower"),
				actor(ACTOR, "res_goldMine"), actor(ACTOR, "res_tree"), actor(ACTOR, "tile"), actor(ACTOR, "foam"), tile("flat"), tile("grass")));
		write("game", "ref_obDrag", group("ref_obDrag"));
		write("game", "levels_defense", group("levels_defense", group("level0")));
		// One blue house at grid 0,0,0. The second start checks that the house layer holds exactly
		// one actor.
		new FileHandle(new File(assets, "level.json")).writeString("{blue:{name:blue,map:{wood:0,meat:0,gold:0,slot:1}},"
				+ "house:{name:house,map:[{grid:\"0,0,0\",color:blue}]}}", false);

		// The headless backend has no GL: a stand-in that counts draw calls and lets shaders build.
		Gdx.gl = Gdx.gl20 = GlStandIn.create(call -> {
			// Only glDrawElements counts as a draw, so the counter measures batch flushes and not
			// other GL calls.
			if (call.equals("glDrawElements")) draws.incrementAndGet();
		});
		Start game = new Start();

		// Packages loaded, the board started on the game stage, the UI on the UI stage, the inventory made.
		onAppThread(() -> {
			GameAssets assetsNow = GameAssets.instance;
			for (String name : new String[] {"GameUI", "ToolGame"})
				assertTrue(name, assetsNow.assetManager.isLoaded(assetsNow.getNode(name).GetUrl()));
			assertSame(StageManager.instance.getStage("stage_game"), GridLayer.current.rootGroup.GetActor().getStage());
			assertSame(GridLayer.current.rootGroup, PopupPanel.getOrCreate("ToolGame").FindIGroup("map"));
			assertSame(StageManager.instance.getUiStage(), PopupPanel.getOrCreate("GameUI").group.GetActor().getStage());
			assertTrue(PopupPanel.contains("Inventory"));
			// The first start runs the tutorial on the level: its step bound, the game's buttons hidden.
			assertTrue(PopupPanel.getOrCreate("TutGame").group.FindIActor("tut0").iParam.Get("init_select") instanceof Runnable);
			assertFalse(PopupPanel.getOrCreate("GameUI").FindActor("btBag").isVisible());
			return null;
		});
		// A frame acts the game stage and draws.
		CountDownLatch acted = new CountDownLatch(1);
		int drawn = onAppThread(() -> {
			// The action tells the test that the game stage acted. drawn is the draw count taken
			// before that frame.
			GridLayer.current.rootGroup.GetActor().addAction(Actions.run(acted::countDown));
			return draws.get();
		});
		assertTrue("game stage acted", acted.await(20, TimeUnit.SECONDS));
		// An empty task runs only after the frame in progress has finished, including its drawing,
		// so the counts compare whole frames.
		onAppThread(() -> null);
		assertTrue("frame drawn", draws.get() > drawn);

		// Pause and resume run their events, as the backend calls them.
		StringBuilder events = new StringBuilder();
		DataStore.addChangeListener(DataStore.EventType.onPause, "test", () -> events.append("pause "));
		DataStore.addChangeListener(DataStore.EventType.onResume, "test", () -> events.append("resume"));
		onAppThread(() -> {
			game.pause();
			game.resume();
			return null;
		});
		// Both calls run in order on the app thread, so the listeners append "pause " then
		// "resume".
		assertEquals("pause resume", events.toString());

		// GameAssets acts on the UI stage, so loading with its action reports progress and finishes.
		List<Float> progress = new ArrayList<>();
		CountDownLatch loaded = new CountDownLatch(1);
		onAppThread(() -> {
			GameAssets.instance.loadWithAction(progress::add, loaded::countDown, "ui");
			return null;
		});
		assertTrue("loaded", loaded.await(20, TimeUnit.SECONDS));
		// The last progress reported is 1, meaning the load is complete.
		assertEquals(1f, progress.get(progress.size() - 1), 0);
		game.exit();

		// The next start, which finds land_mode_tut set, plays the level without the tutorial. A new
		// program starts unmuted; the tutorial's pause saved nothing.
		GridLayer.muted = false;
		// This start uses the same prefs folder, which is how it finds land_mode_tut set by the
		// first start.
		Start next = new Start();
		onAppThread(() -> {
			assertEquals(1, GridLayer.findLayer("house").actors.size);
			assertFalse(PopupPanel.contains("TutGame"));
			assertEquals(Touchable.enabled, StageManager.instance.getStage("stage_game").getRoot().getTouchable());
			((ResourceGroup) GridLayer.findLayer("blue")).addCount("wood", 5);
			return null;
		});
		// Its exit pauses, which saves the board; the start after plays that board.
		next.exit();
		Start after = new Start();
		// 5 is the 0 wood from level.json plus the 5 added before the previous exit saved the
		// board.
		assertEquals(5, (int) onAppThread(() -> GridLayer.current.yourColor.iParam.Get("wood")));
		after.exit();
	}
}
