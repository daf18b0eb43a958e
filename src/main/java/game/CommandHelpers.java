/*
 * Static default behaviour for a TargetingModel.TargetingHandler, built on the handler's owning
 * UnitModel, its targets and its next target. The start-check, enter and exit hooks always allow
 * starting or do nothing. start marks the owner attacking and then either engages the first target
 * or idles the next target. In both cases it then runs the board's onLevelUp on the next target.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import i2.GridCell;

// Default behaviour shared by TargetingModel.TargetingHandler implementations.
public final class CommandHelpers {

    public static IActor getUnit(TargetingModel.TargetingHandler modelNode) {
        return modelNode.owner().unit;
    }

    public static IActor getTarget(TargetingModel.TargetingHandler modelNode) {
        return modelNode.chooseTarget(modelNode.targets());
    }

    public static IActor findFreeTarget(TargetingModel.TargetingHandler modelNode, com.badlogic.gdx.utils.Array<IActor> targets) {
        for (IActor it : targets) {
            // Passing true to contains compares by reference, so this returns the first target the
            // owner has not visited, or null for an empty or fully visited list.
            if (!modelNode.owner().visited.contains(it, true)) return it;
        }
        return null;
    }

    public static com.badlogic.gdx.utils.Array<IActor> getWaitingList(TargetingModel.TargetingHandler modelNode) {
        GridLayer rGroup = (ResourceGroup) GridLayer.findLayer("blue");
        GridCell cell = (GridCell) modelNode.nextTarget().iParam.Get("grid");
        // Sorts the blue layer's own actors array in place, so the returned list is that same
        // array, ordered by distance from the next target's cell.
        GridLayer.sortActorsByDistance(rGroup.actors, cell);
        return rGroup.actors;
    }

    public static boolean canStart(TargetingModel.TargetingHandler modelNode) {
        return true;
    }

    public static void onEnter(TargetingModel.TargetingHandler modelNode) {
    }

    public static void start(TargetingModel.TargetingHandler modelNode) {
        UnitModel owner = modelNode.owner();
        owner.attacking = true;
        com.badlogic.gdx.utils.Array<IActor> targets = modelNode.targets();
        if (targets.size > 0) {
            owner.onTargetFound(targets.first());
        } else {
            modelNode.nextTarget().RunAction("idle");
        }
        owner.board.placeable.onLevelUp(modelNode.nextTarget());
    }

    public static void onExit(TargetingModel.TargetingHandler modelNode) {
    }

    public static TargetingModel asBase(TargetingModel.TargetingHandler modelNode) {
        return (TargetingModel) modelNode;
    }

}
