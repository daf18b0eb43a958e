package i2;

import com.badlogic.gdx.math.GridPoint3;

/**
 * A cell of the board: x column, y row, z level. It is a libGDX GridPoint3 (equals and hashCode
 * included, so it keys maps); the other names are the ones the game calls.
 */
public class GridCell extends GridPoint3 {
	public GridCell() {
	}

	public GridCell(int x, int y, int z) {
		super(x, y, z);
	}

	/**
	 * Copies the cell, so the new one changes independently of the source.
	 */
	public GridCell(GridPoint3 cell) {
		super(cell);
	}

	/** Moves this cell and returns it. */
	public GridCell offset(int dx, int dy, int dz) {
		add(dx, dy, dz);
		return this;
	}

	public GridCell subtract(GridPoint3 cell) {
		sub(cell);
		return this;
	}

	/**
	 * Straight-line distance over all three axes: (0,0,0) to (3,4,0) is 5.
	 */
	public float distanceTo(GridPoint3 cell) {
		return dst(cell);
	}
}
