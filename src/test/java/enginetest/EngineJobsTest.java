package enginetest;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.graphics.g2d.Batch;

import JalneTor.AssetData.AssetData;
import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IActor.IGroup;
import app.assets.*;
import app.game.PopupWindow;
import testing.GlStandIn;

/** The jobs of issue 3 as the program joins them: assets, prefabs, popups, languages, sound. */
public class EngineJobsTest {
	static final List<String> audioLog = new ArrayList<>();
	static Path root;

	/** A stand-in of an interface: records calls in log (when given) and returns defaults. */
	static <T> T stub(Class<T> type, List<String> log) {
		// A dynamic proxy: equals and hashCode use identity and toString gives the simple name, so
		// the stub can go into collections and be printed.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (p, m, a) -> {
			if (m.getDeclaringClass() == Object.class)
				return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? (Object) System.identityHashCode(p) : type.getSimpleName();
			// Each other call is logged as "Type.method", for example "Music.play".
			if (log != null) log.add(type.getSimpleName() + "." + m.getName());
			Class<?> r = m.getReturnType();
			// A returned interface is a further stub that shares the same log, so Audio.newMusic
			// gives a Music whose play is logged as well.
			if (r.isInterface()) return stub(r, log);
			// boolean, int, long, float and double returns get false or zero; every other type
			// gets null.
			return r == boolean.class ? false : r == int.class ? 0 : r == long.class ? 0L : r == float.class ? 0f : r == double.class ? (Object) 0d : null;
		}));
	}

	/** The program's start (as GameApp.create): headless app, fresh preferences, stores, managers, packages. */
	static void boot() throws Exception {
		// A fresh temporary root holds both the preferences and the data, so no saved state
		// carries over from a previous run.
		root = Files.createTempDirectory("engine");
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.preferencesDirectory = Paths.get(System.getProperty("user.home")).relativize(root).toString();
		new HeadlessApplication(new ApplicationAdapter() {}, config);
		Gdx.gl = Gdx.gl20 = GlStandIn.create(call -> {});
		// Calls such as new sounds and music go to the logging stub rather than a device.
		Gdx.audio = stub(Audio.class, audioLog);
		new AppUtils();
		new ReflectionCopier();
		JsonSerializer.init();
		// Replaces any earlier store so the tests start from empty values.
		DataStore.instance = new DataStore();
		new LocaleManager();
		PopupPanel.initRegistry();
		// A 720x1280 stage set whose batch is a silent stub, so drawing does nothing.
		new StageManager(720, 1280, stub(Batch.class, null));
		// write() builds the data folder and returns its path, which becomes the asset root.
		new GameAssets().setAssetData(new AssetData(write()));
	}

	static void file(String path, String text) {
		// Writes under root/data; FileHandle.writeString creates the parent folders.
		new FileHandle(root.resolve("data/" + path).toFile()).writeString(text, false);
	}

	static String write() {
		// The 2x3 size gives the texture height of 3 and the region width of 2 that the first test
		// checks.
		Pixmap pixmap = new Pixmap(2, 3, Pixmap.Format.RGBA8888);
		PixmapIO.writePNG(new FileHandle(root.resolve("data/pack/texture/img.png").toFile()), pixmap);
		pixmap.dispose();
		file("pack/sound/beep.wav", "RIFF");
		file("pack/music/song.ogg", "OggS");
		// Translations in JSON list the languages under "key", then one object per text; the CSV
		// gives the same with a header row and a quoted field holding a comma.
		file("pack/translate/translate.json", "{key:[en,vi],hello:{en:Hello,vi:Xin chao}}");
		file("csv/translate/translate.csv", "key,en,vi\nhello,Hello,Xin chao\nbye,\"Bye, then\",Tam biet\n");
		// A put action template: action name, param to set and an expression for its value.
		String put = "{class:JalneTor.IObject.IAction.IPutAction,name:%s,param:%s,stValue:\"%s\"}";
		// box starts with hp 3; heal sets hp to hp+2; panel holds label, which gives a two-level
		// tree to search.
		file("pack/object/box.json", "{class:JalneTor.IObject.IActor.IGroup,iParam:{dataMap:{hp:\"3\"}},"
				+ "iActions:{list:[" + String.format(put, "heal", "hp", "hp+2") + "]},"
				+ "iMap:{list:[{class:JalneTor.IObject.IActor.IGroup,name:panel,iMap:{list:[{class:JalneTor.IObject.IActor.IActor,name:label}]}}]}}");
		String call = "{class:JalneTor.IObject.IAction.ICallAction,%s}";
		// Hiding ends as a popup's hide action does: by running its hook endHide.
		file("pack/object/popup.json", "{class:JalneTor.IObject.IActor.IGroup,iActions:{list:[" + String.format(put, "preShow", "shown", "1")
				+ ",{class:JalneTor.IObject.IAction.IMulAction,name:preHide,iMap:{list:[" + String.format(put, "hidden", "shown", "0") + ","
				+ String.format(call, "stValue:endHide") + "]}}]},iMap:{list:[{class:JalneTor.IObject.IActor.IGroup,name:info}]}}");
		// bt is 100x100; its click runs three calls in turn: show the popup screen, a Global call
		// named picked, and a new PopupWindow over menu.
		file("pack/object/menu.json", "{class:JalneTor.IObject.IActor.IGroup,iMap:{list:[{class:JalneTor.IObject.IActor.IActor,name:bt,"
				+ "iSize:{width:\"100\",height:\"100\"},iActions:{list:[{class:JalneTor.IObject.IAction.IMulAction,name:click,iMap:{list:["
				+ String.format(call, "paramScreen:popup,stValue:show") + "," + String.format(call, "kind:Global,stValue:picked") + ","
				+ String.format(call, "kind:New,className:app.game.PopupWindow,paramActor:menu") + "]}}]}}]}}");
		return root.resolve("data").toString();
	}

	@BeforeClass
	public static void setUp() throws Exception {
		boot();
	}

	@Test
	public void loadsPackageOfAssetsFromFolder() {
		GameAssets assets = GameAssets.instance;
		// Textures, sounds, objects and translations all come from one load of the package folder.
		assets.load("pack");
		assertEquals(3, assets.get("img", Texture.class).getHeight());
		assertEquals(2, assets.getRegion("img").getRegionWidth());
		assertNotNull(assets.getSound("beep"));
		IGroup box = assets.getObject("box");
		assertEquals("box", box.name);
		// The same prefab instance is returned each time, so tests that change a prefab clone it
		// first.
		assertSame(box, assets.getObject("box"));
		assertEquals("panel", box.iMap.list.get(0).name);
		// Loading the package also fed translate.json to the locale manager.
		assertTrue(LocaleManager.instance.hasKey("hello"));
	}

	@Test
	public void buildsPrefabGroupFindsChildrenAndRunsActions() {
		GameAssets.instance.load("pack");
		// Works on a clone, leaving the cached prefab as it was; with no root, Refresh builds the
		// actors.
		IGroup box = (IGroup) GameAssets.instance.getObject("box").Clone();
		box.SetIRoot(null);
		box.Refresh();
		IActor label = box.FindIActor("label");
		IGroup panel = box.FindIGroup("panel");
		assertSame(panel.GetActor(), label.GetActor().getParent());
		assertSame(label, IActor.GetIActor(label.GetActor()));
		// IParentFind walks up from label through its parents, matching either a child's name or,
		// as below, a param holding an actor.
		assertSame(panel, label.IParentFind("panel"));
		assertSame(box, label.GetIRoot());
		box.iParam.XPut("object", label);
		assertSame(label, panel.IParentFind("object"));
		IActor copy = (IActor) label.Clone();
		copy.SetIParent(panel);
		copy.Refresh();
		assertSame(panel.GetActor(), copy.GetActor().getParent());
		List<Object> seen = new ArrayList<>();
		box.iParam.SetChangeEvent("hp", () -> seen.add(box.iParam.Get("hp")));
		// Trace: the put gives 4, RunAction heal runs at once (4+2 = 6), and DoAction queues heal,
		// so seen is [4, 6] until the stages act.
		box.iParam.XPut_RunEvent("hp", 4);
		box.RunAction("heal");
		box.DoAction("heal");
		assertEquals(List.of(4, 6), seen);
		// Off the stage, the queued action runs with the stages' act.
		StageManager.instance.act(0);
		// The act runs the queued heal, 6+2 = 8.
		assertEquals(List.of(4, 6, 8), seen);
	}

	@Test
	public void showsAndHidesPopupsThroughPanelAndWindow() {
		GameAssets.instance.load("pack");
		// getOrCreate keeps one panel per name, so both calls return the same one.
		PopupPanel panel = PopupPanel.getOrCreate("popup");
		assertSame(panel, PopupPanel.getOrCreate("popup"));
		List<String> events = new ArrayList<>();
		panel.setChangeListener("preHide", "test", () -> events.add("preHide"));
		panel.setChangeListener("endHide", "test", () -> events.add("endHide"));
		// Running show plays preShow, which sets shown to 1.
		panel.group.iParam.Run("show");
		assertEquals(1, (int) panel.group.iParam.Get("shown"));
		// playHide runs preHide: shown goes to 0, then the endHide call takes the actor off its
		// parent, while the panel stays registered.
		panel.playHide();
		assertEquals(0, (int) panel.group.iParam.Get("shown"));
		assertNull(panel.group.GetActor().getParent());
		assertTrue(PopupPanel.contains("popup"));
		// hide runs the same actions again and also drops the panel from the registry, so the
		// events repeat once.
		panel.hide();
		assertFalse(PopupPanel.contains("popup"));
		assertEquals(List.of("preHide", "endHide", "preHide", "endHide"), events);

		IGroup first = PopupPanel.getOrCreate("popup").group, other = (IGroup) first.Clone();
		other.SetIRoot(null);
		other.Refresh();
		// Each window binds its group's onShow; running onShow opens it, after which each close
		// unselects one window, first before other.
		new PopupWindow(first);
		new PopupWindow(other);
		first.iParam.SetRun("unselect", () -> events.add("unselect first"));
		other.iParam.SetRun("unselect", () -> events.add("unselect other"));
		first.iParam.Run("onShow");
		other.iParam.Run("onShow");
		PopupWindow.close();
		PopupWindow.close();
		// The first four events come from the panel half above.
		assertEquals(List.of("unselect first", "unselect other"), events.subList(4, events.size()));
	}

	@Test
	public void touchOnButtonRunsItsClickActionThatCallsTheGame() {
		GameAssets.instance.load("pack");
		PopupPanel menu = PopupPanel.getOrCreate("menu");
		menu.playShow();
		List<Object> picked = new ArrayList<>();
		DataStore.instance.addDataListener("picked", picked::add);
		// With a screen height of 1280, screen y 1230 maps to stage y 50, which falls inside the
		// 100x100 button.
		Gdx.graphics = new MockGraphics() {
			@Override public int getHeight() { return 1280; }
		};
		StageManager.instance.resize(720, 1280);
		// The input processor that StageManager hands to Gdx.input (the headless input keeps none).
		StageManager.instance.updater.touchDown(50, 1230, 0, 0);
		StageManager.instance.updater.touchUp(50, 1230, 0, 0);
		// The click showed the popup, and the Global call handed the button actor to the store
		// listener.
		assertEquals(1, (int) PopupPanel.getOrCreate("popup").group.iParam.Get("shown"));
		assertEquals(List.of(menu.group.FindIActor("bt")), picked);
		// The window that the click made binds the popup's show hook.
		assertTrue(menu.group.iParam.Get("onShow") instanceof Runnable);
	}

	@Test
	public void switchesLanguageFromJsonAndCsvTranslations() {
		LocaleManager locale = LocaleManager.instance;
		int[] heard = {0};
		// The listener is told of changes; across two loads and two language switches it hears
		// four.
		locale.addListener(this, () -> heard[0]++);
		GameAssets.instance.load("pack");
		// Setting lang_code switches the text and saves the code in preferences.
		DataStore.instance.XPut_RunEvent("lang_code", "vi");
		assertEquals("Xin chao", locale.getText("hello"));
		assertEquals("vi", AppUtils.instance.getString("lang_code", ""));
		// The CSV package adds bye, and its quoted "Bye, then" keeps the comma as part of the
		// text.
		GameAssets.instance.load("csv");
		assertEquals("Tam biet", locale.getText("bye"));
		// fr exists in neither table, and bye comes back as the English text.
		DataStore.instance.XPut_RunEvent("lang_code", "fr");
		assertEquals("Bye, then", locale.getText("bye"));
		assertEquals(4, heard[0]);
	}

	@Test
	public void togglesSoundAndMusic() {
		GameAssets.instance.load("pack");
		SoundManager sound = new SoundManager();
		// Cleared after loading and creating the manager, so the log holds only the calls made
		// below.
		audioLog.clear();
		sound.setMusic("song");
		DataStore.instance.XPut_RunEvent("is_music", false);
		sound.playSound("beep");
		DataStore.instance.XPut_RunEvent("is_sound", false);
		sound.playSound("beep");
		DataStore.instance.XPut_RunEvent("is_music", true);
		// Trace: music plays, is_music false pauses it, the sound plays, is_sound false makes the
		// next playSound silent, and is_music true plays the music again.
		assertEquals(List.of("Music.play", "Music.pause", "Sound.play", "Music.play"), audioLog);
		assertFalse(SoundManager.isSoundOn());
	}
}
