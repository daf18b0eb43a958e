/*
 * A gold mine producer that passes level-up, level-set and level-reset events to
 * ResourceClickHandler. It gives each actor placed on its tiles a "chop_node" action that looks up
 * a path node of that cell when called.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.utils.Array;

import i2.GridCell;
import app.assets.AppUtils;

public class GoldMine extends Producer implements LeveledUnit.LevelListener {

	public GoldMine() {
		super("res_goldMine");
		GridLayer.current.touchListeners.add(this);
	}

	@Override
	public void onLevelUp(IActor actor) {
		ResourceClickHandler.resetColor(this, actor);
	}

	@Override
	public void onLevelSet(IActor actor, Gatherer.GathererAi ai) {
		ResourceClickHandler.handleResourceClick(this, actor, ai);
	}

	@Override
	public void onLevelReset(IActor actor) {
		ResourceClickHandler.clearHold(this, actor);
	}

	private Object chopNode(GridCell cell) {
		Array<Tile.PathNode> nodes = levelRef.getNodes(cell);
		// Takes the third entry of the cell's node list, so that list must hold at least three
		// nodes.
		return nodes.get(2);
	}

	@Override
	protected void addActorToTile(GridCell cell, IActor actor) {
		super.addActorToTile(cell, actor);
		// The lambda captures the cell, so the node is looked up each time the action runs, not
		// when the actor is added.
		actor.iParam.XPut("chop_node", (AppUtils.ResultAction<Object>) () ->
				chopNode(cell));
	}
}
