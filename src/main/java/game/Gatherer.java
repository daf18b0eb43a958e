/*
 * Defines the worker layer and its AI, which builds and repairs structures, chops resources and
 * hauls them to houses. onNewTarget is the entry point. It sends actors for which isEnemy holds to
 * handleBuilding and all others to handleColored. Each branch asks the path finder for a route;
 * the route's callback walks it, or clears the target when the route is empty. Chopping and
 * building then loop through the on_ and end_ callbacks bound in registerActions. deliverResource,
 * startHaul and collectAt move the unit between resource and house, and the unit's "state" holds
 * the resource's id in between.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;

import app.assets.AppUtils;
import app.game.ObjectCostHelper;
import i2.GridCell;

public class Gatherer extends StackableTile {

    /**
     * Saved and restored for each unit; resetActor zeroes only the keys starting with "count_" and
     * sets res_name separately.
     */
    protected static final Array<String> resourceKeys = Array.with(new String[]{
            "count_gold", "count_wood", "count_meat", "res_name"});

    public Gatherer(String name) {
        super(name);
        // Joins the shared workers list, so this layer receives the game state's drag and touch
        // listeners and is scanned by warrior splash damage.
        current.workers.add(this);
    }

    public static class GathererAi extends UnitModel {

        public GathererAi(IActor actor) {
            super(actor);
        }

        /**
         * Hauling step: once the house is reached, collectAt gets the house as collector and the
         * stored resource as the place to return to.
         */
        private void collectResources(IActor res, IActor storage,
                                      Array locations) {
            // An empty route means there is no path, so the target is dropped instead of walked;
            // every route callback in this class follows the same rule.
            if (locations.isEmpty()) {
                clearTarget();
            } else {
                mover.moveAlong(locations, () ->  collectAt(res, storage));
            }
        }

        /**
         * Runs when the unit reaches a site: it starts work at once if the site still needs it,
         * and otherwise passes the site back to onTargetFound, so the site's current state decides
         * what happens.
         */
        private void buildOrMove(IActor building) {
            if (isReadyToWork(building)) {
                startBuild(building);
            } else {
                onTargetFound(building);
            }
        }

        private void moveAlongTiles(TileMover tileMover, IActor target,
                                    Array locations) {
            if (locations.isEmpty()) {
                clearTarget();
            } else {
                tileMover.moveAlong(locations, () -> buildOrMove(target));
            }
        }

        /**
         * Called on arrival at a resource. A live resource goes to its layer's onLevelSet, so that
         * layer must be a LeveledUnit.LevelListener for the cast to hold. A resource being
         * destroyed is replaced by the nearest finished actor in the same layer, or the target is
         * cleared when none is left.
         */
        private void returnToStorage(IActor storage) {
            IActor notFound = null;
            if (isDestroying(storage)) {
                notFound = findNearestStorage(storage);
            } else {
                enterNode(storage);
                return;
            }
            if (notFound != null) {
                onTargetFound(notFound);
            } else {
                clearTarget();
            }
        }

        private void chopOrCollect(IActor resource, Array locations)
        {
            if (locations.isEmpty()) {
                clearTarget();
            } else {
                mover.moveAlong(locations, () -> returnToStorage
                        (resource));
            }
        }

        /**
         * Stores the site under "build" for the tick callbacks, then faces right and starts the
         * build loop.
         */
        protected void startBuild(IActor building) {
            unit.iParam.XPut("build", building);
            unit.RunAction("right");
            unit.RunAction("run_build");
        }

        private void startHaul(IActor res) {
            setTarget(res);
            // deliverResource stored the resource's id in "state", so this names where the unit
            // returns after unloading.
            final IActor storage = UnitModel.findActorById(unit.iParam.Get("state"));
            // Heads for node 2 of the house's nodes, whereas moveToTile uses node 0.
            pathFinder.obtainPath(
                    (GridCell) unit.iParam.Get("grid"),
                    pathFinder.getNodes(res.iParam.Get("grid")).get(2),
                    true,
                    locations -> collectResources(res, storage, locations)
            ).enqueue(unit);
        }

        /**
         * Stores the resource under "res" for onChopTick and onChopEnd, and its name under
         * "hold_res"; the animation name is built from that name, so "wood" runs "chop_in_wood".
         */
        protected void startChop(IActor resource) {
            unit.iParam.XPut("res", resource);
            final String resName = (String)resource.iParam.Get("res_name");
            unit.iParam.XPut("hold_res", resName);
            unit.Run("chop_in_" + resName);
            unit.RunAction("right");
            unit.RunAction("run_chop");
        }

        protected void enterNode(IActor actor) {
            ((LeveledUnit.LevelListener) GridLayer.findLayer(actor.name)).onLevelSet(actor, this );
        }

        /**
         * Targets in a LeveledUnit layer are marked and stepped toward; an actor from any other
         * layer goes to approachEnemy.
         */
        protected void handleNonBuilding(IActor actor) {
            final GridLayer layer = GridLayer.findLayer(actor.name);
            if (layer instanceof LeveledUnit) {
                setTargetAndMark(actor);
                setTarget(actor);
                stepMove();
            } else {
                approachEnemy(actor);
            }
        }

        /**
         * Heads for node 0 of the site's nodes and walks the route with the unit's own "tileMove"
         * mover instead of the shared one.
         */
        protected void moveToTile(IActor building) {
            setTarget(building);
            final TileMover tileMover =
                    (TileMover)unit.iParam.Get("tileMove");
            pathFinder.obtainPath(
                    (GridCell) unit.iParam.Get("grid"),
                    pathFinder.getNodes(
                            building.iParam.Get("grid")).get(0),
                    true,
                    locations -> moveAlongTiles(tileMover, building, locations)
            ).enqueue(unit);
        }

        /**
         * Copies the resource's name onto the unit so that onResourceAppear can later match
         * resources of the same kind. A full unit skips the walk and delivers at once; otherwise
         * the resource's "chop_node" callback picks the tile to reach.
         */
        protected void gatherResource(IActor res) {
            setTarget(res);
            unit.iParam.XPut("res_name", res.iParam.Get("res_name"));
            if (isFull(res)) {
                deliverResource(res);
            } else {
                final AppUtils.ResultAction<Tile.PathNode> nodeRun = (AppUtils
                        .ResultAction<Tile.PathNode>) res.iParam.Get
                        ("chop_node");
                pathFinder.obtainPath(
                        (GridCell) unit.iParam.Get("grid"),
                        nodeRun.Run(),
                        true,
                        locations -> chopOrCollect(res, locations)
                ).enqueue(unit);
            }
        }

        /**
         * Structures are handled by build_state first: a site under construction is walked to, one
         * being destroyed is dropped, and only after that are hauling and repair considered.
         * Actors from other layers only show the info popup, and only when the mark is visible.
         */
        protected void handleBuilding(IActor building) {
            final GridLayer layer = GridLayer.findLayer(building.name);
            if (layer instanceof StructureUnit) {
                final String buildState =
                        (String)building.iParam.Get("build_state");
                switch (buildState) {
                    case "building":
                        // The mark's path is asked for first, so the path to the site is the one walked.
                        setTargetAndMark(building);
                        moveToTile(building);
                        return;
                    case "destroy":
                        clearTarget();
                        return;
                    default:
                }
                // When the state starts with "res" and the building is a house, the unit hauls
                // instead of repairing.
                if (((String) unit.iParam.Get("state")).startsWith
                        ("res") && building.name.equals("house")) {
                    setTargetAndMark(building);
                    startHaul(building);
                } else if (isReadyToWork(building)) {
                    // As for a site: the path to the building is asked for last, so it is walked.
                    setTargetAndMark(building);
                    moveToTile(building);
                } else if (markVisible) {
                    showInfoPopup(building);
                }
            } else if (markVisible) {
                showInfoPopup(building);
            }
        }

        /**
         * True for any site still being built. Also true for a structure for which isEnemy holds,
         * that is not being destroyed, and that is below full health: hp 40 of hpMax 50 gives
         * true, 50 of 50 gives false. Everything else needs no work.
         */
        protected boolean isReadyToWork(IActor building) {
            if (isBuilding(building)) {
                return true;
            } else if (isEnemy(building)
                    && !isDestroying(building)) {
                return (((Float) building.iParam.Get("hp")
                ).floatValue() < ((Float) building.iParam.Get("hpMax"))
                        .floatValue());
            } else {
                return false;
            }
        }

        /**
         * One tick of the build loop. Progress is made only while work is needed. build_time is
         * read after build_count has run, and a value of zero or less ends the build. Only a
         * building of the player's own colour plays the greeting.
         */
        protected void onBuildTick() {
            final IActor building = (IActor)unit.iParam.Get("build");
            if (isReadyToWork(building)) {
                building.RunAction("build_count");
                building.RunAction("do_pop");
            }
            if (isBuilding(building)) {
                float buildTime = ((Float)building.iParam.Get
                        ("build_time" , 0f)).floatValue();
                if (buildTime <= 0) {
                    building.RunAction("build_end");
                    if (isOwnColor(building)) {
                        building.Run("greeting");
                    }
                }
            }
        }

        /**
         * Each tick takes one count from a resource that is not being destroyed and adds to the
         * unit's load; once the resource's chop_count reaches 0 or below, it is destroyed.
         */
        protected void onChopTick() {
            final IActor res = (IActor)unit.iParam.Get("res");
            if (!isDestroying(res)) {
                res.RunAction("count_chop");
                unit.Run("res_count");
                float count = ((Float)res.iParam.Get("chop_count" , 0f
                )).floatValue();
                if (count <= 0) {
                    res.RunAction("destroy");
                }
            }
        }

        /**
         * Repeats run_build while work remains; once none does, finishBuild picks the next job.
         */
        protected void onBuildEnd() {
            final IActor building = (IActor)unit.iParam.Get("build");
            if (isReadyToWork(building)) {
                unit.RunAction("run_build");
            } else {
                finishBuild(building);
            }
        }

        /**
         * clearTarget also resets state. With no other site, the finished building is targeted
         * again and the tutorial hook fires; otherwise the nearest site by grid distance is taken.
         */
        private void finishBuild(IActor building) {
            clearTarget();
            Array<IActor> sites = collectBuildSites(building);
            if (sites.size <= 0) {
                onTargetFound(building);
                unit.iParam.Run("tut_build_done");
            } else {
                GridLayer.sortActorsByDistance(sites, unit.iParam.Get("grid"));
                onTargetFound(sites.get(0));
            }
        }

        // Neutral sites still being built, or sites of the same kind that need work.
        private Array<IActor> collectBuildSites(IActor building) {
            Array<IActor> sites = new Array<IActor>();
            boolean neutral = ((String) building.iParam.Get("color")).equals("none");
            for (IActor site : GridLayer.findLayer(building.name).actors) {
                // The ternary binds loosest, so the || belongs to the non-neutral branch. For a
                // neutral building, sites still being built are kept. Otherwise a site is kept
                // only when both isEnemy and isReadyToWork hold.
                if (neutral ? !GridLayer.isBuilding(site) : !isEnemy(site) || !isReadyToWork(site)) {
                    continue;
                }
                sites.add(site);
            }
            return sites;
        }

        /**
         * Delivers once the resource is being destroyed or the unit is full; otherwise it chops
         * again, so chopping repeats until one of the two holds.
         */
        protected void onChopEnd() {
            final IActor res = (IActor)unit.iParam.Get("res");
            final boolean endDo = isDestroying(res) || isFull(res);
            if (endDo) {
                deliverResource(res);
            } else {
                unit.RunAction("run_chop");
            }
        }

        /**
         * Only units without a target react, and only to a resource whose res_name matches the one
         * last copied onto the unit; a unit that has never gathered has "none" and matches only
         * that name.
         */
        protected void onResourceAppear(IActor res) {
            if (target != null) {
                return;
            }
            final String resName = (String)unit.iParam.Get
                    ("res_name" , "none");
            if (((String)res.iParam.Get("res_name")).equals(resName)) {
                onTargetFound(res);
            }
        }

        /**
         * Only changes to the current target matter. A target whose state is still "res" is
         * dispatched again; any other state drops it.
         */
        protected void onTargetChanged(IActor res) {
            if (target == res) {
                if (isDestroying(res)) {
                    // A unit whose own chop holds it delivers at the chop's end. One on its way goes on
                    // to the nearest other one, or clears the target when there is none.
                    if (unit.iParam.Get("res") != res) {
                        returnToStorage(res);
                    }
                } else if (((String)res.iParam.Get("state")).equals("res")) {
                    onTargetFound(res);
                } else {
                    clearTarget();
                }
            }
        }

        /**
         * The parameter shadows the unit field, so every "unit" here is the target actor, not the
         * worker. Neutral actors are handled by build_state. A plain resource returns early
         * without being marked, while the other neutral cases are marked afterwards. Coloured
         * actors go to handleNonBuilding.
         */
        protected void handleColored(IActor unit) {
            if (((String)unit.iParam.Get("color")).equals("none")) {
                final String buildState =
                        (String)unit.iParam.Get("build_state");
                switch (buildState) {
                    case "building":
                        moveToTile(unit);
                        break;
                    case "destroy":
                        clearTarget();
                        break;
                    default:
                        if (((String)unit.iParam.Get("state" , "none")).equals
                                ("res")) {
                            gatherResource(unit);
                            return;
                        }
                        handleNonBuilding(unit);
                        break;
                }
                setTargetAndMark(unit);
            } else {
                handleNonBuilding(unit);
            }
        }

        /**
         * Compares the unit's count_<name> with its capacity_<name>, where the name comes from the
         * resource. A missing capacity counts as 0, so the unit is full from the start. Example:
         * count_wood 3 with capacity_wood 5 is not full, 5 of 5 is.
         */
        private boolean isFull(IActor res) {
            final String resName = (String)res.iParam.Get("res_name");
            float count = ((Float)this .unit.iParam.Get("count_" +
                    resName)).floatValue();
            return (count >= ((Float)this .unit.iParam.Get("capacity_"
                    + resName, 0f)).floatValue());
        }

        /**
         * Picks the nearest house for which isEnemy holds and that is done; returns null when no
         * house qualifies.
         */
        private IActor findBuildSite() {
            GridCell grid = (GridCell) unit.iParam.Get("grid");
            Array<IActor> houses = new Array<IActor>();
            for (IActor house : GridLayer.findLayer("house").actors) {
                if (!isEnemy(house) || !GridLayer.isDone(house)) {
                    continue;
                }
                houses.add(house);
            }
            if (houses.isEmpty()) {
                return null;
            }
            GridLayer.sortActorsByDistance(houses, grid);
            return houses.get(0);
        }

        /**
         * Picks among the finished actors of the given actor's own layer, nearest to the unit
         * first; it is used to replace a resource or storage that is being destroyed.
         */
        private IActor findNearestStorage(IActor actor) {
            Array candidates = GridLayer.findLayer(actor.name).getDoneActors();
            if (candidates.size <= 0) {
                return null;
            }
            GridLayer.sortActorsByDistance(candidates, unit.iParam.Get("grid"));
            return (IActor) candidates.get(0);
        }

        /**
         * Targets the nearest house and records in the unit's state where to return. That is the
         * resource's id, or the id of the nearest finished replacement if the resource is being
         * destroyed, or "<name>:-1" when no replacement exists. With no house, the target is
         * simply cleared.
         */
        private void deliverResource(IActor res) {
            IActor building = findBuildSite();
            if (building == null) {
                clearTarget();
                return;
            }
            String state = res.name;
            if (isDestroying(res)) {
                res = findNearestStorage(res);
            }
            if (res == null) {
                state += ":-1";
            } else {
                state = actorId(res);
            }
            unit.iParam.XPut("state", state);
            onTargetFound(building);
        }

        /**
         * Unloads at the house; hero units also update the collect table and play its sound. State
         * is reset to "none" before the unit heads back to the resource, or to the nearest
         * finished one in its layer if the resource is being destroyed. The tutorial hook runs in
         * every case.
         */
        private void collectAt(IActor collector, IActor willDeliver)
        {
            IActor neighbour;
            if (isHero) {
                ObjectCostHelper.updateCollectTable(unit, collector.IGroup());
                collector.Run("collect_sfx");
            }
            collector.RunAction("do_pop");
            unit.Run("collect_resource");
            unit.iParam.XPut("state", "none");
            if (willDeliver != null) {
                neighbour = willDeliver;
                if (isDestroying(willDeliver)) {
                    neighbour = findNearestStorage(willDeliver);
                }
                if (neighbour != null) {
                    onTargetFound(neighbour);
                } else {
                    clearTarget();
                }
            } else {
                clearTarget();
            }
            unit.iParam.Run("tut_res_done");
        }

        @Override
        protected void registerActions() {
            super.registerActions();
            // Binds the callbacks that drive the build and chop loops: each on_ callback is one
            // tick, each end_ callback decides whether to repeat.
            unit.iParam.SetRun("on_build", this ::onBuildTick);
            unit.iParam.SetRun("end_build", this ::onBuildEnd);
            unit.iParam.SetRun("on_chop", this ::onChopTick);
            unit.iParam.SetRun("end_chop", this ::onChopEnd);
        }

        @Override
        protected void removeActor() {
            super.removeActor();
            // Undoes the registrations made in listenForTarget, using the same scene2d actor as
            // the key.
            for (GridLayer layer : GridLayer.current.touchListeners) {
                layer.removeListeners.unregister(unit.GetActor());
            }
            for (GridLayer layer : GridLayer.current.touchListeners) {
                layer.addListeners.unregister(unit.GetActor());
            }
        }

        @Override
        protected void clearTarget() {
            super.clearTarget();
            // Resetting state also discards any stored haul destination.
            unit.iParam.XPut("state", "none");
        }

        @Override
        protected void onNewTarget(final IActor newTarget) {
            if(isEnemy(newTarget)) {
                handleBuilding(newTarget);
            } else {
                handleColored(newTarget);
            }
        }

        @Override
        protected void listenForTarget() {
            super.listenForTarget();
            // On every touchListeners layer, removals report to onTargetChanged and additions to
            // onResourceAppear, both keyed by this unit's actor.
            for (GridLayer layer : GridLayer.current.touchListeners) {
                layer.removeListeners.register(unit.GetActor(),
                        (IActor actor)->onTargetChanged(actor));
            }
            for (GridLayer layer : GridLayer.current.touchListeners) {
                layer.addListeners.register(unit.GetActor(),
                        (IActor actor)-> onResourceAppear(actor));
            }
        }
    }

    @Override
    protected UnitModel createModel(IActor unit) {
        return new GathererAi(unit);
    }

    @Override
    protected void applyData(final IActor actorType, JsonValue
            data) {
        super.applyData(actorType, data);
        // Restores the carried counts and res_name listed in resourceKeys after the base data.
        restoreKeys(resourceKeys, data, actorType);
    }

    @Override
    protected void writeExtraData(IActor actorType,
                                  JsonValue data) {
        super.writeExtraData(actorType, data);
        copyKeysToData(resourceKeys, data, actorType);
    }

    @Override
    protected void resetActor(IActor unit) {
        // Zeroes count_gold, count_wood and count_meat and resets res_name, so a reset unit
        // carries nothing and matches only "none" resources.
        super.resetActor(unit);
        for (String keyName : resourceKeys) {
            if (keyName.startsWith("count_")) {
                unit.iParam.XPut(keyName, 0f);
            }
        }
        unit.iParam.XPut("res_name", "none");
    }
}
