/*
 * Lets several actors share one grid cell as a singly linked chain. tileMap holds the head, and
 * each actor points to the next through its "tail" parameter. registerActor appends to the end of
 * the chain, collectActors walks it, and removeActor resets the actor's model before unlinking it.
 * Every added actor gets a model from createModel, and "targetID" and "state" are saved and
 * restored with its data. The layer also listens to drags: dropping an own-colour actor on another
 * actor makes its model target that actor.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;

import app.assets.DataStore;
import app.assets.StringHelper;

import i2.GridCell;

/**
 * Base class for layers whose actors stack on one grid cell: each actor links
 * to the next one through its "tail" parameter, and each gets its own model.
 */
public abstract class StackableTile extends LeveledUnit {
    protected static final Array<String> stateKeys = Array.with("targetID", "state");

    public StackableTile(String unitName) {
        super(unitName);
        // Registering in dragListeners is what routes drops to onTileMove.
        GridLayer.current.dragListeners.add(this);
    }

    @Override
    public void onReady() {
        // Refresh colour and model of every actor
        StringHelper.forEachItem(actors, this::resetActor);
    }

    @Override
    protected void onTileMove(IActor actor, IActor hostActor) {
        if (DataStore.instance.Get("obDrag_cancel") != null || GridLayer.isDestroying(actor)) {
            // Cancelled drags and drags of actors being destroyed only show the info popup for the
            // actor dropped on.
            GridLayer.showInfoPopup(hostActor);
        } else if (GridLayer.isOwnColor(actor)) {
            UnitModel model = (UnitModel) actor.iParam.Get("model");
            // markVisible is set only for the duration of onTargetFound.
            model.markVisible = true;
            model.onTargetFound(hostActor);
            model.markVisible = false;
        } else {
            GridLayer.showInfoPopup(hostActor);
        }
    }

    @Override
    protected Array<IActor> collectActors(GridCell gridCell) {
        Array<IActor> collection = new Array<>();
        // Returns the chain from head to tail; an empty cell gives an empty array.
        for (IActor current = getActorAtTile(gridCell); current != null; current = current.iParam.Get("tail")) {
            collection.add(current);
        }
        return collection;
    }

    protected void appendToStack(IActor actor) {
        GridCell gridCell = actor.iParam.Get("grid");
        IActor safeTail = null;
        // Walks to the last actor in the chain; the new actor becomes its tail, or the head when
        // the cell is empty.
        for (IActor current = getActorAtTile(gridCell); current != null; current = current.iParam.Get("tail")) {
            safeTail = current;
        }
        if (safeTail == null) {
            // A copy keys the cell: the actor's own "grid" changes in place as it moves.
            tileMap.put(new GridCell(gridCell), actor);
        } else {
            safeTail.iParam.XPut("tail", actor);
        }
    }

    /**
     * Each actor's colour is refreshed, and its model, if any, starts attacking again.
     */
    protected void resetActor(IActor iactor) {
        iactor.RunAction("set_color");
        UnitModel model = (UnitModel) iactor.iParam.Get("model");
        if (model != null) {
            model.beginAttack();
        }
    }

    protected void removeFromStack(IActor iactor) {
        IActor prev = null;
        GridCell gridCell = iactor.iParam.Get("grid");
        IActor current = getActorAtTile(gridCell);
        // The actor must be in the chain at its own cell; the walk relies on meeting it before the
        // chain ends.
        while (current != iactor) {
            prev = current;
            current = current.iParam.Get("tail");
        }
        IActor nextActor = current.iParam.Get("tail");
        // Example chain A→B→C: removing B links A to C, removing A makes B the head, and removing
        // a lone actor drops the cell from tileMap.
        if (prev == null) {
            if (nextActor != null) {
                IActor newHead = nextActor;
                tileMap.put(nextActor.iParam.Get("grid"), newHead);
            } else {
                tileMap.remove(gridCell);
            }
        } else {
            prev.iParam.XPut("tail", nextActor);
        }
        // Clearing the removed actor's tail stops it from still pointing into the chain.
        current.iParam.XPut("tail", null);
    }

    @Override
    protected void applyData(IActor iactor, JsonValue json) {
        super.applyData(iactor, json);
        GridLayer.restoreKeys(stateKeys, json, iactor);
    }

    @Override
    protected void writeExtraData(IActor iactor, JsonValue json) {
        super.writeExtraData(iactor, json);
        GridLayer.copyKeysToData(stateKeys, json, iactor);
    }

    @Override
    protected void removeActor(IActor iactor) {
        UnitModel model = iactor.iParam.Get("model");
        if (model != null) {
            model.reset();
        }
        // The model is reset before the actor leaves the chain and the base class removes it.
        removeFromStack(iactor);
        super.removeActor(iactor);
    }

    protected abstract UnitModel createModel(IActor actor);

    @Override
    protected void removeTile(GridCell baseGrid) {
    }

    @Override
    protected void registerActor(GridCell baseGrid, IActor actor) {
        // Unlike the base class, registration appends to the cell's chain instead of taking the
        // cell alone.
        appendToStack(actor);
        actors.add(actor);
    }

    @Override
    protected void addActorToTile(GridCell baseGrid, IActor actor) {
        super.addActorToTile(baseGrid, actor);
        // The model is created after the base class has placed the actor.
        createModel(actor);
    }
}
