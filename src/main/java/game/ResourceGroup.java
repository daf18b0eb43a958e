/*
 * Grid layer whose wood, meat, gold and slot counts live as params on the actor named by its key
 * in the world's "colors" group. Its actors array separately holds the items placed on it. Counts
 * load from and save to a JSON object with one int per key. slot_total is reset to 0 on load and
 * is not saved.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.utils.JsonValue;

public class ResourceGroup extends GridLayer {

    protected final static com.badlogic.gdx.utils.Array<String> resourceKeys = com.badlogic.gdx.utils.Array.with(new String[]{"wood", "meat", "gold", "slot"});
    protected IActor actorRef;

    public ResourceGroup(String key) {
        super(key);
        // Requires GridLayer.current to be set and its "colors" group to hold an actor with this
        // layer's key.
        actorRef = GridLayer.current.worldRoot.FindIGroup("colors").FindIActor(key);
    }

    public void addItem(IActor ob) {
        actors.add(ob);
    }

    public void addCount(String key, int count) {
        actorRef.iParam.XAdd_RunEvent(key, count);

    }

    public boolean isEmpty() {
        return actors.isEmpty();
    }

    public void copyStats(IActor ob_res_pawn) {
        for (String k : resourceKeys) {
            // Copies with XPut, not the _RunEvent variant that loadActors uses.
            actorRef.iParam.XPut(k, ob_res_pawn.iParam.Get(k));
        }
    }

    public void removeItem(IActor ob) {
        actors.removeValue(ob, true);

    }

    @Override
    protected void loadActors(JsonValue n) {
        for (String k : resourceKeys) {
            // getInt throws when a key is absent, so saved data must contain all four counts.
            actorRef.iParam.XPut_RunEvent(k, n.getInt(k));
        }
        actorRef.iParam.XPut("slot_total", 0);
    }

    @Override
    protected JsonValue saveActors() {
        JsonValue resource = new JsonValue(JsonValue.ValueType.object);
        for (String k : resourceKeys) {
            resource.addChild(k, new JsonValue((int) actorRef.iParam.Get(k)));
        }
        return resource;
    }


}
