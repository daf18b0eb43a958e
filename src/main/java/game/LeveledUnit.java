/*
 * Grid layer for units that carry a colour and a level. Colour and level come from saved JSON in
 * applyData, chop_count and hp come in loadActor, and all four are written back through statKeys.
 * initColor registers each placed unit with the ResourceGroup layer named by its colour, and
 * removeActor takes it out again. Removing the player's last unit of their colour runs
 * "Game_Lose". A subclass that implements LevelListener is called on level-up during colour setup
 * and on reset during removal.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import app.game.PopupWindow;

import com.badlogic.gdx.utils.JsonValue;

import app.assets.DataStore;

import i2.GridCell;

public abstract class LeveledUnit extends GridLayer {
    protected final Tile levelRef = current.scheduler;

    /**
     * The keys saved by writeExtraData; on load, color and level are restored in applyData and
     * chop_count and hp in loadActor.
     */
    protected static final com.badlogic.gdx.utils.Array<String> statKeys =
            com.badlogic.gdx.utils.Array.with(new String[]{"color", "level", "chop_count", "hp"});

    public LeveledUnit(String name) {
        super(name);
    }

    /**
     * The colour name must name a ResourceGroup layer. For example, if your_color is "red" and the
     * last red unit is removed, Game_Lose runs.
     */
    protected static void applyColorRule(IActor gob) {
        String colorName = (String) gob.iParam.Get("color");
        String playerColor = (String) DataStore.instance.Get("your_color");

        // Get color info and remove this unit from that color's list
        ResourceGroup ru = (ResourceGroup) findLayer(colorName);
        ru.removeItem(gob);

        // If the unit belongs to your color and that color has no units left,
        // then it is gameover time
        if (colorName.equals(playerColor) && ru.isEmpty()) {
            DataStore.instance.RunEvent("Game_Lose");
        }
    }

    private void refreshLevel(IActor gob) {
        runSetLevel(gob);
    }

    @Override
    protected void clearAll() {
        // Actors are disposed while the list is still filled, before super.clearAll runs.
        for (IActor actor : actors) {
            actor.Dispose();
        }
        super.clearAll();
    }

    @Override
    public boolean canBuildAt(GridCell grid) {
        // The base check must pass, and the cell must have neither a placed nor a reserved actor.
        return super.canBuildAt(grid)
                && !hasPlacedAt(grid)
                && !hasReservedAt(grid);
    }

    /**
     * Holds zero or one actor; the "tail" chain is not followed here.
     */
    protected com.badlogic.gdx.utils.Array<IActor> collectActors(GridCell grid) {
        com.badlogic.gdx.utils.Array<IActor> collected = new com.badlogic.gdx.utils.Array<>();
        IActor previous = getActorAtTile(grid);
        if (previous != null) {
            collected.add(previous);
        }
        return collected;
    }

    protected void runSetLevel(IActor gob) {
        gob.RunAction("set_level");
    }

    @Override
    protected IActor loadActor(JsonValue node) {
        IActor actor = super.loadActor(node);
        restoreValue("chop_count", node, actor);
        restoreValue("hp", node, actor);
        return actor;
    }

    @Override
    protected void applyData(IActor gob, JsonValue node) {
        restoreValue("color", node, gob);
        restoreValue("level", node, gob);
    }

    @Override
    protected void writeExtraData(IActor organism, JsonValue dataObject) {
        copyKeysToData(statKeys, dataObject, organism);
    }

    @Override
    protected void removeActor(IActor gob) {
        if (this instanceof LevelListener) {
            LevelListener listener = (LevelListener) this;
            listener.onLevelReset(gob);
        }

        // Fix color numbers when a unit of that color is removed from board
        applyColorRule(gob);

        PopupWindow.closeIfOwner(gob);

        super.removeActor(gob);
    }

    @Override
    public void placeInScene(IActor gob, GridCell grid) {
        super.placeInScene(gob, grid);

        // Level visuals are applied at once, and "set_level" is then bound to refreshLevel, which
        // runs the set_level action again.
        runSetLevel(gob);

        LeveledUnit self = this;
        gob.iParam.SetRun("set_level", () -> {
            self.refreshLevel(gob);
        });
    }

    @Override
    protected void initColor(IActor actor) {
        if (this instanceof LevelListener) {
            LevelListener listener = (LevelListener) this;
            listener.onLevelUp(actor);
        }

        // Store the resource color object reference in the organism
        String colorName = (String) actor.iParam.Get("color");
        // The colour actor is looked up in worldRoot's "colors" group. obColor is stored only when
        // it is found, but the unit joins its ResourceGroup either way.
        IActor color = current.worldRoot
                .FindIGroup("colors")
                .FindIActor(colorName);
        if (color != null) {
            actor.iParam.XPut("obColor", color);
        }

        // Register the unit with its color group
        ResourceGroup ru = (ResourceGroup) findLayer(colorName);
        ru.addItem(actor);
    }

    @Override
    public void placeFinished(IActor actor, GridCell at) {
        super.placeFinished(actor, at);

        UnitModel model = (UnitModel) actor.iParam.Get("model");
        // Actors without a "model" are placed with no attack, tail-follow or greeting.
        if (model == null) return;

        // The attack starts before the tail follows.
        model.beginAttack();
        model.followTail();

        // Play the greeting once the unit is placed
        actor.Run("greeting");
    }

    /**
     * Layers implement this to react to level changes; onLevelSet is not called in this class.
     */
    public interface LevelListener {
        void onLevelUp(IActor gob);

        void onLevelSet(IActor gob, Gatherer.GathererAi ai);

        void onLevelReset(IActor gob);
    }
}
