/*
 * Builds bridges from tile actors. An actor whose "state" is s1101 or s1011 starts a run that is
 * followed one cell at a time along x or y, and the run is baked into a cached draw attached to
 * that first actor. For each actor, a cell at or below its level is also recorded, and a
 * translucent black 64x64 sprite is drawn there on the matching layer. gridRef holds a copy of the
 * tiles and is kept in step when tiles are created, placed and removed.
 */
package game;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IComponent.IComponent;

import app.assets.GameAssets;

import com.badlogic.gdx.utils.Array;

import i2.GridCell;
import i2.PixelPos;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;

public class Bridge extends CachedTileUnit {
	private final Array<GridCell> bridgeCells = new Array<GridCell>();
	private final Sprite sprite;

	public Bridge() {
		super("bridge");
		GridLayer.current.dragListeners.add(this);
		sprite = new Sprite(GameAssets.getBlankTexture());
		sprite.setSize(64, 64);
		sprite.setOrigin(32, 32);
		sprite.setColor(0, 0, 0, 0.3f);
	}

	/**
	 * Starting from the parent's "grid" cell, the walk steps by pos and caches each actor it
	 * finds, stopping at the first empty cell. For example, parent (3,5,1) with pos (1,0,0) checks
	 * (4,5,1), then (5,5,1), and so on. The cache id is captured by a component that becomes the
	 * parent's main draw.
	 */
	private void cacheBridge(IActor parent, GridCell pos) {
		GridCell midPos = (GridCell) parent.iParam.Get("grid");
		cacheBatch.beginCache();
		IActor cached = parent;
		while (cached != null) {
			addToCache(cached);
			(midPos = new GridCell(midPos)).add(pos);
			cached = getActorAtTile(midPos);
		}
		int cid = cacheBatch.endCache();
		parent.iComponents.Add(new IComponent("draw_cache") {

			@Override
			public void Draw(Batch batch, float alpha) {
				drawCached(cid, batch, alpha);
			}

		});
		parent.iComponents.SetMainDraw("draw_cache");
		parent.AddToParent(GridLayer.current.objectsGroup, false);
	}

	/**
	 * Returns null when the cell one level down is reserved. Otherwise it descends until gridRef
	 * has a tile, stopping at z 0. From (2,2,3) it checks z 2, then 1, then 0, and returns z 0
	 * even with no tile there; from z 0 it returns z -1 at once.
	 */
	private GridCell findBridgeSpot(GridCell grid) {
		GridCell pos = new GridCell(grid).offset(0, 0, -1);
		if (GridLayer.hasReservedAt(pos))
			return null;
		while (!gridRef.hasTile(pos)) {
			if (pos.z <= 0)
				break;
			pos.z--;
		}
		return pos;
	}

	@Override
	public boolean canBuildAt(GridCell grid) {
		return !hasTile(grid);
	}

	@Override
	protected void cacheActorsAt(GridCell grid) {
		for (GridCell pos : bridgeCells) {
			if (pos.z != grid.z)
				continue;
			// The sprite is offset by 32,32 from the tile's pixel position, and only cells on
			// grid's layer are added.
			PixelPos p = GridLayer.tileToPixel(pos).translate(32, 32);
			sprite.setPosition(p.x, p.y);
			cacheBatch.add(sprite);
		}
	}

	@Override
	protected IActor createActorAt(GridCell tile) {
		IActor actor = super.createActorAt(tile);
		actor.iParam.XPut("layer", -1);
		return actor;
	}

	/**
	 * Everything derived is cleared before rebuilding, so calling this again does not duplicate
	 * cached runs or shadow cells.
	 */
	protected void rebuildBridges() {
		// clear
		for (IActor actor : actorsByLayer.values())
			actor.GetActor().remove();
		actorsByLayer.clear();
		cacheBatch.clear();
		bridgeCells.clear();
		// rebuild
		for (IActor actor : actors) {
			String state = (String) actor.iParam.Get("state");
			if (state.equals("s1101")) {
				GridCell pos = new GridCell(1, 0, 0);
				cacheBridge(actor, pos);
			}
			if (state.equals("s1011")) {
				GridCell pos = new GridCell(0, 1, 0);
				cacheBridge(actor, pos);
			}
			GridCell spot = (GridCell) actor.iParam.Get("grid");
			GridCell bridge = findBridgeSpot(spot);
			if (bridge == null)
				continue;
			bridgeCells.add(bridge);
			// The shadow cell maps to the bridge actor, so tile lookups there resolve to that
			// actor.
			tileMap.put(bridge, actor);
			// Only a layer z with no entry in actorsByLayer gets a new root actor.
			if (!actorsByLayer.containsKey(bridge.z))
				createActorAt(bridge);
		}
		for (IActor root : actorsByLayer.values())
			buildCache(root);
	}

	@Override
	public void onCreated() {
		super.onCreated();
		// Tiles go into gridRef before gridRef.onCreated and before rebuilding, so findBridgeSpot
		// can see them.
		for (GridCell tile : tileMap.keys())
			gridRef.createTile(tile);
		gridRef.onCreated();
		rebuildBridges();
	}

	@Override
	protected void removeTile(GridCell tile) {
		super.removeTile(tile);
		gridRef.destroyTile(tile);
	}

	@Override
	public void placeFinished(IActor actor, GridCell grid) {
		super.placeFinished(actor, grid);
		gridRef.addTile(grid);
	}
}
