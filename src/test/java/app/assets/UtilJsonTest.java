/*
 * Tests JsonSerializer and ReflectionCopier on small nested classes: writing only the fields that
 * differ from their defaults, reading that JSON back, class and field aliases from mini.json, deep
 * copying, and text-valued params that IParam parses by key. A single headless app is shared by
 * the whole class and ended afterwards.
 */
package app.assets;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.JsonValue;

import JalneTor.IObject.IParam;

/** Issue 2, JSON object serialisation: write, read back, mini.json defaults and deep copy. */
public class UtilJsonTest {
	public enum Kind { Foot, Horse }

	public static class Part {
		public String id = "";
		public int level = 1;
	}

	/**
	 * Its field defaults are the baseline that the writer compares against; cache is transient, so
	 * it must neither be written nor copied.
	 */
	public static class Unit {
		public String name = "unit";
		public int hp = 10;
		public float speed = 1;
		public Kind kind = Kind.Foot;
		public Part main = new Part();
		public Array<Part> parts = new Array<>();
		public ArrayMap<String, Integer> stats = new ArrayMap<>();
		public transient int cache;
	}

	/**
	 * Every field except the arrays starts unset, so reading must create note, extra and labels
	 * itself.
	 */
	public static class Notes {
		public Array<String> tags = new Array<>();
		public Array<Kind> kinds = new Array<>();
		public String note;
		public Part extra;
		public ArrayMap<String, String> labels;
	}

	static UtilApp app;

	@BeforeClass
	public static void boot() {
		app = new UtilApp(new HeadlessApplicationConfiguration());
		// The copier is made before init, in the same order the program uses at start.
		new ReflectionCopier();
		JsonSerializer.init();
	}

	@AfterClass
	public static void exit() {
		app.stop();
	}

	/**
	 * Changes hp, kind, main.id, one part's level and stats, and sets cache; name and speed keep
	 * their defaults.
	 */
	static Unit unit() {
		Unit unit = new Unit();
		unit.hp = 7;
		unit.kind = Kind.Horse;
		unit.main.id = "sword";
		unit.parts.add(new Part());
		unit.parts.get(0).level = 3;
		unit.stats.put("atk", 5);
		unit.cache = 9;
		return unit;
	}

	@Test
	public void writesChangedFields() {
		JsonValue json = JsonSerializer.toJsonObject(unit(), null);
		assertEquals(Unit.class.getName(), json.getString("class"));
		assertEquals(7, json.getInt("hp"));
		assertEquals("Horse", json.getString("kind"));
		assertEquals("sword", json.get("main").getString("id"));
		assertEquals(3, json.get("parts").get(0).getInt("level"));
		assertEquals(5, json.get("stats").getInt("atk"));
		// name and speed are left out because they equal the defaults, and cache because it is
		// transient.
		assertFalse(json.has("name") || json.has("speed") || json.has("cache"));
	}

	@Test
	public void readsBack() {
		String text = JsonSerializer.toJsonObject(unit(), null).toJson(com.badlogic.gdx.utils.JsonWriter.OutputType.json);
		// substring(1) drops the opening brace, so an unknown key goes in front of the real ones;
		// reading must skip it.
		Unit unit = JsonSerializer.loadAs("{\"unknown\":1," + text.substring(1));
		assertEquals(7, unit.hp);
		assertEquals(Kind.Horse, unit.kind);
		// Fields missing from the JSON keep what the constructor gave them: name "unit",
		// main.level 1.
		assertEquals("unit", unit.name);
		assertEquals("sword", unit.main.id);
		assertEquals(1, unit.main.level);
		assertEquals(3, unit.parts.get(0).level);
		assertEquals(Integer.valueOf(5), unit.stats.get("atk"));
		assertEquals(0, unit.cache);
	}

	/** mini.json is read from the working directory, or else from the class path, where this test puts it. */
	@Test
	public void miniJsonDefaults() throws Exception {
		// Writes into the folder the test classes are loaded from, which is on the class path.
		FileHandle mini = new FileHandle(new File(new File(UtilJsonTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "mini.json"));
		mini.writeString("{\"Unit\":\"" + Unit.class.getName() + "\",\"h\":\"hp\"}", false);
		JsonSerializer.JsonDefaults before = JsonSerializer.defaults;
		try {
			// init reads mini.json; the file is deleted in finally so that later inits never see
			// it, even if init throws.
			JsonSerializer.init();
		} finally {
			mini.delete();
		}
		// The alias "Unit" resolves to the class and "h" to hp; the earlier defaults are put back
		// before the assert, so a failure there leaves no aliases behind.
		Unit unit = JsonSerializer.loadAs("{\"class\":\"Unit\",\"h\":3}");
		JsonSerializer.defaults = before;
		assertEquals(3, unit.hp);
	}

	@Test
	public void copiesDeep() {
		Unit source = unit();
		Unit copy = ReflectionCopier.copy(source);
		assertEquals(7, copy.hp);
		assertEquals(Kind.Horse, copy.kind);
		assertEquals("sword", copy.main.id);
		assertEquals(3, copy.parts.get(0).level);
		assertEquals(Integer.valueOf(5), copy.stats.get("atk"));
		assertEquals(0, copy.cache);
		// The nested objects are new instances, and a later put into the source map leaves the
		// copy at 5.
		assertNotSame(source.main, copy.main);
		assertNotSame(source.parts.get(0), copy.parts.get(0));
		source.stats.put("atk", 1);
		assertEquals(Integer.valueOf(5), copy.stats.get("atk"));
	}

	/** Param definitions, read as text and then parsed by their keys. */
	@Test
	public void readsValuesInContainers() {
		// Values are held as text ("5") or as JSON numbers and booleans; after Refresh, Get
		// returns Integer 5, Float 1.5f and Boolean true.
		IParam param = JsonSerializer.readAs(JsonSerializer.loadJson("{dataMap:{i_hp:\"5\",name:\"hero\",speed:1.5,on:true}}"), IParam.class);
		param.Refresh();
		assertEquals(5, (Object) param.Get("i_hp"));
		assertEquals("hero", (Object) param.Get("name"));
		assertEquals(1.5f, (Object) param.Get("speed"));
		assertEquals(true, (Object) param.Get("on"));
	}

	/** Value items of arrays, fields that start unset, and containers holding null. */
	@Test
	public void readsValueItemsAndUnsetFieldsAndKeepsNulls() {
		// Unquoted items are strings or enum names according to the element type of each array.
		Notes notes = JsonSerializer.loadAs("{class:" + Notes.class.getName() + ",tags:[a,b],kinds:[Horse],note:hi,extra:{level:4}}");
		assertEquals(Array.with("a", "b"), notes.tags);
		assertEquals(Array.with(Kind.Horse), notes.kinds);
		assertEquals("hi", notes.note);
		assertEquals(4, notes.extra.level);
		notes.tags.add(null);
		notes.labels = new ArrayMap<>();
		notes.labels.put("gone", null);
		notes.labels.put("kept", "x");
		JsonValue json = JsonSerializer.toJsonObject(notes, null);
		// The null added to tags is written as a JSON null at index 2 rather than dropped.
		assertTrue(json.get("tags").get(2).isNull());
		assertEquals("x", json.get("labels").getString("kept"));
		Notes copy = ReflectionCopier.copy(notes);
		assertNull(copy.tags.get(2));
		// The copy keeps the null in the array and the key that maps to null.
		assertTrue(copy.labels.containsKey("gone"));
	}
}
