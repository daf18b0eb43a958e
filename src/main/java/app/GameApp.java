package app;

import Extend.MiniAudio.IMiniAudio;
import JalneTor.AssetData.AssetData;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ScreenUtils;

import app.assets.AppUtils;
import app.assets.DataStore;
import app.assets.GameAssets;
import app.assets.JsonSerializer;
import app.assets.LocaleManager;
import app.assets.PopupPanel;
import app.assets.ReflectionCopier;
import app.assets.SoundManager;
import app.assets.StageManager;
import app.game.TutorialController;

import game.GridLayer;
import game.InventoryScreen;

/**
 * Starts the game: the shared parts first, then every package in the asset folder, then the game's
 * first objects; forwards the frames and the app's pause, resume and end.
 */
public class GameApp extends ApplicationAdapter {
	/** The preference that holds the board being played, saved when the app pauses. */
	private static final String SAVE = "land_save";
	/** The asset folder: one folder per package. */
	private final String root;

	public GameApp(String root) {
		this.root = root;
	}

	@Override
	public void create() {
		// Each constructor sets its class's instance, which later lines read, so these come first.
		new AppUtils();
		new ReflectionCopier();
		JsonSerializer.init();
		new GameAssets();
		new LocaleManager();
		new SoundManager();
		// The design size that StageManager's scale is measured against.
		new StageManager(720, 1280, new SpriteBatch());
		StageManager.instance.addStage("stage_game", StageManager.instance.createDefaultStage(), true);
		// GameAssets is an actor whose loadWithAction loads as its action, so it acts with the UI.
		StageManager.instance.getUiStage().addActor(GameAssets.instance);
		PopupPanel.initRegistry();
		// The asset data must be set before loadAllAsync reads the packages.
		GameAssets.instance.setAssetData(new AssetData(root));
		Array<String> packages = new Array<>(String.class);
		// Only subfolders are packages, so files at the root such as level.json are skipped.
		for (FileHandle folder : Gdx.files.internal(root).list())
			if (folder.isDirectory()) packages.add(folder.name());
		// startGame runs only after every package has loaded.
		GameAssets.instance.loadAllAsync(this::startGame, packages.toArray());
	}

	/**
	 * The board on the game stage, the game's UI on the UI stage, the inventory, then the level of
	 * level.json: with the tutorial on the first start, which sets land_mode_tut, and without it after,
	 * when the board saved at the last pause is played in its place.
	 */
	private void startGame() {
		// The player's side: the tutorial and the inventory give their resources to "blue".
		DataStore.instance.XPut("your_color", "blue");
		PopupPanel game = PopupPanel.getOrCreate("ToolGame");
		StageManager.instance.getStage("stage_game").addActor(game.group.GetActor());
		GridLayer.startGame(game.FindIGroup("map"));
		new InventoryScreen();
		game.playShow();
		PopupPanel.getOrCreate("GameUI").playShow();
		String level = Gdx.files.internal(root).child("level.json").readString();
		// Until the tutorial sets land_mode_tut, every start runs the tutorial.
		if (!DataStore.hasKey("land_mode_tut")) {
			new TutorialController(level);
			return;
		}
		// The saved board is played if there is one, otherwise level.json.
		GridLayer.startLevel(AppUtils.instance.getString(SAVE, level));
		GridLayer.lockCamera();
	}

	@Override
	public void render() {
		ScreenUtils.clear(0, 0, 0, 1);
		// Acting comes before drawing, so each frame shows that frame's state.
		StageManager.instance.act(AppUtils.getDeltaTime());
		StageManager.instance.drawAll();
	}

	@Override
	public void resize(int width, int height) {
		StageManager.instance.resize(width, height);
		// This runs after the stages are resized, so listeners see the new size.
		DataStore.runEvent(DataStore.EventType.onResize);
	}

	@Override
	public void pause() {
		// Not while loading; the board keeps itself unsaved during the tutorial.
		if (GridLayer.current != null) GridLayer.playSoundIfAllowed(SAVE);
		StageManager.instance.pauseAll();
		DataStore.pause();
	}

	@Override
	public void resume() {
		DataStore.resume();
	}

	@Override
	public void dispose() {
		// Dispose listeners run while the assets still exist.
		DataStore.runEvent(DataStore.EventType.onDispose);
		GameAssets.instance.Dispose();
		// MiniAudio's native thread would keep the program running.
		if (IMiniAudio.Active()) IMiniAudio.miniAudio.dispose();
		IMiniAudio.miniAudio = null;
	}
}
