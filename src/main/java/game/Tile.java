/*
 * A tile layer that keeps a pathfinding graph over grid tiles. Each tile actor stores its cell
 * under "grid", three PathNodes (levels -1, 0, 1) under "nodes", and its eight horizontal
 * neighbours under "grid_connect". Adding or destroying a tile relinks the tile and its existing
 * neighbours, then adds its nodes to TileGraph or marks them visited. Paths come from pooled
 * TilePathRequests, dispatched through MessageManager to a PathFinderQueue that updateGraph steps.
 * visit hands each result to the callback, and a request returns to the pool when its wait action
 * leaves the actor.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.ai.msg.Telegram;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.ai.pfa.Connection;
import com.badlogic.gdx.ai.pfa.DefaultConnection;
import com.badlogic.gdx.ai.pfa.DefaultGraphPath;
import com.badlogic.gdx.ai.pfa.PathFinderQueue;
import com.badlogic.gdx.ai.pfa.PathFinderRequest;
import com.badlogic.gdx.ai.pfa.indexed.IndexedGraph;
import com.badlogic.gdx.ai.sched.LoadBalancingScheduler;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;

import i2.GridCell;
import app.assets.AppUtils;
import app.assets.StringHelper;

public class Tile extends GridLayer {
	/**
	 * A static flag shared by every Tile; obtainPath sets it to the opposite of its dynamic
	 * argument.
	 */
	public static boolean pathing;
	protected final TileGraph graph = new TileGraph();

	public static class TileEdge extends DefaultConnection<PathNode> {
		public TileEdge(PathNode self, PathNode other) {
			super(self, other);
		}

		@Override
		public float getCost() {
			// The edge cost is the source node's heuristic, so it includes the +10 penalty for
			// crossing a structure between heights.
			return fromNode.heuristic(toNode);
		}
	}

	public static class PathNode {
		/**
		 * Reads GridLayer.current.scheduler when the node is built, so a node built before the
		 * scheduler is set keeps null.
		 */
		private final Tile tile = GridLayer.current.scheduler;
		public GridCell cell;
		public int level;
		/**
		 * Gives the node's x offset inside its cell: level -1 gives 0, level 0 gives 0.5, level 1
		 * gives 1.0.
		 */
		public float centre;
		// position of this node in the graph's node list
		public int index;
		public boolean visited;
		protected Array<Connection<PathNode>> edges = new Array<>();

		public PathNode(GridCell cell, int level) {
			this.cell = cell;
			this.level = level;
			this.centre = level / 2f + .5f;
		}

		private boolean isBlocked(GridCell cell) {
			// Stair cells are never blocked; any other cell is blocked when it, or the cell one
			// step lower in y, is reserved.
			if (Tile.isStairAt(cell)) return false;
			return GridLayer.hasReservedAt(cell)
					|| GridLayer.hasReservedAt(new GridCell(cell).offset(0, -1, 0));
		}

		protected void linkNeighbours(IActor tile) {
			// Adds one-way edges to every node of the given tile except this one, including the
			// other nodes of this node's own tile.
			if (isBlocked((GridCell) tile.iParam.Get("grid"))) return;
			for (PathNode item : (Array<PathNode>) tile.iParam.Get("nodes")) {
				if (item == this) continue;
				edges.add(new TileEdge(this, item));
			}
		}

		protected void linkVertical() {
			// On a stair cell, links up to the level 0 node of the tile at z+1; any node also
			// links down to the level 0 node of a stair at z-1.
			if (Tile.isStairAt(cell)) {
				GridCell up = new GridCell(cell).offset(0, 0, 1);
				if (tile.hasTile(up))
					edges.add(new TileEdge(this, tile.getNodes(up).get(1)));
			}
			GridCell fall = new GridCell(cell).offset(0, 0, -1);
			if (Tile.isStairAt(fall)) {
				edges.add(new TileEdge(this, tile.getNodes(fall).get(1)));
			}
		}

		/**
		 * Cost of moving from this node to the given one.
		 */
		protected float heuristic(PathNode tile) {
			// same height?
			int ay = tile.cell.y, by = cell.y;
			// When the y values differ, it checks the actor at whichever of the two cells has the
			// smaller y.
			if (ay == by)
				return distanceCost(tile, 0);
			IActor layer;
			if (ay > by)
				layer = GridLayer.findActorAt(cell);
			else
				layer = GridLayer.findActorAt(tile.cell);
			if (layer == null)
				return distanceCost(tile, 0);
			if (isBlockingTile(tile, layer))
				return distanceCost(tile, 10);
			return distanceCost(tile, 0);
		}

		protected float distanceCost(PathNode tile, float score) {
			// Uses only x, with centre added, and y; z is ignored. Example: x=2, level 0 (2.5) to
			// x=3, level -1 (3.0), one y step apart, gives 0.5 + 1 + 0 = 1.5.
			float ax = cell.x + centre;
			int ay = Math.abs(tile.cell.y - cell.y);
			float bx = tile.cell.x + tile.centre;
			float delta = Math.abs(bx - ax);
			return delta + ay + score;
		}

		@Override
		public boolean equals(Object obj) {
			PathNode item = (PathNode) obj;
			// Two nodes are equal when their cell and level match, whatever their index or edges.
			return cell.equals(item.cell) && level == item.level;
		}

		/**
		 * False only when both nodes lie on the same edge of the structure.
		 */
		protected boolean isBlockingTile(PathNode tile, IActor structure) {
			GridCell cell = (GridCell) structure.iParam.Get("grid");
			int size = (Integer) structure.iParam.Get("tileW", 1);
			float x = this.cell.x + centre;
			float tx = tile.cell.x + tile.centre;
			int bx = cell.x;
			// Example with the structure at x=4 and tileW 2: both positions at 4.0, or both at
			// 6.0, return false; 4.5 returns true. The tolerance is 0.01.
			if (Math.abs(x - bx) <= .01f && Math.abs(tx - bx) <= .01f)
				return false;
			return !(Math.abs(x - bx - size) <= .01f) || !(Math.abs(tx - bx - size) <= .01f);
		}

		public void relink() {
			// Clears edges first so that repeated relinks do not add the same edges twice. A node
			// for which hasBelow is true keeps no edges at all.
			edges.clear();
			if (hasBelow()) return;
			IActor actor = tile.getActorAtTile(cell);
			linkNeighbours(actor);
			// Neighbour cells without a tile are skipped, but the node's own cell must have a
			// tile.
			for (GridCell linked : (Array<GridCell>) actor.iParam.Get("grid_connect")) {
				IActor link = tile.getActorAtTile(linked);
				if (link == null) continue;
				linkNeighbours(link);
			}
			if (level == 0) linkVertical();
		}

		protected boolean hasBelow() {
			if (level == 0) {
				return false;
			} else {
				// Shifts the cell by the level along x, so level 1 at x=5 checks x=6 and level -1
				// checks x=4.
				return GridLayer.hasReservedAt(new GridCell(cell).offset(level, 0, 0));
			}
		}

		public void markVisited() {
			visited = true;
			// Leaves the node in the graph's list at its index but with no outgoing edges, so
			// searches cannot leave it.
			edges.clear();
		}
	}

	static class TileGraph implements IndexedGraph<PathNode> {
		private final Array<PathNode> nodes = new Array<>();
		private final PathFinder<PathNode> pathFinder = new PathFinder<>(this, false);
		private final LoadBalancingScheduler stepper = new LoadBalancingScheduler(100);
		private final PathFinderQueue<PathNode> searchGraph = new PathFinderQueue<>(pathFinder);

		public TileGraph() {
			// Adds the queue with frequency 1 and phase 0, so it runs on every scheduler run.
			stepper.add(searchGraph, 1, 0);
		}

		@Override
		public int getNodeCount() {
			return nodes.size;
		}

		public void addNodes(IActor actor) {
			for (PathNode node : (Array<PathNode>) actor.iParam.Get("nodes")) {
				// Each index equals the node's position in the list. Removing nodes never shrinks
				// the list, and only clearNodes restarts the numbering at 0.
				node.index = nodes.size;
				nodes.add(node);
			}
		}

		public void clearNodes() {
			nodes.clear();
		}

		public void rebuild() {
			pathFinder.growNodes();
		}

		public void removeNodes(IActor actor) {
			for (PathNode node : (Array<PathNode>) actor.iParam.Get("nodes")) {
				node.markVisited();
			}
		}

		public void step(float delta) {
			// Ignores delta and gives the scheduler a fixed budget of 1,000,000 ns.
			stepper.run(1000000L);
		}

		@Override
		public Array<Connection<PathNode>> getConnections(PathNode node) {
			return node.edges;
		}

		@Override
		public int getIndex(PathNode node) {
			return node.index;
		}
	}

	static class TilePathRequest extends PathFinderRequest<PathNode> implements Pool.Poolable {
		public boolean done;
		public TileGraph graph;
		public AppUtils.Consumer<Array<PathNode>> callback;
		public Telegraph visitor = this::visit;
		// Completes once the path is found; frees the request when removed from its actor.
		private final Action waitAction = new Action() {
			@Override
			public boolean act(float delta) {
				return done;
			}

			@Override
			public void setActor(Actor actor) {
				super.setActor(actor);
				if (actor == null)
					release();
			}
		};

		public int id;
		/**
		 * A static counter gives each request its own id. The same id serves as the message code
		 * for both the listener and the dispatch.
		 */
		static int nextId;

		public TilePathRequest(TileGraph graph) {
			this.graph = graph;
			id = nextId++;
			resultPath = new DefaultGraphPath<>();
			heuristic = TilePathRequest::constantCost;
			// visit treats a telegram with message -1 as the finished search.
			responseMessageCode = -1;
		}

		/**
		 * Clears done, registers the queue for this id, sends the request, then attaches
		 * waitAction, which keeps running until done is set.
		 */
		public void enqueue(IActor actor) {
			done = false;
			MessageManager.getInstance().addListener(graph.searchGraph, id);
			MessageManager.getInstance().dispatchMessage(visitor, id, this);
			actor.GetActor().addAction(waitAction);
		}

		private void release() {
			done = true;
			// enqueue adds the queue as a listener each time, so it is taken off once the request is
			// done.
			MessageManager.getInstance().removeListener(graph.searchGraph, id);
			Tile tile = GridLayer.current.scheduler;
			tile.tilePool.free(this);
		}

		// Receives the finished request and hands its path to the callback.
		private boolean visit(Telegram telegram) {
			if (telegram.message == -1) {
				// The path is copied into a new Array, so the callback keeps its nodes after reset
				// clears resultPath. No callback runs once the wait action has been detached.
				DefaultGraphPath<PathNode> path = (DefaultGraphPath<PathNode>) ((TilePathRequest) telegram.extraInfo).resultPath;
				done = true;
				if (waitAction.getActor() != null)
					callback.accept(new Array<>(path.nodes));
			}
			return true;
		}

		private static float constantCost(Tile.PathNode prev, Tile.PathNode current) {
			return 1;
		}

		@Override
		public void reset() {
			// Clears only resultPath; obtainPath and enqueue set the other fields again on reuse.
			resultPath.clear();
		}
	}

	private final Pool<TilePathRequest> tilePool = new Pool<TilePathRequest>() {
		@Override
		protected TilePathRequest newObject() {
			return new TilePathRequest(graph);
		}
	};

	public final Group tileLayer = (Group) GridLayer.current.rootGroup.FindActor("tiles");

	/**
	 * The minimums start at Integer.MAX_VALUE so the first cell sets them. The maximums start at 0
	 * and never drop below it, and destroyTile never shrinks any bound.
	 */
	public int minX = Integer.MAX_VALUE, maxX = 0, minY = Integer.MAX_VALUE, maxY = 0;

	public Tile() {
		super("tile");
	}

	protected static boolean isStairAt(GridCell cell) {
		return GridLayer.findLayer("stair").hasTile(cell);
	}

	private void expandBounds(GridCell cell) {
		minX = Math.min(cell.x, minX);
		maxX = Math.max(cell.x, maxX);
		minY = Math.min(cell.y, minY);
		maxY = Math.max(cell.y, maxY);
	}

	@Override
	protected void clearAll() {
		super.clearAll();
		// Clears MessageManager's global state, not only the messages of this layer.
		MessageManager.getInstance().clear();
		tilePool.clear();
	}

	protected IActor createTile(GridCell cell) {
		IActor actor = obtainActor();
		tileLayer.addActor(actor.GetActor());
		// 64 pixels per cell; the y position adds the cell's y and z.
		actor.GetActor().setPosition(cell.x * 64, (cell.y + cell.z) * 64);
		registerActor(cell, actor);
		actor.iParam.XPut("grid", cell);
		actor.iParam.XPut("nodes", createNodes(cell));
		actor.iParam.XPut("grid_connect", neighbourCells(cell));
		expandBounds(cell);
		return actor;
	}

	protected Array<GridCell> neighbourCells(GridCell cell) {
		Array<GridCell> coord = Array.with(
				new GridCell(cell).offset(-1, 0, 0),
				new GridCell(cell).offset(1, 0, 0),
				new GridCell(cell).offset(0, -1, 0),
				new GridCell(cell).offset(0, 1, 0),
				new GridCell(cell).offset(1, 1, 0),
				new GridCell(cell).offset(-1, -1, 0),
				new GridCell(cell).offset(1, -1, 0),
				new GridCell(cell).offset(-1, 1, 0)
		);
		return coord;
	}

	public Array<PathNode> getNodes(GridCell cell) {
		IActor actor = getActorAtTile(cell);
		if (actor == null) return null;
		return (Array<PathNode>) actor.iParam.Get("nodes");
	}

	protected GridCell dropToGround(GridCell cell) {
		// offset changes the passed cell itself. With tiles at z 1 and 2 and a start at z 0, the
		// loop stops at z 3 and returns z 2.
		GridCell ground = cell.offset(0, 0, 1);
		while (hasTile(ground)) {
			ground.offset(0, 0, 1);
		}
		return ground.offset(0, 0, -1);
	}

	protected void refreshNodes(IActor actor) {
		Array<PathNode> nodes = (Array<PathNode>) actor.iParam.Get("nodes");
		StringHelper.forEachItem(nodes, PathNode::relink);
	}

	public Array<PathNode> createNodes(GridCell cell) {
		return Array.with(
				new PathNode(cell, -1),
				new PathNode(cell, 0),
				new PathNode(cell, 1));
	}

	protected void addTile(GridCell cell) {
		if (hasTile(cell)) return;
		createTile(cell);
		IActor created = getActorAtTile(cell);
		// Relinks the new tile first, then each neighbour that has a tile, so their edges reach
		// into the new tile.
		refreshNodes(created);
		for (GridCell item : (Array<GridCell>) created.iParam.Get("grid_connect")) {
			if (getActorAtTile(item) == null) continue;
			refreshNodes(getActorAtTile(item));
		}
		graph.addNodes(created);
		graph.rebuild();
	}

	protected void destroyTile(GridCell cell) {
		IActor target = getActorAtTile(cell);
		if (target == null) return;
		// The tile is taken off the layer before its neighbours relink, so they no longer see it.
		// Its nodes are only marked visited.
		target.GetActor().remove();
		removeTile(cell);
		for (GridCell item : (Array<GridCell>) target.iParam.Get("grid_connect")) {
			IActor tile = getActorAtTile(item);
			if (tile == null) continue;
			refreshNodes(tile);
		}
		graph.removeNodes(target);
	}

	public TilePathRequest obtainPath(GridCell cell, PathNode endNode, boolean dynamic, AppUtils.Consumer<Array<PathNode>> callback) {
		// The cell must have a tile. The search starts at its level 0 node, and the caller must
		// still call enqueue.
		IActor actor = getActorAtTile(cell);
		Array<PathNode> nodes = (Array<PathNode>) actor.iParam.Get("nodes");
		pathing = !dynamic;
		TilePathRequest task = tilePool.obtain();
		task.startNode = nodes.get(1);
		task.endNode = endNode;
		task.callback = callback;
		return task;
	}

	public void sortTiles() {
		tileLayer.getChildren().sort((a, b) -> compareByOrder(a, b));
	}

	private static int compareByOrder(Actor a, Actor b) {
		GridCell gridA = (GridCell) IActor.GetIActor(a).iParam.Get("grid");
		GridCell gridB = (GridCell) IActor.GetIActor(b).iParam.Get("grid");
		// Orders the tile actors by z, ascending.
		return Integer.compare(gridA.z, gridB.z);
	}

	public void updateGraph(float delta) {
		graph.step(delta);
	}

	@Override
	public void onCreated() {
		// Rebuilds from every actor, so node indices restart from 0.
		graph.clearNodes();
		for (IActor tile : actors) {
			refreshNodes(tile);
			graph.addNodes(tile);
		}
		graph.rebuild();
		sortTiles();
	}
}
