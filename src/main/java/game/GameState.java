/*
 * Holds the game world: every grid layer keyed by map name, the shared scene groups, and the
 * comparators that give actors their draw order. The constructor detaches the two asset groups and
 * looks up the scene groups. initEntities then creates the scheduler and registers each layer.
 * After that, loadState, updateAll, saveState and dispose all walk the layers in registration
 * order. Saving and loading mirror each other: each layer writes and reads the JSON child named by
 * its mapName, and boat state is stored alongside. The listener helpers pass a key and callback to
 * every layer in workers.
 */
package game;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IActor.IGroup;
import JalneTor.IObject.IComponent.IShader;

import com.badlogic.gdx.utils.JsonWriter.OutputType;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.OrderedMap;
import com.badlogic.gdx.utils.JsonValue;

import app.assets.AppUtils;
import app.assets.DataStore;
import app.assets.GameAssets;
import app.assets.JsonSerializer;
import app.game.ObjectCostHelper;
import i2.GridCell;

import java.util.Comparator;

public class GameState {

    /**
     * Orders actors for drawing; two actors compare equal only when every key in the chain ties.
     */
    public static final Comparator<IActor> actorOrder = (actor, other)-> compareActors(actor,
            other );
    /**
     * Gives scene2d actors the same order by comparing their IActor wrappers, so both kinds sort
     * alike.
     */
    public static final Comparator<com.badlogic.gdx.scenes.scene2d.Actor> drawableOrder =
            (drawable, other)-> compareDrawables(drawable, other );

    public IActor yourColor;
    public Tile scheduler;
    /**
     * An OrderedMap, so every pass over the layers follows the order in which initEntities
     * registered them.
     */
    protected final ObjectMap<String,GridLayer> entities = new OrderedMap<String,GridLayer>();
    protected final Array<GridLayer> pending = new Array<GridLayer>();

    protected final Array<GridLayer> buildings = new Array<GridLayer>();
    protected final Array<GridLayer> dragListeners = new Array<GridLayer>();
    protected final Array<GridLayer> touchListeners = new Array<GridLayer>();
    /**
     * Layers whose placeable and removeListeners sets receive the listener helpers below; Gatherer
     * adds itself here through current.workers when it is constructed.
     */
    protected final Array<GridLayer> workers = new Array<GridLayer>();
    protected final Array<GridLayer> idlers = new Array<GridLayer>();
    public final Array<CachedTileUnit> layers = new Array<CachedTileUnit>();
    protected final Array<GridLayer> listeners = new Array<GridLayer>();

    /**
     * Fetched from the asset store as soon as the object is created, before the constructor body
     * runs; the constructor then detaches both groups.
     */
    public final IGroup gameRoot = (IGroup) GameAssets.instance.getObject("obGame");
    public final IGroup dragRoot = (IGroup) GameAssets.instance.getObject("ref_obDrag");
    public final Array<String> colorNames = new Array<String>();

    public IGroup rootGroup;
    public IGroup worldRoot;
    public IGroup objectsGroup;
    public final com.badlogic.gdx.scenes.scene2d.Group flatLayer;

    public GameState(IGroup root) {
        rootGroup = root;
        detachActor(gameRoot);
        detachActor(dragRoot);
        worldRoot = (IGroup) rootGroup.GetIRoot();
        objectsGroup = rootGroup.FindIGroup("objects");
        flatLayer = (com.badlogic.gdx.scenes.scene2d.Group)rootGroup.FindActor("flat");

        // Each actor under gameRoot gets its cost list set up once here, before any layer is
        // registered.
        for (IActor actor : gameRoot.iMap.list) {
            ObjectCostHelper.initCostList(actor);
        }
    }

    private static Integer compareGrid(
            GridCell gridA,
            GridCell gridB,
            IActor actorA,
            IActor actorB,
            com.badlogic.gdx.scenes.scene2d.Actor drawA,
            com.badlogic.gdx.scenes.scene2d.Actor drawB) {
        // The diagonal key is row minus col, so cells on the same diagonal tie and fall through to
        // layerZ; row is the cell's z and col its y. For example, (y 2, z 5) and (y 0, z 3) both
        // give 3.
        return compareChain(-gridA.y + gridA.z, -gridB.y + gridB.z , () -> compareLayerZ(actorA,
                actorB, drawA, drawB));
    }

    // Draw order: layer, grid diagonal, layerZ, y, then layer_front.
    private static int compareActors(IActor actorA, IActor actorB) {
        com.badlogic.gdx.scenes.scene2d.Actor  drawA = actorA.GetActor();
        com.badlogic.gdx.scenes.scene2d.Actor  drawB = actorB.GetActor();
        GridCell gridA = (GridCell)actorA.iParam.Get("grid");
        GridCell gridB = (GridCell)actorB.iParam.Get("grid");
        return compareChain(((Integer)actorA.iParam.Get("layer" , 0)) , ((Integer)
                actorB.iParam.Get("layer" , 0)) , ()-> compareGrid(gridA,
                gridB, actorA, actorB, drawA, drawB));
    }

    private static int compareDrawables(com.badlogic.gdx.scenes.scene2d.Actor drawA,
                                        com.badlogic.gdx.scenes.scene2d.Actor drawB) {
        return (actorOrder.compare(IActor.GetIActor(drawA), IActor
                .GetIActor(drawB)));
    }

    /**
     * Compares one key as floats, so Integer keys are widened first. Only a tie runs next, so
     * later keys are evaluated lazily. With NaN neither test holds, and the chain also falls
     * through. Example: layers 2 and 1 return 1 without reaching the grid; layers 1 and 1 go on to
     * compareGrid.
     */
    protected static int compareChain(float compA, float compB,
                                      AppUtils.ResultAction<Integer> next) {
        if (compA > compB) {
            return 1;
        } else if (compA < compB) {
            return -1;
        } else {
            Integer result = next.Run();
            return result.intValue();
        }
    }

    /**
     * Ends the chain: actors that tie on every key compare as 0, which leaves their relative order
     * to the sort.
     */
    private static Integer zeroOrder() {
        return 0;
    }

    private static Integer compareFrontLayers(IActor actorA, IActor
            actorB) {
        return compareChain(((Integer)actorA.iParam.Get("layer_front"
                , 0)) , ((Integer)actorB.iParam.Get("layer_front" , 0)) , ()-> zeroOrder());
    }

    private static Integer compareY(com.badlogic.gdx.scenes.scene2d.Actor drawA,
                                    com.badlogic.gdx.scenes.scene2d.Actor drawB, IActor actorA,
                                    IActor actorB) {
        // Y is negated, so the actor with the lower y compares greater and sorts later: y 10
        // against y 30 gives -10 > -30, which returns 1.
        return compareChain(-drawA.getY(), -drawB.getY(), () ->
                compareFrontLayers(actorA, actorB));
    }

    private static Integer compareLayerZ(IActor actorA, IActor actorB,
                                         com.badlogic.gdx.scenes.scene2d.Actor drawA, com
                                                 .badlogic.gdx.scenes.scene2d.Actor drawB) {
        return compareChain(((Integer)actorA.iParam.Get("layerZ" , 0)) , ((
                Integer)actorB.iParam.Get("layerZ" , 0)) , ()-> compareY(drawA, drawB,
                actorA, actorB));
    }

    /**
     * Registers action under key in every worker layer's placeable set; to undo it,
     * removeDragListener must be given the same key.
     */
    public void addDragListener(Object key, AppUtils.Consumer<IActor>
            action) {
        for (GridLayer layer : workers) {
            layer.placeable.register(key, action);
        }
    }

    /**
     * Registers in every worker layer's removeListeners set; removeTouchListener with the same key
     * undoes it.
     */
    public void addTouchListener(Object key, AppUtils.Consumer<IActor>
            action) {
        for (GridLayer layer : workers) {
            layer.removeListeners.register(key, action);
        }
    }

    /**
     * Clears every layer, then the scheduler, then the shader state. scheduler is only set by
     * initEntities, so initEntities must have run first.
     */
    public void dispose() {
        for (GridLayer layer : entities.values()) {
            layer.clearAll();
        }
        scheduler.clearAll();
        IShader.Clear();
    }

    protected void addToStage(IActor actor) {
        flatLayer.addActor(actor.GetActor());
    }

    /**
     * Searches the layers in list order and returns the first actor on the cell, so earlier layers
     * win when several share a tile. Returns null for an empty list or when nothing matches.
     */
    public IActor findActorAt(GridCell grid,
                              Array<GridLayer> layerList) {
        for (GridLayer layer : layerList) {
            IActor actor = layer.getActorAtTile(grid);
            if (actor != null) {
                return actor;
            }
        }
        return null;
    }

    /**
     * The cast is unchecked: the caller's T decides the type, and a wrong T fails with
     * ClassCastException where the result is assigned. An unregistered name gives null.
     */
    public <T extends GridLayer> T getEntity(String mapName) {
        return (T)entities.get(mapName);
    }

    protected void initEntities() {
        scheduler = new Tile();
        // The chosen colour's name comes from the data store and is looked up inside the world's
        // "colors" group.
        String yourColorName = DataStore.instance.Get("your_color");
        yourColor =
                worldRoot.FindIGroup("colors").FindIActor(yourColorName);
        // One resource layer per colour, "none" included, registered before the tile and unit
        // layers.
        for (String colorName : Array.with(new String[]{"blue", "red", "yellow", "purple", "none"})) {
            registerEntity(new ResourceGroup(colorName));
        }
        registerEntity(new FlatTile());
        registerEntity(new RockTile());
        registerEntity(new GrassTile());
        registerEntity(new StairTile());
        registerEntity(new Bridge());
        registerEntity(new DecoGroup());
        registerEntity(new StructureUnit("house"));
        registerEntity(new CastleUnit());
        registerEntity(new ArcherGroup("tower"));
        registerEntity(new GoldMine());
        registerEntity(new ResTree());
        registerEntity(new Sheep());
        registerEntity(new Pig());
        registerEntity(new CowGroup());
        registerEntity(new Gatherer("pawn"));
        registerEntity(new UnitType("archer"));
        registerEntity(new AttackUnit("warrior"));
        registerEntity(new HealerGroup("healer"));
        registerEntity(new Warrior());
        registerEntity(new GobTorch());
        registerEntity(new Tnt());
        registerEntity(new Barrel());
        registerEntity(new Gulden());
        registerEntity(new Golem());
    }

    /**
     * Keyed by mapName; a later layer with the same mapName replaces the earlier one, so each name
     * maps to a single layer.
     */
    protected void registerEntity(GridLayer layer) {
        entities.put(layer.mapName, layer);
    }

    public void loadState(String jsonFile) {
        // An empty file name loads nothing, and no layer's onCreated is called.
        if (jsonFile.isEmpty()) {
            return;
        }
        JsonValue data = JsonSerializer.loadJson(jsonFile);
        // A layer with no child under its mapName receives null from JsonValue.get.
        for (GridLayer layer : entities.values()) {
            layer.load(data.get(layer.mapName));
        }
        BoatController.restoreState(data);
        // A separate second pass, so every layer and the boats are loaded before any layer's
        // onCreated runs.
        for (GridLayer layer : entities.values()) {
            layer.onCreated();
        }
    }

    public void removeDragListener(Object key) {
        for (GridLayer layer : workers) {
            layer.placeable.unregister(key);
        }
    }

    public void removeTouchListener(Object key) {
        for (GridLayer layer : workers) {
            layer.removeListeners.unregister(key);
        }
    }

    protected void detachActor(IActor actor) {
        actor.SetIRoot(null);
        actor.Refresh();
    }

    public void updateAll() {
        for (GridLayer layer : entities.values()) {
            layer.onReady();
        }
    }

    public String saveState() {
        // Adds one child per layer under its mapName, then the boat state, mirroring loadState;
        // the result is written in libGDX's minimal output form.
        JsonValue data = new JsonValue(JsonValue.ValueType.object);
        for (GridLayer layer : entities.values()) {
            data.addChild(layer.mapName, layer.toData());
        }
        BoatController.saveState(data);
        return data.toJson(OutputType.minimal);
    }
}
