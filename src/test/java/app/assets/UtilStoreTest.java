/*
 * Tests DataStore and StoreUtils: change events and named runnables on a store, parsing text into
 * a type chosen by the key's prefix or by the value already held, and values saved to libGDX
 * preferences in a temporary folder.
 */
package app.assets;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;

/** Issue 2, settings store: values, change events, runs, typed text and saved preferences. */
public class UtilStoreTest {
	static UtilApp app;
	static Path prefs;

	@BeforeClass
	public static void boot() throws Exception {
		prefs = Files.createTempDirectory("utilprefs");
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		// The headless backend resolves the preferences folder against user.home, so the temporary
		// path is made relative to it.
		config.preferencesDirectory = Paths.get(System.getProperty("user.home")).relativize(prefs).toString();
		app = new UtilApp(config);
		new AppUtils();
		JsonSerializer.init();
	}

	@AfterClass
	public static void exit() {
		app.stop();
		// Ends the app before removing the folder its preferences were written to.
		new FileHandle(prefs.toFile()).deleteDirectory();
	}

	@Test
	public void valuesEventsAndRuns() {
		DataStore store = new DataStore();
		store.XPut("gold", 5);
		int[] seen = {0, 0};
		store.SetChangeEvent("gold", "hud", () -> seen[0] = store.<Integer>Get("gold"));
		// gold goes 5+3 = 8, then is set from "12"; each change runs the hud event and stores the
		// new value in seen[0].
		store.XAdd_RunEvent("gold", 3);
		assertEquals(8, seen[0]);
		store.XSet_RunEvent("gold", "12");
		assertEquals(12, seen[0]);
		store.RemoveEvent("gold", "hud");
		// The hud event has been removed, so putting 1 leaves seen[0] at 12.
		store.XPut_RunEvent("gold", 1);
		assertEquals(12, seen[0]);
		store.SetRun("open", () -> seen[1]++);
		StoreUtils.runRunnable(store, "open");
		store.addDataListener("pick", v -> seen[1] += (Integer) v);
		store.put("pick", 10);
		// The open run adds 1 and the pick listener receives 10, which makes 11.
		assertEquals(11, seen[1]);
	}

	@Test
	public void typedValuesFromText() {
		// The key prefix chooses the type: i_ int, f_ float, v2_ Vector2 from "(x,y)", cl_ Color
		// from hex; without a prefix, the text's own form decides.
		assertEquals(12, StoreUtils.parseTyped("i_hp", "12"));
		assertEquals(1.5f, StoreUtils.parseTyped("f_speed", "1.5"));
		assertEquals(new Vector2(1, 2), StoreUtils.parseTyped("v2_pos", "(1,2)"));
		assertEquals(Color.RED, StoreUtils.parseTyped("cl_tint", "ff0000ff"));
		assertEquals(true, StoreUtils.parseTyped("on", "true"));
		assertEquals(3, StoreUtils.parseTyped("n", "3"));
		// Text that does not parse as the prefix asks stays a string.
		assertEquals("abc", StoreUtils.parseTyped("i_bad", "abc"));
		DataStore store = new DataStore();
		store.XPut("speed", 1f);
		// XSet keeps the type already stored: a float stays a float (2f), and an int takes "7.9"
		// as 7.
		store.XSet("speed", "2");
		assertEquals(2f, (Object) store.Get("speed"));
		store.XPut("count", 1);
		store.XSet("count", "7.9");
		assertEquals(7, (Object) store.Get("count"));
	}

	@Test
	public void savedPreferences() {
		// The key is absent at first, so getValueOr returns the given default.
		assertFalse(DataStore.hasKey("util_level"));
		assertEquals(Integer.valueOf(1), DataStore.getValueOr("util_level", 1));
		DataStore.setString("util_level", 4);
		assertTrue(DataStore.hasKey("util_level"));
		// setString writes at once to the "Save" preferences file.
		assertTrue(new FileHandle(prefs.resolve("Save").toFile()).readString().contains("util_level"));
		DataStore.instance.XPut("util_level", 1);
		// getValue still gives 4 after the instance is set to 1, so it reads the saved preference
		// and not the store just changed.
		assertEquals(4, (Object) DataStore.getValue("util_level"));
		DataStore.setString("util_level", "x");
		// A saved value that cannot be read as the default's type falls back to the default.
		assertEquals(Integer.valueOf(1), DataStore.getValueOr("util_level", 1));
	}
}
