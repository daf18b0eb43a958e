package i2;

import com.badlogic.gdx.math.Vector2;

/**
 * A position in pixels. It is a libGDX Vector2, so it goes to scene2d as it is; the other names are
 * the ones the game calls.
 */
public class PixelPos extends Vector2 {
	/**
	 * One shared instance: calling subtract, translate or copyFrom on it changes it for every
	 * reader.
	 */
	public static final PixelPos ZERO = new PixelPos();

	public PixelPos() {
	}

	public PixelPos(float x, float y) {
		super(x, y);
	}

	public PixelPos(Vector2 v) {
		super(v);
	}

	/**
	 * Changes this position in place and returns it.
	 */
	public PixelPos subtract(Vector2 v) {
		sub(v);
		return this;
	}

	public PixelPos translate(float x, float y) {
		add(x, y);
		return this;
	}

	public PixelPos copyFrom(Vector2 v) {
		set(v);
		return this;
	}

	public float distanceTo(Vector2 v) {
		return dst(v);
	}

	/**
	 * The same as distanceTo.
	 */
	public float distance(Vector2 v) {
		return dst(v);
	}

	public float length() {
		return len();
	}
}
