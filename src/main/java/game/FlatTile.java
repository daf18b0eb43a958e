/*
 * Manages flat ground tiles and the foam drawn around them. Actors whose state is not s0000 are
 * kept as foam targets, and before the cached tiles are drawn the shared animated foam frame is
 * drawn centred on each target. The first tile may go anywhere; each later one needs a free cell
 * with non-negative x and y next to an existing tile. buildFoamCache bakes flat, grass and rock
 * actors, buildings excluded, into one cache drawn through the first flat actor.
 */
package game;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IComponent.IComponent;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectSet;

import app.assets.AppUtils;
import app.assets.DataStore;

import i2.GridCell;

import com.badlogic.gdx.graphics.Color;

import java.util.Comparator;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class FlatTile extends CachedTileUnit{
	private final IActor foamActor;
	/**
	 * Holds scene actors. An actor is added when placed, removed when its state becomes s0000, and
	 * removed again when released.
	 */
	private final ObjectSet<Actor> foamTargets = new ObjectSet<>();
	public FlatTile() {
		super("flat");
		foamActor = GridLayer.current.gameRoot.FindIActor("foam");
	}
	@Override
	public void placeActor(IActor actor, GridCell tile){
		super.placeActor(actor, tile);
		foamTargets.add(actor.GetActor());
		gridRef.addTile(tile);
	}
	
	@Override
	public GridCell resolveTile(GridCell grid, IActor actor){
		return grid;
	}
	@Override
	public boolean canBuildAt(GridCell grid){
		// An empty layer skips the bounds and adjacency checks, so the first tile can start
		// anywhere.
		if (actors.isEmpty())
			return true;
		return !hasTile(grid) && inBounds(grid)
				&& touchesLand(grid);
	}
	@Override
	protected void drawCached(int cid, Batch batch, float a) {
		// Foam is drawn first so the cached tiles sit on top of it.
		drawFoam(batch, a);
		super.drawCached(cid, batch, a);
	}
	@Override
	protected void applyStateAnim(IActor actor) {
		super.applyStateAnim(actor);
		String state = (String) actor.iParam.Get("state");
		if(state.equals("s0000"))foamTargets.remove(actor.GetActor());
		else foamTargets.add(actor.GetActor());
	}
	public void drawFoam(Batch batch, float alpha) {
		// The foam actor advances one fixed step per draw call, so its animation speed follows how
		// often this is drawn. Its current frame is also published under "trFoam".
		float delta = AppUtils.getFixedStep();
		foamActor.GetActor().act(delta);
		TextureRegion foamTile = foamActor.iParam.Get("drawTexture");
		DataStore.instance.XPut("trFoam", foamTile);
		for(Actor target : foamTargets){
			// Alignment 1 is centre, so each foam frame is centred on its target.
			float cx = target.getX(1), cy = target.getY(1);
			batch.draw(foamTile, cx-foamTile.getRegionWidth()/2.0F, cy-foamTile.getRegionHeight()/2.0F);
		}
	}
	public GridCell pickCell(Comparator<GridCell> order) {
		Array<GridCell> tiles = tileMap.keys().toArray();
		// Array.sort is stable, so shuffling first puts cells that compare equal in random order.
		// At least one tile is required, because get(0) on an empty array throws.
		tiles.shuffle();//randomly
		tiles.sort(order);
		return tiles.get(0);
	}
	protected boolean touchesLand(GridCell grid) {
		// A radius-1 ring is enough: any neighbouring tile counts as land.
		for (GridCell adj : GridLayer.ringTiles(grid, 1))
			if (hasTile(adj))
				return true;
		return false;
	}
	public void buildFoamCache() {
		cacheBatch.clear();
		Array<IActor> cacheList = new Array<>(actors);
		cacheList.addAll(GridLayer.findLayer("grass").actors);
		cacheList.addAll(GridLayer.findLayer("rock").actors);
		// Sorting before the cache begins fixes draw order across the three layers.
		cacheList.sort(GameState.actorOrder);
		cacheBatch.beginCache();
		for (IActor actor : cacheList) {
			if (GridLayer.isBuilding(actor))
				continue;
			actor.iParam.Run1("add_cache", cacheBatch);
		}
		int cid = cacheBatch.endCache();
		// The cache is built even with no flat actors, but without one there is no actor to attach
		// the draw component to.
		if(actors.isEmpty())return;
		IActor actor = actors.get(0);
		actor.iComponents.Add(new IComponent("draw_cache") {
			@Override
			public void Draw(Batch batch, float a) {
				Color color = actor.GetActor().getColor();
				// The actor's colour is used with its alpha scaled by the parent alpha, so fading
				// the actor fades the whole cache.
				batch.setColor(color.r, color.g, color.b, color.a*a);
				drawCached(cid, batch, a);
			}
		});
		actor.iComponents.SetMainDraw("draw_cache");
		actor.AddToParent(GridLayer.current.objectsGroup, false);
	}
	protected boolean inBounds(GridCell grid) {
		// Only the lower bound is checked here.
		return grid.x >= 0 && grid.y >= 0;
	}

	@Override
	public void onCreated() {
		super.onCreated();
		for (GridCell tile : tileMap.keys())
			gridRef.createTile(tile);
		gridRef.onCreated();
	}
	
	@Override
	protected void releaseActor(IActor actor){
		super.releaseActor(actor);
		foamTargets.remove(actor.GetActor());
	}
	@Override
	protected void removeTile(GridCell tile){
		super.removeTile(tile);
		gridRef.destroyTile(tile);
	}

	@Override
	public void placeFinished(IActor actor, GridCell grid) {
		super.placeFinished(actor, grid);
		// Neighbours are refreshed before gridRef learns of the new tile.
		refreshAround(grid);
		gridRef.addTile(grid);
	}
}
