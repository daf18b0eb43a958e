/*
 * Provides static libGDX helpers: one-shot timer tasks, frame and fixed time steps, reading
 * internal files, recursive file search, logging, exception-swallowing runners with fallbacks,
 * vibration and posting work to the render thread. It also declares small functional interfaces, a
 * mutable Holder and a Rect that parses "(x,y,z,w)" text. The preference methods are instance
 * methods over the "Save" preferences, reached through the static instance field that each
 * constructor call overwrites. So an AppUtils must be built after Gdx.app exists and before
 * getString, hasKey or putString are used.
 */
package app.assets;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import com.badlogic.gdx.files.FileHandle;

public class AppUtils {
	public static AppUtils instance;

    /**
     * The Runnable is wrapped in a Timer.Task that fires once after delay seconds; the returned
     * task can be cancelled before it runs.
     */
    public static Timer.Task scheduleTask(Runnable action, float delay) {
		return Timer.schedule(new Timer.Task() {
			@Override
			public void run() {
				action.run();
			}
		}, delay);
	}

	public static float getDeltaTime() {
		return Gdx.graphics.getDeltaTime();
	}

	public static float getFixedStep() {
		// Always 1/60 ≈ 0.0167 s, independent of the real frame time from getDeltaTime.
		return 1f / 60f;

	}

	public static FileHandle getFile(String path) {
		return Gdx.files.internal(path);
	}

	public static String readText(String path) {
		return getFile(path).readString();
	}

	/**
	 * Recurses into directories and skips entries whose extension() equals "DS_Store"; an empty extension
	 * matches every file.
	 */
	public static Array<FileHandle> findFiles(FileHandle file, String extension) {
		// Results keep the order of file.list(), with a directory's matches placed where that
		// directory was listed. The extension is compared without its dot, so "png" matches
		// "a.png".
		Array<FileHandle> arr = new Array<FileHandle>();
		FileHandle[] children = file.list();
		for (FileHandle fi : children) {
			if (fi.extension().equals("DS_Store"))
				continue;
			if (fi.isDirectory()) {
				arr.addAll(findFiles(fi, extension));
			} else {
				if (extension.equals("") || fi.extension().equals(extension)) {
					arr.add(fi);
				}
			}
		}

		return arr;
	}

	public static void logInfo(Object string) {
		// Concatenating with "" turns a null argument into "null" instead of throwing.
		Gdx.app.log("log", string + "");
	}

	public static void logError(Object e) {
		Gdx.app.error("error", e + "");

	}

	public interface BiFunction<T, A, B> {
		T function(A a, B b);
	}

	public static <T> T runOrDefault(ResultAction<T> run, ResultAction<T> def) {
		return runOrFallback(run, def, false);
	}

	/**
	 * Only Exception is caught, so Errors propagate; if action2 also throws, that exception
	 * reaches the caller.
	 */
	public static <T> T runOrFallback(ResultAction<T> action, ResultAction<T> action2, boolean log) {
		try {
			return action.Run();
		} catch (Exception e) {
			if (log) {
				e.printStackTrace();
			}
			return action2.Run();
		}
	}

	public interface ResultAction<T> {
		T Run();
	}

	public static void runSafely(Action a) {
		runSafelyLogged(a, false);
	}

	public static void runSafelyLogged(Action a, boolean log) {
		try {
			// Any Exception from the action is swallowed; log only decides whether its stack trace
			// is printed.
			a.Run();
		} catch (Exception e) {
			if (log)
				e.printStackTrace();
		}
	}

	public interface Action {
		void Run();
	}

	public static void vibrate(int timeMs) {
		// Zero or negative durations are ignored, and platform failures are swallowed by
		// runSafely.
		if (timeMs <= 0)
			return;
		runSafely(() -> vibrateNative(timeMs));
	}

	private static void vibrateNative(int timeMs) {
		Gdx.input.vibrate(timeMs);
	}

	public static void postRunnable(Runnable r) {
		// The runnable runs later on the render thread, before the next frame is rendered.
		Gdx.app.postRunnable(r);
	}

	public interface Function<T, A> {
		T function(A a);

	}

	public AppUtils() {
		instance = this;

	}

	public static class Holder<T> {
		private T t;

		public Holder(T t) {
			this.set(t);
		}

		public T get() {
			return t;
		}

		public void set(T t) {
			this.t = t;
		}
	}

	private final Preferences prefs;

	{
		// The instance initializer runs before the constructor body, so prefs exists before
		// instance is published.
		prefs = Gdx.app.getPreferences("Save");
	}

	public String getString(String name, String defValue) {
		return prefs.getString(name, defValue);
	}

	public boolean hasKey(String name) {
		return prefs.contains(name);
	}

	public void putString(String name, String val) {
		prefs.putString(name, val);
		// Flushing on every put persists each value at once, at the cost of one write per call.
		prefs.flush();
	}

	public static void putPref(String name, String val) {
		// This writes a local file named by name, overwriting it; it does not touch prefs, so
		// hasKey and getString won't see the value.
		Gdx.files.local(name).writeString(val, false);
	}

	public interface TriConsumer<T, U, G> {
		void accept(T t, U u, G g);
	}

	public interface BiConsumer<T, U> {

		void accept(T t, U u);

	}

	public interface Consumer<T> {
		void accept(T t);
	}

	public static class Rect {
		public float x, y, z, w;

		public Rect(String array) {
			// For "(1.5,2,3,4)", the parentheses are stripped and the split gives four parts.
			// Fewer than four parts throws ArrayIndexOutOfBoundsException; non-numeric parts throw
			// NumberFormatException.
			String[] split = array.replace("(", "").replace(")", "").split(",");
            x = Float.parseFloat(split[0]);
            y = Float.parseFloat(split[1]);
            z = Float.parseFloat(split[2]);
            w = Float.parseFloat(split[3]);
		}

		@Override
		public String toString() {
			// This produces the same format the constructor parses, so a Rect round-trips through
			// its string.
			return "(" + x + "," + y + "," + z + "," + w + ")";
		}

	}

}
