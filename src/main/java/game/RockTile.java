/*
 * Runs the rock layer and draws each rock into a SpriteCache. The constructor queues the layer in
 * the pending list and makes flat and grass overlay sprites from game-root actors. bindCache
 * stores a per-actor "add_cache" callback that draws the actor group's "img" and "top" actors,
 * then either overlay whose layer has a tile on the rock's cell. Each rock fills its base cell
 * plus a linked tile one z-level up. That upper tile is created on placement, recorded as
 * "mark_grid" and removed with the base. Cells are settled to the ground through dropToGround.
 */
package game;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IActor.IGroup;

import app.assets.AppUtils;

import i2.GridCell;
import i2.PixelPos;

import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Rock layer: draws each rock's sprites, plus the flat and grass overlays,
 * through the cache callback of {@link CachedTileUnit}.
 */
public class RockTile extends CachedTileUnit {
    /**
     * Shared overlay sprites, repositioned for each cell as it is added to the cache.
     */
    private Sprite flatTexture;

    public RockTile() {
        super("rock");
        GridLayer.current.pending.add(this);
        loadTextures();
    }

    private void loadTextures() {
        flatTexture = loadTexture("flat");
        grassTexture = loadTexture("grass");
    }

    private Sprite loadTexture(String name) {
        IActor actor = GridLayer.current.gameRoot.FindIActor(name);
        // Running "s0" comes before reading "drawTexture", which supplies the region for the
        // sprite.
        actor.Run("s0");
        TextureRegion texture = actor.iParam.Get("drawTexture");
        return new Sprite(texture);
    }

    private Sprite grassTexture;

    private void drawActor2(IActor iactor, SpriteCache batch) {
        if (!iactor.GetActor().isVisible()) {
            return;
        }
        TextureRegion texture = iactor.iParam.Get("drawTexture");
        PixelPos stagePos = iactor.GetPosition();
        // Converts the actor's position from its parent's space into the grandparent's space
        // before adding it to the cache.
        iactor.GetActor().getParent().localToParentCoordinates(stagePos);
        batch.add(texture, stagePos.x, stagePos.y);
    }

    private void drawCachedAt(PixelPos leftBottom, Sprite sprite, SpriteCache batch) {
        sprite.setPosition(leftBottom.x, leftBottom.y);
        batch.add(sprite);
    }

    @Override
    public GridCell resolveTile(GridCell gridCell, IActor iactor) {
        return gridRef.dropToGround(gridCell);
    }

    @Override
    public GridCell normalizeTile(GridCell gridCell) {
        // Unlike resolveTile, which passes the given cell itself, this passes a copy to
        // dropToGround, leaving the caller's cell object untouched by that call.
        return gridRef.dropToGround(new GridCell(gridCell));
    }

    @Override
    protected void bindCache(IActor iactor) {
        IGroup group = iactor.IGroup();
        GridCell gridCell = iactor.iParam.Get("grid");
        // Captured once at bind time, 32 px above the group's position, so overlays stay there
        // until the actor is bound again.
        PixelPos leftBottom = group.GetPosition(1).translate(0.0F, 32.0F);
        iactor.iParam.XPut("add_cache", (AppUtils.Consumer<SpriteCache>) (batch) -> {
            drawCell(group, gridCell, leftBottom, batch);
        });
    }

    @Override
    protected void addActorToTile(GridCell baseGrid, IActor iactor) {
        super.addActorToTile(baseGrid, iactor);
        iactor.iParam.XPut("mark_grid",new GridCell(baseGrid).offset(0,0,1));
    }

    @Override
    protected void removeAndFree(IActor iactor) {
        GridCell offsetGrid = iactor.iParam.Get("grid");
        // The freed actor is found from the actor's cell dropped to the ground and then moved one
        // level down, rather than from the actor passed in.
        super.removeAndFree(getActorAtTile(gridRef.dropToGround(new GridCell(offsetGrid)).offset(0,0,-1)));
    }

    @Override
    protected void removeTile(GridCell baseGrid) {
        super.removeTile(baseGrid);
        gridRef.removeTile(new GridCell(baseGrid).offset(0,0,1));
    }

    @Override
    public boolean canBuildAt(GridCell gridCell) {
        // Building needs flat ground at z 0 of this column, no stair on the cell one step up in y,
        // and no rock already on the cell.
        boolean canBuild = findLayer("flat").hasTileAt(gridCell.x, gridCell.y, 0);
        boolean isObstacle = findLayer("stair").hasTile(new GridCell(gridCell).offset(0,1,0));
        boolean isRock = hasTile(gridCell);
        return canBuild && !isObstacle && !isRock;
    }

    @Override
    protected void placeInScene(IActor iactor, GridCell availableCell) {
        super.placeInScene(iactor, availableCell);
        // Also create the linked actor one level up
        gridRef.createTile(new GridCell(availableCell).offset(0,0,1));
    }

    private void drawCell(IGroup iGroup, GridCell grid, PixelPos leftBottom, SpriteCache batch) {
        IActor base = iGroup.FindIActor("img");
        drawActor2(base,batch);
        IActor topLine = iGroup.FindIActor("top");
        drawActor2(topLine,batch);
        if( findLayer("flat").hasTile(grid) ) {
            drawCachedAt(leftBottom,flatTexture,batch);
        }
        if( findLayer("grass").hasTile(grid) ) {
            drawCachedAt(leftBottom,grassTexture,batch);
        }
    }
}
