/*
 * Drives one grid unit's movement and combat, storing itself under "model" in the actor's params
 * so other code can reach it. Actor events registered as named runs feed an attack loop. A target
 * is set and remembered as a "name:index" id, MoveHelper walks path nodes toward it, and
 * AttackMoveHelper steps to an edge node beside it and plays the attack. Each attack end repeats
 * that step until the target is gone or out of range. Losing the target clears it and sends the
 * unit back to its stored "mark_grid".
 */
package game;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.utils.Array;

import feedback.Feedback;
import i2.GridCell;
import i2.PixelPos;

public class UnitModel extends GridLayer {
    /**
     * target is null when the unit has none; setTarget and clearTarget keep it in step with the
     * "targetID" param.
     */
    public IActor unit , target;
    /**
     * attacking is set by restoreTarget and gates onStun, and other models read it. markVisible
     * decides whether the mark is shown, whether pops give feedback, and whether a new target is
     * reached by path (stepMove) or attacked straight away (advance).
     */
    protected boolean attacking, isHero, markVisible;
    protected StackableTile board;
    protected MoveHelper moveHelper;
    protected TileMover mover;
    protected final Tile pathFinder = GridLayer.current.scheduler;
    protected MoveHelper attackHelper;

    /**
     * Order matters: unit must be set before createHelpers, because MoveHelper captures the unit's
     * "grid" as its origin when built. The TileMover is read back from "tileMove" right after it
     * is constructed, so it must end up stored there.
     */
    public UnitModel(IActor template) {
        unit = template;
        unit.iParam.XPut("model" , this);
        // The layer named after the actor must be a StackableTile, or the cast throws.
        board = (StackableTile) GridLayer.findLayer(template.name);
        new TileMover(unit);
        mover = unit.iParam.Get("tileMove");
        mover.init();
        isHero = GridLayer.isOwnColor(template);
        createHelpers();
        registerActions();
    }

    //################## static ################

    protected static void showMark(GridCell grid) {
        // Reuses the one "mark" actor under the root group: sets its grid and position, re-adds it
        // to the root group, and plays its click action.
        IActor mark = GridLayer.current.rootGroup.IRootFind("mark");
        mark.iParam.XPut("grid" , grid);
        mark.SetPosition(GridLayer.tileToPixel(grid));
        GridLayer.current.rootGroup.GetGroup().addActor(mark.GetActor());
        mark.DoAction("click");
    }

    protected static GridCell findFreeNear(GridCell gridCell) {
        int maxRadius = 3;
        // Tries rings of radius 1, 2 and 3 in that order, so any hit at distance 1 wins over
        // farther cells; returns null when all three rings give nothing.
        for(int radius = 1 ; radius <= maxRadius ; radius++) {
            GridCell free = findFreeAtRange(gridCell , radius);
            if(free != null)
                return free;
        }
        return null;
    }

    protected static GridCell findFreeAtRange(GridCell gridCell, int radius) {
        // Returns the first ring tile, in ringTiles order, for which isTileBlocked reports true.
        for(GridCell grid : GridLayer.ringTiles(gridCell , radius)) {
            if(GridLayer.isTileBlocked(grid))
                return grid;
        }
        return null;
    }

    protected static GridCell gridOf(IActor unit) {
        GridCell iGrid = unit.iParam.Get("grid");
        Tile.PathNode node = unit.iParam.Get("node");
        // A unit on a path has a "node", and that node's cell is preferred, so the result follows
        // the unit mid-move.
        if(node == null)
            return iGrid;
        return node.cell;
    }

    protected static IActor findActorById(String actorId) {
        // Parses the form actorId builds, e.g. "castle:3" gives layer "castle" and index 3; the
        // name must contain no ':', and a non-numeric index makes parseInt throw.
        String[] parts = actorId.split(":");
        String name = parts[0];
        int index = Integer.parseInt(parts[1]);
        return GridLayer.findLayer(name).getActorByIndex(index);
    }

    protected static String actorId(IActor unit) {
        GridLayer tile = GridLayer.findLayer(unit.name);
        return unit.name + ":" + tile.indexOfActor(unit);
    }

    //################ setup #################

    protected void registerActions() {
        unit.iParam.SetRun("stun" , this::onStun);
        unit.iParam.SetRun("atk_start" , this::startAttack);
        unit.iParam.SetRun("on_atk" , this::onAttack);
        unit.iParam.SetRun("atk_end" , this::onAttackEnd);
    }

    protected void createHelpers() {
        moveHelper = new MoveHelper();
        attackHelper = new AttackMoveHelper();
    }

    //############### move to tile ##############

    protected void moveToGrid(GridCell targetGrid) {
        // Paths from the unit's current grid to node 1 of the target cell's nodes; the request is
        // queued on the shared scheduler, and the callback runs once a path exists.
        GridCell iGrid = unit.iParam.Get("grid");
        Tile tiles = GridLayer.current.scheduler;
        tiles.obtainPath(iGrid , tiles.getNodes(targetGrid).get(1) , true ,
                (path)-> moveAlongPath(path)).enqueue(unit);
    }

    private void moveAlongPath(Array path) {
        // An empty path means the cell could not be reached, so the target is dropped; otherwise
        // stop runs when the walk ends.
        if(path.isEmpty()) clearTarget();
        else mover.moveAlong(path , this::stop);
    }

    protected void stop() {
        clearTarget();
    }

    //################ attack loop ###############

    protected boolean isTargetInRange() {
        PixelPos offset = target.GetPosition().subtract(unit.GetPosition());
        float attackRadius = 70.4f;
        // Compares the larger axis offset in pixels, a square rather than a circle: an offset of
        // (50, -60) gives 60, in range, while (80, 10) gives 80, out of range.
        return Math.max(Math.abs(offset.x), Math.abs(offset.y)) <= attackRadius;
    }

    protected boolean isInAttackRange(IActor target) {
        return isCellInRange(gridOf(target));
    }

    protected boolean isCellInRange(GridCell other) {
        int attackRange = unit.iParam.Get("atk_radius");
        GridCell iGrid = unit.iParam.Get("grid");
        GridCell nGrid = new GridCell(other);
        nGrid.subtract(iGrid);
        // Checks every axis of the cell difference, z included: with atk_radius 1, a difference of
        // (1,-1,0) is in range and (2,-1,-1) is not.
        return Math.abs(nGrid.x) <= attackRange
                && Math.abs(nGrid.y) <= attackRange
                && Math.abs(nGrid.z) <= attackRange;

    }

    public void onTargetFound(IActor resource) {
        // A target that is already being destroyed is treated as lost instead of taken.
        if(GridLayer.isDestroying(resource)) onTargetLost();
        else onNewTarget(resource);
    }

    protected void onTargetLost() {
        if(target == null) return;
        giveUpTarget();
    }

    protected void onNewTarget(IActor newTarget) {
        setTarget(newTarget);
        if(markVisible)
            stepMove();
        else advance();
    }

    protected void popActor(IActor actor) {
        if(markVisible) {
            Feedback.play();
            actor.RunAction("do_pop");
        }
    }

    protected void startAttack() {
        if(target == null) {
            giveUpTarget();
            return;
        }
        // The unit faces right only when the target is strictly to the right, so an equal x faces
        // left. The truncated length of this offset is what attackAnimName receives, and the
        // chosen name is posted as the "atk_ani" event.
        PixelPos offset = target.GetStagePosition().subtract(unit.GetStagePosition());
        int attackAngle = (int) offset.length();
        String faceDir = offset.x > 0 ? "right" : "left";
        unit.RunAction(faceDir);
        String attackAnim = attackAnimName(attackAngle);
        unit.iParam.XPut_RunEvent("atk_ani" , attackAnim);
    }

    protected String attackAnimName(int attackAngle) {
        return "Attack";
    }

    protected void runAttackAnim() {
        unit.Run("stop");
        unit.RunAction("run_attack");
    }

    protected void giveUpTarget() {
        clearTarget();
        resumeMove();
    }

    protected void onAttackEnd() {
        // Each attack end re-runs attackHelper.step, which checks range again and either goes on
        // attacking or drops the target.
        if(target == null)
            giveUpTarget();
        else attackHelper.step();
    }

    protected void setTarget(IActor newTarget) {
        unit.RunAction("stop");
        target = newTarget;
        // Stored as "name:index" so restoreTarget can find the actor again through findActorById.
        unit.iParam.XPut("targetID" , actorId(newTarget));
    }

    protected void clearTarget() {
        unit.RunAction("stop");
        target = null;
        unit.iParam.XPut("targetID", "none");
    }

    // True for an actor of this unit's own colour; callers skip those as their side or help them.
    protected boolean isEnemy(IActor enemy) {
        return GridLayer.sameColor(unit, enemy);
    }

    protected void onAttack() {
        if(GridLayer.isDestroying(unit)) return;
        // Damage also needs the target inside isTargetInRange at this moment, so a target that has
        // stepped away is not hit.
        if(target != null && isTargetInRange())
            dealDamage(unit , target);
    }

    protected void dealDamage(IActor from, IActor to) {
        float damage = from.iParam.Get("atk");
        // "atk" and "hp" are read as floats; a target at 0 hp or already being destroyed takes
        // nothing.
        if((float) to.iParam.Get("hp") <= 0) return;
        if(GridLayer.isDestroying(to)) return;
        // The damage is written before "hit" runs, so the hit action can read it.
        to.iParam.XPut("damage" , damage);
        to.RunAction("hit");
        // Checked again because the hit may have begun the target's destruction. Only a survivor
        // notifies its layer and, if it has a model, learns of this unit so it may approach in
        // return.
        if(GridLayer.isDestroying(to)) return;
        GridLayer.findLayer(to.name).updateListeners.onLevelUp(to);
        UnitModel toModel = to.iParam.Get("model");
        if(toModel == null) return;
        toModel.onEnemyNear(unit);
    }

    protected void onTargetMoved(IActor target) {
        // Compares references, so only a touch on the current target counts.
        if(target == this.target) onTargetLost();
    }

    protected void onEnemyNear(IActor enemy) {
        if(target != null)
            return;
        approachEnemy(enemy);
    }

    protected void approachEnemy(IActor trackTarget) {
        // A moving unit does not start a new path, and with no free neighbour nothing happens.
        if((boolean)unit.iParam.Get("moving", false)) return;
        GridCell approach = findApproachCell(trackTarget);
        if(approach == null) return;
        moveToGrid(approach);
    }

    protected GridCell findApproachCell(IActor enemy) {
        GridCell iGrid = unit.iParam.Get("grid");
        GridCell eGrid = enemy.iParam.Get("grid");
        // Candidates are the unit's own free neighbours, sorted by distance to the enemy's grid;
        // the last cell of the sorted list is the one chosen.
        Array<GridCell> nearFree = getFreeCells(iGrid);
        if(nearFree.size == 0) return null;
        sortTilesByDistance(nearFree , eGrid);
        return nearFree.get(nearFree.size - 1);
    }

    protected Array<GridCell> getFreeCells(GridCell iGrid) {
        Array<GridCell> nearFree = new Array<>();
        for(GridCell grid : cardinalTiles(iGrid , 1)) {
            // Keeps the neighbour cells for which isTileBlocked reports true.
            if (!isTileBlocked(grid)) continue;
            nearFree.add(grid);
        }
        return nearFree;
    }

    protected void beginAttack() {
        GridCell iGrid = unit.iParam.Get("grid");
        // A copy is stored, so the mark stays where the unit began even when moveUnit later
        // changes the "grid" object in place.
        unit.iParam.XPut("mark_grid" , new GridCell(iGrid));
        restoreTarget();
        listenForTarget();
    }

    protected void restoreTarget() {
        // attacking becomes true even when no target is stored, which is what enables onStun.
        attacking = true;
        String targetID = unit.iParam.Get("targetID", "none");
        if(targetID.equals("none")) return;
        restoreTargetById(targetID);
    }

    protected void restoreTargetById(String actorID) {
        IActor target = findActorById(actorID);
        if(target == null) return;
        onTargetFound(target);
    }

    protected void listenForTarget() {
        GridLayer.current.addTouchListener(unit.GetActor() , this::onTargetMoved);
    }

    //################## move to mark ##############

    protected void setTargetAndMark(IActor tracked) {
        setTarget(tracked);
        GridCell vGrid = tracked.iParam.Get("grid");
        moveMarkTo(tracked.iParam.Get("mark_grid" , vGrid));
    }

    protected GridCell getTargetGrid() {
        // "node" must be set whenever "moving" is true, because node.cell is read without a null
        // check.
        boolean isMoving = target.iParam.Get("moving" , false);
        if(isMoving) {
            Tile.PathNode node = target.iParam.Get("node" , Tile.PathNode.class);
            return node.cell;
        }
        return target.iParam.Get("grid");
    }

    protected void moveMarkTo(GridCell grid) {
        unit.iParam.XPut("mark_grid" , grid);
        if(markVisible) showMark(grid);
        moveToMark();
    }

    protected void moveToMark() {
        GridCell markGrid = unit.iParam.Get("mark_grid");
        // With no stored mark the unit just idles.
        if(markGrid == null)
            unit.RunAction("idle");
        else moveToGrid(markGrid);
    }

    protected void stepMove() {
        moveHelper.clear();
        moveHelper.step();
    }

    protected void stepAttack() {
        attackHelper.clear();
        attackHelper.step();
    }

    public class MoveHelper {

        /**
         * candidates holds the path nodes reversed so that pop yields the next one. cursor
         * remembers the cell they were computed for, so a target on a new cell triggers a fresh
         * request.
         */
        protected Array<Tile.PathNode> candidates;
        protected final GridCell cursor = new GridCell();
        protected final GridCell origin = unit.iParam.Get("grid");

        protected void step() {
            GridCell targetGrid = getTargetGrid();
            if(isAdjacent(origin , targetGrid)) advance();
            else moveTowards(targetGrid);
        }

        protected void moveTowards(GridCell targetGrid) {
            // After each moveTo finishes, step runs again, so the target is rechecked at every
            // node. A last node equal to the origin cell counts as arrival, and a node equal to
            // the unit's current "node" is skipped by recursing.
            if(candidates == null || !cursor.equals(targetGrid))
                requestPath(targetGrid);
            else if (candidates.isEmpty()) arrive(targetGrid);
            else {
                Tile.PathNode nextNode = candidates.pop();
                if(nextNode.cell.equals(origin) && candidates.isEmpty())
                    arrive(targetGrid);
                else if(nextNode != unit.iParam.Get("node")) {
                    mover.moveTo(nextNode , this::step);
                }
                else moveTowards(targetGrid);
            }
        }

        protected void arrive(GridCell targetGrid) {
            advance();
        }

        protected void requestPath(GridCell targetGrid) {
            cursor.set(targetGrid);
            mover.requestMove(targetGrid , (nodes)-> setCandidates(targetGrid , nodes));
        }

        private void setCandidates(GridCell targetGrid, Array nodes) {
            candidates = nodes;
            if(candidates.isEmpty()) arrive(targetGrid);
            else {
                // For example, nodes [a, b, c] become [c, b, a]; pop removes a, the path's first
                // node, so the next pop gives b.
                candidates.reverse();
                candidates.pop();
                moveTowards(targetGrid);
            }

        }

        public void clear() {
            candidates = null;
        }
    }

    public class AttackMoveHelper extends MoveHelper {
        @Override
        protected void step() {
            // A missing target, or one outside atk_radius, ends the attack loop through
            // onTargetLost.
            if(target == null || !isInAttackRange(target))
                onTargetLost();
            else moveTowards(getTargetGrid());
        }

        @Override
        protected void arrive(GridCell targetGrid) {
            PixelPos myPos = unit.GetPosition();
            PixelPos enemyPos = target.GetPosition();
            // Takes edge node 0 of the target cell when the unit is left of the enemy and node 2
            // otherwise, then plays the attack once it is there.
            int offset = myPos.x < enemyPos.x ? 0 : 2;
            Array<Tile.PathNode> edgeNodes = GridLayer.current.scheduler.getNodes(targetGrid);
            Tile.PathNode edgeNode = edgeNodes.get(offset);
            mover.moveTo(edgeNode , UnitModel.this::runAttackAnim);
        }
    }

    protected boolean isAdjacent(GridCell a, GridCell b) {
        // Manhattan distance on x and y only: (0,0) and (1,0) count, while a diagonal (1,1) sums
        // to 2 and does not.
        return Math.abs(b.x - a.x) + Math.abs(b.y - a.y) <= 1;
    }

    protected void resumeMove() {
        moveToMark();
    }

    //################ move stacked #############

    protected void onStun() {
        // A stun lasts "stun_time"; then onStunEnd either resumes the attack or clears the target.
        if(!attacking) return;
        unit.RunAction("stop");
        unit.RunAction("stun");
        float stunTime = unit.iParam.Get("stun_time");
        unit.Run(this::onStunEnd , stunTime);
    }

    private void onStunEnd() {
        unit.RunAction("stop");
        if(target != null)
            advance();
        else clearTarget();
    }

    protected void advance() {
        // With a null target, onTargetLost returns at once, so nothing happens.
        if(target == null) onTargetLost();
        else stepAttack();
    }

    // moves to a free nearby cell when the tile's tail unit is standing still
    protected void followTail() {
        GridCell iGrid = unit.iParam.Get("grid");
        IActor tile = board.getActorAtTile(iGrid);
        IActor tail = tile.iParam.Get("tail");
        if(tail == null)
            return;
        boolean isMoving = tail.iParam.Get("moving" , false);
        if(isMoving) return;
        GridCell freeNear = findFreeNear(iGrid);
        if(freeNear == null)
            return;
        moveMarkTo(freeNear);
    }

    protected void moveUnit(GridCell destination) {
        GridCell iGrid = unit.iParam.Get("grid");
        // The unit is removed from its stack before the grid changes, so the removal uses the old
        // cell. The grid object is then changed in place, the unit is appended at the new cell,
        // and the placeable listeners are told.
        board.removeFromStack(unit);
        iGrid.set(destination);
        board.appendToStack(unit);
        board.placeable.onLevelUp(unit);
    }

    //###################### exit ####################

    protected void removeActor() {
        GridLayer.current.removeTouchListener(unit.GetActor());
    }

    public void reset() {
        clearTarget();
        removeActor();
        // Clearing "node" and "moving" makes gridOf fall back to "grid" and lets approachEnemy act
        // again.
        unit.iParam.XPut("node" , null);
        unit.iParam.XPut("moving" , false);
    }
}
