/*
 * Grid layer whose actors are drawn through one shared libGDX SpriteCache. placeInScene gives each
 * actor an "add_cache" hook, and buildCache records every non-building actor on one z level into a
 * cache id and attaches a draw component that replays it. Each tile's animation is chosen by a
 * neighbour key ("s" plus four 0/1 digits). These keys are recomputed around any cell that is
 * placed, removed or finishes building, and onGridChanged runs after each such change.
 */
package game;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IComponent.IComponent;

import com.badlogic.gdx.utils.ObjectMap;

import app.assets.AppUtils;

import i2.GridCell;
import i2.PixelPos;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public abstract class CachedTileUnit extends GridLayer {
    /**
     * Shared by every cache id this layer creates; clearAll clears and disposes it.
     */
    protected final SpriteCache cacheBatch = new SpriteCache();

    protected final Tile gridRef = current.scheduler;

    /**
     * Keyed by z level, so a later createActorAt on the same z replaces the earlier entry.
     */
    protected final ObjectMap<Integer, IActor> actorsByLayer = new ObjectMap<>();

    public CachedTileUnit(String name) {
        super(name);

        // Each instance adds itself to current.layers as soon as it is constructed.
        current.layers.add(this);
    }

    /**
     * Reads the actor's "drawTexture" and current position at the moment of caching, so later
     * moves are not reflected in that cache id.
     */
    private static void drawActor(IActor actor, SpriteCache cached) {
        TextureRegion texture = actor.iParam.Get("drawTexture");
        PixelPos position = actor.GetPosition();
        cached.add(texture,
                position.x,
                position.y);
    }

    @Override
    protected void clearAll() {
        super.clearAll();

        cacheBatch.clear();
        cacheBatch.dispose();

        actorsByLayer.clear();
    }

    /**
     * Only the z of grid is compared; x and y are ignored and buildings are skipped. This must run
     * between beginCache and endCache, as buildCache does.
     */
    protected void cacheActorsAt(i2.GridCell grid) {
        for (IActor actor : actors) {
            if (!isBuilding(actor)) {
                i2.GridCell tile = (i2.GridCell) actor.iParam.Get("grid");
                if (tile.z == grid.z) {
                    addToCache(actor);
                }
            }
        }
    }

    protected void addToCache(IActor actor) {
        actor.iParam.Run1("add_cache", cacheBatch);
    }

    /**
     * A SpriteCache cannot draw while the outer Batch is open, so the batch is ended here and
     * restarted afterwards. An id of -1 skips all of this.
     */
    protected void drawCached(int cacheId, Batch batch, float alpha) {
        // If no cache exists then don't try to draw anything
        if (cacheId == -1) return;

        // Flush the current batch before drawing the cache
        batch.end();

        // GL_BLEND with GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
        com.badlogic.gdx.Gdx.gl.glEnable(GL20.GL_BLEND);
        com.badlogic.gdx.Gdx.gl.glBlendFunc(
                GL20.GL_SRC_ALPHA,
                GL20.GL_ONE_MINUS_SRC_ALPHA);

        // Use the outer batch's projection; alpha applies to the whole cache
        cacheBatch.setProjectionMatrix(batch.getProjectionMatrix());
        // The cache is tinted white with only the alpha applied.
        cacheBatch.setColor(1f, 1f, 1f, alpha);
        cacheBatch.begin();

        // Draw every cached item
        cacheBatch.draw(cacheId);

        cacheBatch.end();

        com.badlogic.gdx.Gdx.gl.glDisable(GL20.GL_BLEND);

        // Resume the outer batch
        batch.begin();
    }

    /**
     * Returns 0 for a finished actor and 1 for an empty cell or any build_state other than "done".
     * A missing build_state defaults to "done", so it counts as 0.
     */
    protected int cellState(GridCell cell) {
        IActor actor = getActorAtTile(cell);
        if (actor == null) {
            return 1;
        }
        String status = (String) actor.iParam.Get("build_state", "done");
        return status.equals("done") ? 0 : 1;
    }

    /**
     * Digits follow the neighborCells order: left, +y, right, -y. For example, empty left, done
     * above, building right and done below give "s1010".
     */
    protected String buildStateKey(GridCell grid) {
        StringBuilder result = new StringBuilder("s");
        for (GridCell it : neighborCells(grid)) {
            result.append(cellState(it));
        }
        return result.toString();
    }

    /**
     * Each neighbour is built from a fresh copy of tile, offset by one step along x or y with z
     * unchanged.
     */
    protected com.badlogic.gdx.utils.Array<GridCell> neighborCells(GridCell tile) {
        return com.badlogic.gdx.utils.Array.with(
                new GridCell[]{
                        new GridCell(tile).offset(-1, 0, 0),
                        new GridCell(tile).offset(0, 1, 0),
                        new GridCell(tile).offset(1, 0, 0),
                        new GridCell(tile).offset(0, -1, 0),
                });
    }

    /**
     * The hook captures this actor, so calling "add_cache" with any SpriteCache adds this actor's
     * texture to it.
     */
    protected void bindCache(IActor actor) {
        actor.iParam.XPut("add_cache", (AppUtils.Consumer<SpriteCache>) (cached) -> {
            drawActor(actor, cached);
        });
    }

    /**
     * The holder sits at grid (0,0,z) and pixel zero. buildCache reads only its z, and each cached
     * actor keeps its own position.
     */
    protected IActor createActorAt(i2.GridCell tile) {
        IActor gob = obtainActor();
        gob.iParam.XPut("grid", new i2.GridCell(0, 0, tile.z));
        gob.SetPosition(PixelPos.ZERO);
        actorsByLayer.put(tile.z, gob);
        return gob;
    }

    /**
     * A change at one cell alters the keys of its four neighbours, so five cells are refreshed.
     */
    protected void refreshAround(i2.GridCell tile) {
        refreshAt(tile);
        for (GridCell it : neighborCells(tile)) {
            refreshAt(it);
        }
    }

    /**
     * Empty hook that subclasses override; it runs after every creation, removal, placement and
     * build end.
     */
    protected void onGridChanged() {
    }

    /**
     * endCache returns the id that the draw component captures, and the component replays it on
     * every Draw.
     */
    protected void buildCache(IActor actor) {
        i2.GridCell grid = (i2.GridCell) actor.iParam.Get("grid");
        cacheBatch.beginCache();
        cacheActorsAt(grid);
        int cacheId = cacheBatch.endCache();

        actor.iComponents.Add(new IComponent("draw_cache") {
            @Override
            public void Draw(Batch batch, float alpha) {
                // The batch colour is the actor's colour with its alpha multiplied by the parent
                // alpha.
                com.badlogic.gdx.graphics.Color color = iActor.GetActor().getColor();
                batch.setColor(
                        color.r,
                        color.g,
                        color.b,
                        color.a * alpha);
                drawCached(cacheId, batch, alpha);
            }
        });
        actor.iComponents.SetMainDraw("draw_cache");
        actor.AddToParent(current.objectsGroup, false);
    }

    /**
     * The key is stored as "state" and also used as the action name, so the actor's actions are
     * looked up as s0000 through s1111.
     */
    protected void applyStateAnim(IActor tile) {
        i2.GridCell cell = (i2.GridCell) tile.iParam.Get("grid");
        String key = buildStateKey(cell);
        tile.iParam.XPut("state", key);
        tile.RunAction(key);
    }

    protected void refreshAt(i2.GridCell tile) {
        IActor actor = getActorAtTile(tile);
        if (actor != null) {
            applyStateAnim(actor);
        }
    }

    @Override
    public void onCreated() {
        // Every actor gets its key first, and only then is onGridChanged called once.
        for (IActor actor : actors) {
            applyStateAnim(actor);
        }
        onGridChanged();
    }

    @Override
    protected void removeTile(i2.GridCell grid) {
        // Runs after super.removeTile, so the neighbours' keys are computed from the updated grid.
        super.removeTile(grid);
        refreshAround(grid);
        onGridChanged();
    }

    @Override
    protected void placeInScene(IActor actor, i2.GridCell tile) {
        // The pixel position is x*64 and (y+z)*64, so tile (2,3,1) lands at (128,256).
        current.addToStage(actor);
        // Move the actor to the specified tile location
        actor.GetActor().setPosition(tile.x * 64, (tile.y + tile.z) * 64);

        // Store its position in the grid table
        addActorToTile(tile, actor);
        attachListeners(actor);
        initColor(actor);

        placeable.onLevelUp(actor);

        // Bound last, after the actor is on the stage and registered at its tile.
        bindCache(actor);
    }

    @Override
    protected void startBuilding(i2.GridCell grid) {
        super.startBuilding(grid);

        // The actor is looked up after super.startBuilding, so one must already be registered at
        // grid.
        getActorAtTile(grid).AddToParent(current.objectsGroup, false);
    }

    @Override
    public void placeFinished(IActor actor, i2.GridCell to) {
        super.placeFinished(actor, to);

        // The neighbour keys change once the actor sits at its destination cell.
        refreshAround(to);
        onGridChanged();
    }

    @Override
    protected void onBuildEnd(IActor actor) {
        refreshAround((i2.GridCell) actor.iParam.Get("grid"));
        current.addToStage(actor);
        onGridChanged();

        // The layer registered as "flat" must be a FlatTile, or this cast fails; its foam cache is
        // rebuilt after each build end.
        FlatTile flat = (FlatTile)
                GridLayer.findLayer("flat");
        flat.buildFoamCache();
    }
}
