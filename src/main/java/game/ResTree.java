/*
 * A resource tree that can be built only where its footprint passes the producer checks and the
 * anchor cell holds grass. Level-up, level-set and reset callbacks are passed to
 * ResourceClickHandler. Each placed actor gets a "chop_node" action returning the first path node
 * that levelRef gives for its anchor cell.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import app.assets.AppUtils;

import com.badlogic.gdx.utils.Array;

import i2.GridCell;

public class ResTree extends Producer implements LeveledUnit.LevelListener {

	public ResTree() {
		super("res_tree");
		GridLayer.current.touchListeners.add(this);
	}
	private Object chopNode(GridCell grid){
		Array<Tile.PathNode> nodes = levelRef.getNodes(grid);
		// levelRef must return at least one node for the cell, or get(0) throws.
		return nodes.get(0);
	}
	
	@Override
	public boolean canBuildAt(GridCell grid){
		if(!super.canBuildAt(grid))return false;
		GridLayer grass = GridLayer.findLayer("grass");
		// Only the anchor cell is checked for grass.
		return grass.hasTile(grid);
	}

	@Override
	public void onLevelUp(IActor unit) {
		ResourceClickHandler.resetColor(this, unit);
	}

	@Override
	public void onLevelSet(IActor unit, Gatherer.GathererAi ai) {
		ResourceClickHandler.handleResourceClick(this, unit, ai);
	}

	@Override
	public void onLevelReset(IActor unit) {
		ResourceClickHandler.clearHold(this, unit);
	}
	
	@Override
	protected void addActorToTile(GridCell grid, IActor actor) {
		super.addActorToTile(grid, actor);
		// The captured grid is the anchor passed at placement, so the node is looked up fresh on
		// each call.
		actor.iParam.XPut("chop_node", (AppUtils.ResultAction<Object>) ()->chopNode(grid));
	}

}
