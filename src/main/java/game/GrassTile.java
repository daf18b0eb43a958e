/*
 * Manages grass tiles. On creation, every grass cell without rock is recorded for random picks.
 * Then each grass actor above ground level is moved onto the objects group at layer 0, layerZ -2,
 * when the cell one step up in y has flat ground at z 0 and no rock or grass.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.utils.Array;

import i2.GridCell;

public class GrassTile extends CachedTileUnit {

	private final Array<GridCell> grassCells = new Array<>();

	public GrassTile() {
		super("grass");
	}

	private void spreadGrass(IActor actor) {
		GridCell pos = (GridCell) actor.iParam.Get("grid");
		// Ground-level actors never spread.
		if (pos.z == 0)
			return;
		// needs a flat tile at ground level
		pos = new GridCell(pos).offset(0, 1, 0);
		GridLayer flatLayer = GridLayer.findLayer("flat");
		if (!flatLayer.hasTileAt(pos.x, pos.y, 0))
			return;
		// check rock hole
		GridLayer rockLayer = GridLayer.findLayer("rock");
		if (rockLayer.hasTile(pos))
			return;
		// spread
		if (!hasTile(pos)) {
			actor.iParam.XPut("layer", 0);
			actor.iParam.XPut("layerZ", -2);
			actor.AddToParent(GridLayer.current.objectsGroup, false);
		}
	}

	@Override
	protected void clearAll() {
		super.clearAll();
		grassCells.clear();
	}

	@Override
	public boolean canBuildAt(GridCell grid) {
		// A cell reserved in any layer is refused even when the base check passes.
		return super.canBuildAt(grid) && !GridLayer.hasReservedAt(grid);
	}

	public IActor pickGrassCell() {
		// Picks from the cells gathered in onCreated; clearAll empties that list.
		return getActorAtTile(grassCells.random());
	}

	@Override
	public void onCreated() {
		super.onCreated();
		for (GridCell pos : tileMap.keys()) {
			GridLayer rockLayer = GridLayer.findLayer("rock");
			if (rockLayer.hasTile(pos))
				continue;
			grassCells.add(pos);
		}
		for (IActor actor : actors) {
			spreadGrass(actor);
		}
	}
}
