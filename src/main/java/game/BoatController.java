/*
 * Runs the boats of a defense level. A shared boats group, kept in the data store under "xboats",
 * holds the level number, the timer and the current level definition, and each side boat group
 * holds one BoatController under "model". restoreState registers the start, appear and destroy
 * callbacks and loads the level. startBoats sends each child group of the level either to the fly
 * spawner or to a side boat, adding each ship's "amount" to a static pending count. Each gob
 * destroyed lowers that count, and when it reaches zero finishLevel raises the level and loads it
 * again.
 */
package game;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IActor.IGroup;
import JalneTor.IObject.IActor.ITable;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectSet;

import app.assets.AppUtils;
import app.assets.DataStore;
import app.assets.GameAssets;
import app.assets.PopupPanel;
import i2.GridCell;

public class BoatController {
    private final IGroup boat;
    /**
     * Wave counter shared by every instance: startBoats resets it, each ship raises it by its
     * "amount", and countDownDone lowers it by one per destroyed gob.
     */
    protected static int pendingCount;

    /**
     * Stores itself under "model" so startSideGroup can fetch it from the boat group, and takes
     * the boat actor off the stage until placeOnTile adds it again.
     */
    public BoatController(IGroup boat) {
        this.boat = boat;
        boat.iParam.XPut("model", this);
        boat.GetActor().remove();
    }

    protected static boolean countDownDone() {
        // Decrements before testing, so a count of 3 returns true on the third call; once at zero
        // or below, every further call also returns true.
        return --pendingCount <= 0;
    }

    private void placeOnTile(String gridStr) {
        boat.BaseRefresh();

        // The cell and the flat layer's actor at that cell are stored before "set_tile" runs.
        GridCell grid = parseTileOrDefault(gridStr);
        boat.iParam.XPut("tile", GridLayer.findLayer("flat").getActorAtTile(grid));
        boat.iParam.XPut("grid", grid);
        boat.Run("set_tile");

        ((boat.name.equals("left") || boat.name.equals("right"))
            ? GridLayer.current.objectsGroup
            : GridLayer.current.rootGroup).GetGroup().addActor(boat.GetActor());
        // Left and right boats are added to the objects group and the others to the root group;
        // then the side's own action runs, e.g. "goin_tile_bot".
        boat.Do("goin_tile_" + boat.name);
    }

    private GridCell parseTileOrDefault(String gridStr) {
        // A grid string from the group wins; otherwise the flat layer picks a cell with a
        // comparator chosen by side: ascending x for left, descending x for right, ascending y for
        // bot, and descending y for any other name.
        if (gridStr != null) return GridLayer.parseTile(gridStr);

        FlatTile flat = (FlatTile) GridLayer.findLayer("flat");
        return switch (boat.name) {
            case "left" -> flat.pickCell((a, b) -> compareMAscending(a, b));
            case "right" -> flat.pickCell((a, b) -> compareMDescending(a, b));
            case "bot" -> flat.pickCell((a, b) -> compareNAscending(a, b));
            default -> flat.pickCell((a, b) -> compareNDescending(a, b));
        };
    }

    /**
     * Descending versions swap the arguments, so comparing a cell at y=2 with one at y=5 gives a
     * positive result and orders the y=5 cell first.
     */
    private static int compareNDescending(GridCell a, GridCell b) { return Integer.compare(b.y, a.y); }
    private static int compareNAscending(GridCell a, GridCell b) { return Integer.compare(a.y, b.y); }
    private static int compareMDescending(GridCell a, GridCell b) { return Integer.compare(b.x, a.x); }
    private static int compareMAscending(GridCell a, GridCell b) { return Integer.compare(a.x, b.x); }

    private void spawnGob(IActor gob) {
        // The cell comes from the boat's "tile" ancestor, and the layer that supplies the gob is
        // chosen by the ship's "type".
        GridCell grid = boat.IParentFind("tile").iParam.Get("grid");
        String type = (String) gob.iParam.Get("type");
        int level = (int) gob.iParam.Get("level");
        GridLayer layer = GridLayer.findLayer(type);

        IActor newGob = layer.obtainActor();
        newGob.RunAction("right");
        newGob.iParam.XPut("tile", boat.iParam.Get("tile"));
        newGob.iParam.XPut("boat", boat);
        newGob.iParam.XPut("level", level);

        GridCell tile = new GridCell(grid);
        layer.placeInScene(newGob, tile);
        // The parent chosen by placeInScene is kept before the gob moves into the boat group, so
        // the "fight" callback can put it back there.
        Group fightGroup = newGob.GetActor().getParent();
        boat.GetGroup().addActor(newGob.GetActor());
        boat.iParam.XPut("gob", newGob);
        // Gobs start facing right; on top and right boats they are turned to face left.
        if (boat.name.equals("top") || boat.name.equals("right")) newGob.RunAction("left");

        // When "fight" runs, the gob goes back to its original parent and starts attacking.
        newGob.iParam.SetRun("fight", () -> placeGobActor(newGob, fightGroup, tile));
        boat.Run("gob_appear");
    }

    protected static void finishLevel() {
        // Stores level + 1 through the event-firing put, then reloads the definition, which is
        // capped at the last level.
        int level = (int) getBoats().iParam.Get("level");
        getBoats().iParam.XPut_RunEvent("level", ++level);
        loadLevel();

        DataStore.instance.remove("end_save");
        getBoats().Do("count");
        getBoats().iParam.Run("tut_done");
    }

    /**
     * Removes the table's old children and then reuses toRemove to collect the new paper items;
     * names keeps one item per gob name across all gob types of the level.
     */
    protected static void fillGobTable(ITable table) {
        Group ui = table.GetTable();
        Array<Actor> toRemove = new Array<>(ui.getChildren());

        ObjectSet<String> names = new ObjectSet<>();
        for (Actor actor : toRemove) actor.remove();
        toRemove.clear();

        ((IGroup) getBoats().iParam.Get("obLevel"))
            .ForIChild(gobType -> addPaperItems(names, table, toRemove, gobType));

        table.RefreshGrid(toRemove);
    }

    private static void setBoatsGroup(IGroup group) {
        DataStore.instance.XPut("xboats", group);
    }

    public static void loadLevel() {
        int lvInt = (int) getBoats().iParam.Get("level");

        IGroup levels = (IGroup) GameAssets.instance.getObject("levels_defense");
        // No lower bound is applied. With 10 levels, level 12 loads index 9, so levels past the
        // end replay the last one.
        lvInt = clampLevel(lvInt);
        IActor level = levels.GetIActor(lvInt);

        getBoats().iParam.XPut("obLevel", level);
        getBoats().Run("set_level");
    }

    protected static int clampLevel(int lvInt) {
        IGroup levels = (IGroup) GameAssets.instance.getObject("levels_defense");
        lvInt = Math.min(lvInt, levels.iMap.list.size - 1);
        return lvInt;
    }

    public static void clearBoatActions() {
        getBoats().GetActor().clearActions();
    }

    protected static void saveState(JsonValue saveData) {
        // Does nothing while no boats group is stored; otherwise writes the level and the
        // remaining time under "boats", which restoreState reads back.
        if (getBoats() == null) return;
        JsonValue gameState = new JsonValue(JsonValue.ValueType.object);
        saveData.addChild("boats", gameState);

        float timeLeft = (float) getBoats().iParam.Get("time_count");
        int level = (int) getBoats().iParam.Get("level");

        gameState.addChild("level", new JsonValue(level));
        gameState.addChild("time_count", new JsonValue(timeLeft));
    }

    /** Starts every group of the current level. */
    protected static void startBoats() {
        // Must be reset before dispatch because attachGobSpawn and prepareSpawn add to it.
        pendingCount = 0;
        IGroup levelGroup = (IGroup) getBoats().iParam.Get("obLevel");

        // The three sides are shuffled and each group that is not a fly group takes one off the
        // end as its fallback, so "top" is never a fallback.
        Array<String> sideGroups = Array.with("left", "right", "bot");
        sideGroups.shuffle();
        levelGroup.ForIChild(ship -> dispatchGroup(sideGroups, ship));
    }
    /** Starts fly groups directly and other groups on a side, with a fallback side from the list. */
    private static void dispatchGroup(Array<String> sideGroups, IActor ship) {
        IGroup group = (IGroup) ship;
        if (ship.name.startsWith("fly")) startFlyGroup(group);
        else startSideGroup(group, sideGroups.pop());
    }

    /** Adds a fly group to the boats and starts it. */
    protected static void startFlyGroup(IGroup group) {
        group.ForIChild(BoatController::prepareSpawn);
        getBoats().GetGroup().addActor(group.GetActor());
        group.iParam.SetRun("group_end", () -> removeGroupAndClear(group));
        group.Do("create");
    }

    /** Attaches a group to the boat of its side, places that boat on a tile and sends it off when the group ends. */
    protected static void startSideGroup(IGroup group, String defaultSide) {
        // The group's own "side" setting wins over the fallback.
        String side = (String) group.iParam.Get("side", defaultSide);
        IGroup boatGroup = getBoats().FindIGroup(side);
        BoatController boat = (BoatController) boatGroup.iParam.Get("model");
        group.iParam.XPut("boat", boatGroup);
        group.ForIChild(ship -> attachGobSpawn(boatGroup, boat, ship));
        boatGroup.GetGroup().addActor(group.GetActor());

        boat.placeOnTile((String) group.iParam.Get("grid"));
        boatGroup.iParam.XPut("level", group);
        // When the group ends, it leaves the boat, the boat runs its "goout_tile_" action, and
        // each ship loses its boat and spawn callback.
        group.iParam.SetRun("group_end", () -> finishBoatGroup(boatGroup, group));
    }
    private static void detachGob(IActor gob) {
        gob.iParam.XPut("boat", null);
        gob.iParam.SetRun("new_gob", null);
    }
    private static void finishBoatGroup(IGroup boatGroup, IGroup group) {
        boatGroup.GetGroup().removeActor(group.GetActor());
        boatGroup.Do("goout_tile_" + boatGroup.name);

        group.iParam.XPut("boat", null);
        group.ForIChild(BoatController::detachGob);
    }

    public static IGroup getBoats() {
        return (IGroup) DataStore.instance.Get("xboats");
    }

    protected static void restoreState(JsonValue saveData) {
        // Without a "boats" group in the current root, nothing is wired or loaded.
        setBoatsGroup(GridLayer.current.rootGroup.FindIGroup("boats"));
        if (getBoats() == null) return;
        registerListeners();

        JsonValue gameState = saveData.get("boats");
        // The saved level must be set before loadLevel so that the matching definition is chosen;
        // time_count is restored only after loadLevel has run "set_level".
        if (gameState != null)
            getBoats().iParam.XPut("level", gameState.getInt("level"));

        loadLevel();
        if (gameState != null)
            getBoats().iParam.XPut("time_count", gameState.getFloat("time_count"));
        getBoats().Do("count");
        getBoats().Run("gift_start");
    }

    public static void clearBoatsState() {
        // Clears the stored boats group and the "GobTiles" entry.
        setBoatsGroup(null);
        DataStore.instance.XPut("GobTiles", null);
    }

    private static void spawnGobFor(BoatController boat, IActor ship) { boat.spawnGob(ship); }

    private static void attachGobSpawn(IGroup boatGroup, BoatController boat, IActor ship) {
        ship.iParam.XPut("boat", boatGroup);
        ship.iParam.SetRun("new_gob", () -> spawnGobFor(boat, ship));
        // A ship without "amount" adds 0.
        pendingCount += (int) ship.iParam.Get("amount", 0);
    }

    private static void removeGroupAndClear(IGroup group) {
        getBoats().GetGroup().removeActor(group.GetActor());
        group.ForIChild(BoatController::clearGobSpawn);
    }

    private static void clearGobSpawn(IActor ship) { ship.iParam.SetRun("new_gob", null); }

    private static void prepareSpawn(IActor ship) {
        // On fly groups, "new_gob" hands the ship to FlySpawner instead of to a boat.
        ship.iParam.SetRun("new_gob", () -> destroyActor(ship));
        pendingCount += (int) ship.iParam.Get("amount", 0);
    }

    private static void destroyActor(IActor ship) { FlySpawner.spawn(ship); }

    private static void onGoblinAppear() {
        // Hides the next button and stops the boats' running actions before "appear".
        PopupPanel.getOrCreate("GameUI")
            .FindActor("btNext").setVisible(false);
        getBoats().GetActor().clearActions();
        getBoats().Do("appear");
    }

    private static void onGobDestroyed(IActor gob) {
        // Only the call that brings the count down finishes the level and runs "gift_end".
        if (!countDownDone()) return;
        finishLevel();
        getBoats().Do("gift_end");
    }

    private static void placeGobActor(IActor gob, Group fightGroup, GridCell tile) {
        // Runs as the "fight" callback: the gob goes back to its stored parent, is positioned at
        // the pixel for its cell, and its model starts attacking.
        UnitModel model = (UnitModel) gob.iParam.Get("model");
        fightGroup.addActor(gob.GetActor());
        gob.SetPosition(GridLayer.tileToPixel(tile));
        model.beginAttack();
    }

    private static void addPaperItems(ObjectSet<String> names, ITable table, Array<Actor> toRemove, IActor gobType) {
        for (IActor gob : gobType.IGroup().iMap.list) {
            if (names.contains(gob.name)) continue;

            names.add(gob.name);
            // The type must contain an underscore; the part after the first one becomes the item
            // type, e.g. "gob_archer" gives "archer".
            String type = ((String) gob.iParam.Get("type")).split("_")[1];
            IActor item = table.Obtain("paper");
            item.iParam.XPut("type", type);
            item.iParam.XPut("level", gob.iParam.Get("level"));
            item.RunAction("set_ui");
            toRemove.add(item.GetActor());
        }
    }

    private static void registerListeners() {
        DataStore.instance.SetRun("boats_start", BoatController::startBoats);
        DataStore.instance.SetRun("goblin_appear", () -> onGoblinAppear());
        // The cast picks the ITable consumer type for the listener.
        DataStore.instance.addDataListener("gob_popup_info", (AppUtils.Consumer<ITable>) BoatController::fillGobTable);

        IGroup levels = (IGroup) GameAssets.instance.getObject("levels_defense");
        // Detaches and refreshes the level list, and empties the boats group before any new groups
        // are added.
        levels.SetIRoot(null); levels.Refresh();
        getBoats().GetGroup().clearChildren();

        // Registers the destroy handler on every layer in the current listener list.
        for (GridLayer pool : GridLayer.current.listeners) {
            pool.removeListeners.register("gob_destroy", gob -> onGobDestroyed(gob));
        }
    }
}
