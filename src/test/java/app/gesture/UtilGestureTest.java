package app.gesture;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

import app.assets.UtilApp;
import i2.PixelPos;

/** Issue 2, gestures: taps and their count, long press, pan and fling, two-pointer pinch, velocity. */
public class UtilGestureTest {
	static UtilApp app;
	final List<String> log = new CopyOnWriteArrayList<>();

	final GestureHandler.GestureListener listener = new GestureHandler.NoopGestureListener() {
		public boolean zoomStop(float x, float y, int count, int button) { return log.add("tap " + count); }
		public boolean longPress(float x, float y) { return log.add("longPress"); }
		public boolean pan(float x, float y, float dx, float dy) { return log.add("pan " + dx); }
		public boolean panStop(float x, float y, int pointer, int button) { return log.add("panStop"); }
		public boolean tap(float vx, float vy, int button) { return log.add("fling"); }
		public boolean zoom(float from, float to) { return log.add("zoom " + from + ">" + to); }
		public boolean pinch(PixelPos a, PixelPos b, PixelPos c, PixelPos d) { return log.add("pinch"); }
		public void onLongPress() { log.add("pinchStop"); }
	};

	@BeforeClass
	public static void boot() {
		app = new UtilApp(new HeadlessApplicationConfiguration());
	}

	@AfterClass
	public static void exit() {
		app.stop();
	}

	@Test
	public void tapsAreCounted() {
		GestureHandler handler = new GestureHandler(20, 5, 5, 0.15f, listener);
		for (int x : new int[] {10, 15, 100}) {
			handler.touchDown(x, 10, 0, 0);
			assertTrue(handler.touchUp(x, 10, 0, 0));
		}
		assertEquals(List.of("tap 1", "tap 2", "tap 1"), log);
	}

	@Test
	public void longPressTakesTheTouch() throws Exception {
		GestureHandler handler = new GestureHandler(20, 0.4f, 0.05f, 0.15f, listener);
		handler.touchDown(10, 10, 0, 0);
		for (int i = 0; i < 200 && log.isEmpty(); i++) Thread.sleep(10);
		assertEquals(List.of("longPress"), log);
		assertFalse(handler.touchDragged(80, 10, 0));
		assertFalse(handler.touchUp(80, 10, 0, 0));
		assertEquals(List.of("longPress"), log);
	}

	@Test
	public void dragPansThenFlings() {
		GestureHandler handler = new GestureHandler(20, 5, 5, 0.15f, listener);
		handler.touchDown(0, 0, 0, 0);
		assertFalse(handler.touchDragged(10, 0, 0));
		handler.touchDragged(50, 0, 0);
		handler.touchDragged(80, 0, 0);
		handler.touchUp(80, 0, 0, 0);
		assertEquals(List.of("pan 40.0", "pan 30.0", "panStop", "fling"), log);
	}

	@Test
	public void twoPointersPinchThenPan() {
		GestureHandler handler = new GestureHandler(20, 5, 5, 0.15f, listener);
		handler.touchDown(0, 0, 0, 0);
		handler.touchDown(100, 0, 1, 0);
		handler.touchDragged(200, 0, 1);
		assertFalse(handler.touchUp(200, 0, 1, 0));
		handler.touchDragged(5, 0, 0);
		assertEquals(List.of("pinch", "zoom 100.0>200.0", "pinchStop", "pan 5.0"), log);
	}

	@Test
	public void velocityIsMeanDeltaOverMeanGap() {
		GestureHandler.VelocityTracker tracker = new GestureHandler.VelocityTracker();
		tracker.start(0, 0, 0);
		for (int i = 1; i <= 12; i++) tracker.update(10 * i, -5 * i, 16_000_000L * i);
		assertEquals(625, tracker.getVelocityX(), 0.01f);
		assertEquals(-312.5f, tracker.getVelocityY(), 0.01f);
	}
}
