package JalneTor.IObject.IActor;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;

/** A group that lays its children out in a grid, row by row from the top left. */
public class ITable extends IGroup {
	public int column = 1;
	public float space = 0;

	/** Children added or removed are laid out again, as a table does. */
	@Override
	protected Actor NewActor() {
		return new GGroup() {
			@Override
			protected void childrenChanged() {
				RefreshLayout();
			}
		};
	}

	public Group GetTable() {
		return GetGroup();
	}

	/** The table holds exactly these cells, laid out as each joins. */
	public void RefreshGrid(Array<Actor> cells) {
		GetGroup().clearChildren();
		for (Actor cell : cells) GetGroup().addActor(cell);
	}

	/** Places the visible children in cells as large as the largest of them. */
	public void RefreshLayout() {
		Array<Actor> cells = new Array<>();
		float width = 0, height = 0;
		for (Actor cell : GetGroup().getChildren()) {
			// Hidden children are skipped and keep their old place.
			if (!cell.isVisible()) continue;
			cells.add(cell);
			width = Math.max(width, cell.getWidth());
			height = Math.max(height, cell.getHeight());
		}
		// column is the count of cells per row, which this division needs above zero; 5 cells in 2
		// columns make 3 rows.
		int rows = (cells.size + column - 1) / column;
		for (int i = 0; i < cells.size; i++)
			cells.get(i).setPosition(i % column * (width + space), (rows - 1 - i / column) * (height + space));
		actor.setSize(Math.min(cells.size, column) * (width + space) - space, rows * (height + space) - space);
	}
}
