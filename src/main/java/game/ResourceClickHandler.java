/*
 * Lets one gatherer at a time claim a resource by setting a short res_hold flag on it. The first
 * click sets the flag, clears it again after 0.2, and starts chopping. Another gatherer arriving
 * while the flag is set idles and calls enterNode again after the same delay.
 */
package game;

import JalneTor.IObject.IActor.IActor;

public final class ResourceClickHandler {

    // a resource still on hold sends the gatherer idle and retries shortly after
    public static void handleResourceClick(LeveledUnit.LevelListener listener, IActor resourceActor, Gatherer.GathererAi gatherer) {
        // A resource without res_hold counts as free.
        boolean pending = (boolean) resourceActor.iParam.Get("res_hold", false);
        if (pending) {
            gatherer.unit.RunAction("idle");
            gatherer.unit.Run(() -> {
                gatherer.enterNode(resourceActor);
            }, 0.2f);
            return;
        }
        // The hold is set before startChop and cleared by a timer on the resource itself.
        resourceActor.iParam.XPut("res_hold", true);
        resourceActor.Run(() -> {
            resourceActor.iParam.XPut("res_hold", false);
        }, 0.2f);
        gatherer.startChop(resourceActor);
    }

    public static void resetColor(LeveledUnit.LevelListener listener, IActor actor) {
        actor.iParam.XPut("color", "none");
    }

    public static void clearHold(LeveledUnit.LevelListener listener, IActor actor) {
        // Clears the hold at once instead of waiting for the timer.
        actor.iParam.XPut("res_hold", false);
    }
}
