package game;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IActor.IGroup;
import JalneTor.IObject.IComponent.IComponent;

/**
 * Carries a unit across the map on a flyer group, then drops it on a grass tile.
 */
public class FlySpawner {

    private final IGroup group;
    private i2.GridCell lastTile;

    public FlySpawner(IGroup group) {
        this.group = group;
        // Registers itself as the group's model so the group holds this spawner.
        group.iParam.XPut("model", this);
        com.badlogic.gdx.scenes.scene2d.Actor sprite = group.GetActor();
        group.iComponents.Add(new IComponent("update") {
            @Override
            public void Update(float delta) {
                IActor host = (IActor) group.iParam.Get("gob");
                if (host == null) return;

                // Tile column under the flyer
                int tileX = (int) (sprite.getX() / 64f);
                // Only move the carried unit when the flyer enters a new column
                if (lastTile.x == tileX) return;

                lastTile.x = tileX;
                UnitModel model = (UnitModel) host.iParam.Get("model");
                model.moveUnit(lastTile);
            }
        });
    }

    private void placeOnGrid(i2.GridCell tile) {
        // Determine direction
        int dir = com.badlogic.gdx.math.MathUtils.random(0, 1) == 0 ? 1 : 0;

        // Get start and end points
        Tile source = GridLayer.current.scheduler;
        // Start and end sit 3 columns in from the map edges, on the target tile's row and layer.
        lastTile = new i2.GridCell(source.minX + 3, tile.y, tile.z);
        i2.GridCell end = new i2.GridCell(source.maxX - 3, tile.y, tile.z);

        if (dir == 1) {
            lastTile.x = source.maxX - 3;
            end.x = source.minX + 3;
        }

        // Set facing left or right depending on dir
        group.GetActor().setScale(dir == 1 ? -1f : 1f, 1f);

        // Move the group to the start point
        group.SetPosition(GridLayer.tileToPixel(lastTile));
        // Set the end tile pixel position
        i2.PixelPos dest = GridLayer.tileToPixel(end);
        group.iParam.XPut("endX", dest.x);
        group.iParam.XPut("endY", dest.y);

        group.Run("start");
    }

    public static void spawn(IActor host) {
        IGroup flyGroup = (IGroup) BoatController.getBoats().Obtain("fly");
        FlySpawner self = new FlySpawner(flyGroup);
        self.setupFly(host);
    }

    /**
     * placeOnGrid must run before placeInScene, because the ally is placed at the start tile it
     * sets.
     */
    private void setupFly(IActor host) {
        IActor tile = ((GrassTile) GridLayer.findLayer("grass")).pickGrassCell();
        group.iParam.XPut("tile", tile);
        i2.GridCell grid = (i2.GridCell) tile.iParam.Get("grid");

        // Create the ally unit
        String layerName = (String) host.iParam.Get("type");
        int level = (int) host.iParam.Get("level");
        GridLayer layer = GridLayer.findLayer(layerName);
        IActor ally = layer.obtainActor();
        ally.RunAction("left");
        ally.iParam.XPut("level", level);

        // Pick the start and end points of the flight
        placeOnGrid(grid);

        // A separate copy of the start cell is kept, so overwriting it when landing leaves
        // lastTile unchanged.
        i2.GridCell offset = new i2.GridCell(lastTile);
        layer.placeInScene(ally, offset);

        // The current parent is saved before the ally is reparented onto the flyer, so it can be
        // put back on landing.
        com.badlogic.gdx.scenes.scene2d.Group prevParent =
                ally.GetActor().getParent();

        // Switch the ally's main part to its flying state
        ally.IGroup().FindIActor("main").Run("fly");

        // Attach listeners after it is placed so there is a model reference
        UnitModel model = (UnitModel) ally.iParam.Get("model");
        FlySpawner self = this;
        // Listening on the board's removals lets the flight stop if the carried unit is removed.
        model.board.removeListeners.register(this, (other) -> {
            self.onTargetChanged(ally, other);
        });

        ally.iParam.SetRun("fight", () -> {
            self.onFlyFinished(model, offset, grid, prevParent, ally);
        });

        // Temporarily move the ally onto the flyer while in transit
        ally.AddToParent(group, false);
        // Offset 128 pixels, two tiles, above the flyer's origin.
        ally.GetActor().setPosition(0, 128);
        // Render the ally behind the flyer
        ally.GetActor().toBack();

        group.iParam.XPut("gob", ally);
        // Flight time is the parent's move_time, default 10, scaled by the host's fly_scale,
        // default 1; 10 × 1.5 gives 15.
        float time = (float) host.GetIParent().iParam.Get("move_time", 10f);
        float scale = (float) host.iParam.Get("fly_scale", 1f);
        group.iParam.XPut("move_time", time * scale);
    }

    private void onTargetChanged(IActor ally, IActor other) {
        // Only reacts when the removed actor is the one being carried.
        if (ally == other) {
            // The carried unit was removed, so stop the flight and drop it
            group.GetActor().clearActions();
            group.Do("drop");
        }
    }

    private void onFlyFinished(UnitModel model, i2.GridCell offset,
                               i2.GridCell grid, com.badlogic.gdx.scenes.scene2d.Group prevParent,
                               IActor ally) {
        // Clear the tile and carried unit references
        group.iParam.XPut("tile", null);
        group.iParam.XPut("gob", null);

        model.board.removeListeners.unregister(this);

        model.moveUnit(grid);
        // Return the ally to its previous parent group
        prevParent.addActor(ally.GetActor());
        ally.SetPosition(GridLayer.tileToPixel(grid));

        // A finished unit keeps the flyer's X instead of the tile's and does not start attacking.
        if (GridLayer.isDone(ally)) {
            // Keep the X position of the flyer
            ally.GetActor().setX(group.GetActor().getX());
            return;
        }

        model.beginAttack();
    }
}
