package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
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
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import testing.GlStandIn;

import app.assets.DataStore;
import app.assets.GameAssets;
import app.assets.PopupPanel;
import app.assets.StageManager;
import game.GridLayer;

/** The start: GameApp on the headless backend over two packages of test data. */
public class GameAppTest {
	private static final String GROUP = "JalneTor.IObject.IActor.IGroup", ACTOR = "JalneTor.IObject.IActor.IActor",
			TABLE = "JalneTor.IObject.IActor.ITable", IMAGE = "JalneTor.IObject.IActor.IImage";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final AtomicInteger draws = new AtomicInteger();

	private File assets;

	private void write(String pack, String name, String json) {
		new FileHandle(new File(assets, pack + "/object/" + name + ".json")).writeString(json, false);
	}

	private static String group(String name, String... children) {
		return "{class:" + GROUP + ",name:" + name + ",iMap:{list:[" + String.join(",", children) + "]}}";
	}

	private static String actor(String cls, String name) {
		return "{class:" + cls + ",name:" + name + "}";
	}

	/** A tile template whose action "s0" gives it a "drawTexture", as RockTile reads it. */
	private static String tile(String name) {
		return "{class:" + IMAGE + ",name:" + name + ",iComponents:{list:[{class:Extend.IComponent.ISplitTexture,tileWidth:1,tileHeight:1}]},"
				+ "iActions:{list:[{class:JalneTor.IObject.IAction.IPutAction,name:s0,setType:Put,param:id,stValue:\"0\"}]}}";
	}

	private static <T> T onAppThread(java.util.concurrent.Callable<T> check) throws Exception {
		FutureTask<T> task = new FutureTask<>(check);
		Gdx.app.postRunnable(task);
		return task.get(20, TimeUnit.SECONDS);
	}

	@Test
	public void startsTheGameAndForwardsFramesPauseResumeAndDispose() throws Exception {
		assets = tmp.newFolder("assets");
		write("ui", "GameUI", group("GameUI"));
		write("ui", "Inventory", group("Inventory", group("info"), actor(TABLE, "table")));
		write("ui", "ItemCollection", group("ItemCollection", actor(TABLE, "table")));
		write("ui", "ChestReward", group("ChestReward", actor(TABLE, "table")));
		write("ui", "ref_typeItem", group("ref_typeItem"));
		write("game", "ToolGame", group("ToolGame",
				group("map", actor(IMAGE, "ground"), group("flat"),
						"{class:" + GROUP + ",name:objects,iComponents:{list:[{class:VelleBex.Data.ITileGroup}]}}"),
				group("colors", actor(ACTOR, "blue"), actor(ACTOR, "red"))));
		write("game", "obGame", group("obGame", actor(ACTOR, "house"), actor(ACTOR, "castle"), actor(ACTOR, "tower"),
				actor(ACTOR, "res_goldMine"), actor(ACTOR, "res_tree"), tile("flat"), tile("grass")));
		write("game", "ref_obDrag", group("ref_obDrag"));

		// The headless backend has no GL: a stand-in that counts draw calls and lets shaders build.
		Gdx.gl = Gdx.gl20 = GlStandIn.create(call -> {
			if (call.equals("glDrawElements")) draws.incrementAndGet();
		});
		CountDownLatch framed = new CountDownLatch(3), disposed = new CountDownLatch(1);
		GameApp game = new GameApp(assets.getPath()) {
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
		};
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.updatesPerSecond = 60;
		HeadlessApplication app = new HeadlessApplication(game, config);
		assertTrue("frames rendered", framed.await(20, TimeUnit.SECONDS));

		// Packages loaded, the board started on the game stage, the UI on the UI stage, the inventory made.
		onAppThread(() -> {
			GameAssets assetsNow = GameAssets.instance;
			for (String name : new String[] {"GameUI", "ToolGame"})
				assertTrue(name, assetsNow.assetManager.isLoaded(assetsNow.getNode(name).GetUrl()));
			assertSame(StageManager.instance.getStage("stage_game"), GridLayer.current.rootGroup.GetActor().getStage());
			assertSame(GridLayer.current.rootGroup, PopupPanel.getOrCreate("ToolGame").FindIGroup("map"));
			assertSame(StageManager.instance.getUiStage(), PopupPanel.getOrCreate("GameUI").group.GetActor().getStage());
			assertTrue(PopupPanel.contains("Inventory"));
			return null;
		});
		// A frame acts the game stage and draws.
		CountDownLatch acted = new CountDownLatch(1);
		int drawn = onAppThread(() -> {
			GridLayer.current.rootGroup.GetActor().addAction(Actions.run(acted::countDown));
			return draws.get();
		});
		assertTrue("game stage acted", acted.await(20, TimeUnit.SECONDS));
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
		assertEquals("pause resume", events.toString());

		// Exit pauses and disposes: the assets are released.
		app.exit();
		assertTrue("disposed", disposed.await(20, TimeUnit.SECONDS));
		assertEquals(0, GameAssets.instance.assetManager.getLoadedAssets());
		assertNull(GameAssets.instance.assetData);
	}
}
