package game;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BinaryHeap;
import com.badlogic.gdx.utils.TimeUtils;

import graphs.IndexedGraph;
import graphs.SearchMetrics;

import routing.Connection;
import routing.GraphPath;
import routing.Heuristic;
import routing.PathRequest;
import routing.PathSolver;

/**
 * Time-sliced A* search over an IndexedGraph; run may be called repeatedly and resumes from the
 * open list kept between calls.
 */
public class PathFinder<N> implements PathSolver<N>{

	@Override
	public boolean run(PathRequest<N> request, long timeSlice) {
		PathPlanner.TilePathRequest path = (PathPlanner.TilePathRequest) request;
		if(path.cancelled)return true;
		// Elapsed time is measured between loop passes and subtracted from the slice, so the
		// budget covers both setup and expansions.
		long now = TimeUtils.b(), last = now;
		// statusChanged marks a fresh request; only then is the open list reset and the start node
		// pushed, otherwise the previous search continues.
		if (request.statusChanged) {
			startSearch(request.startNode, request.endNode, request.heuristic); // 开始新搜索
			request.statusChanged = false; // 标记已初始化
		}
		while (true) {
			now = TimeUtils.b();
			timeSlice -= now - last; // consume time
			last = now;
			// Returning false with 100 or less left yields the frame and keeps all search state
			// for the next call.
			if (timeSlice<=100)return false;
			current = openList.e();
			// State 2 marks the node closed before the goal check, so a reached goal is never
			// expanded.
			current.state = 2; // closed
			if (current.data == request.endNode) {
				// 找到路径，追踪并结束
				request.pathFound = true;
				tracePath(request.startNode, request.resultPath);
				return true;
			}
			expand(request.endNode, request.heuristic);
			// An empty open list after expansion means the goal is unreachable; the request still
			// reports completion.
			if (openList.a <= 0) {
				request.pathFound = false;
				return true;
			}
		}
	}
	
	IndexedGraph<N> graph;
	BinaryHeap<SearchNode<N>> openList;
	public SearchMetrics stats;
	public PathFinder(IndexedGraph<N> graph, boolean trackStats) {
		this.graph = graph;
		openList = new BinaryHeap();
		if(trackStats)stats = new SearchMetrics();
	}
	SearchNode<N>[] nodes;
	/**
	 * Must be called before searching whenever the graph's node count grows, since getNode indexes
	 * this array by graph index; existing nodes are kept.
	 */
	public void growNodes() {
		SearchNode<N>[] old = nodes;
		nodes = new SearchNode[graph.getNodeCount()];
		if(old!=null)System.arraycopy(old, 0, nodes, 0, old.length);
	}
	protected void pushOpen(SearchNode<N> node, float heuristic) {
		openList.add(node, heuristic);
		node.state = 1; // open-list
		if(stats!=null){
			stats.opened++;
			stats.maxOpened = Math.max(stats.maxOpened, openList.a);
		}
	}
	protected void tracePath(N node, GraphPath<N> outPath) {
		// Walks parent edges back from the goal; the start node has a null parent, so it is added
		// separately afterwards and the list reversed.
		for(; current.parent!=null; current = nodes[graph.getIndex(current.parent.getFromNode())]){
			outPath.add(current.data);
		}
		outPath.add(node);
		outPath.reverse();
	}
	protected SearchNode<N> getNode(N node) {
		int idx = graph.getIndex(node);
		SearchNode<N> sn = nodes[idx];
		if (sn != null) {
			// Nodes from an earlier search carry an older generation and are reset to unvisited
			// lazily instead of clearing the whole array each search.
			if (sn.generation != stamp) {
				sn.state = 0;
				sn.generation = stamp;
			}
			return sn;
		}
		nodes[idx] = sn = new SearchNode();
		sn.data = node;
		sn.generation = stamp;
		return sn;
	}
	protected void startSearch(N start, N goal, Heuristic<N> heuristic) {
		if(stats!=null)stats.reset();
		// 更新代际标记
		if (++stamp < 0) {
			stamp = 1;
		}
		openList.c();
		SearchNode<N> node = getNode(start);
		node.data = start;
		node.parent = null;
		node.cost = 0;
		pushOpen(node, heuristic.estimate(start, goal));
		current = null;
	}
	SearchNode<N> current;
	protected void expand(N expandingNode, Heuristic<N> heuristic) {
		Array<Connection<N>> edges = graph.getConnections(current.data);
		for (int i = 0; i < edges.n; i++) {
			if(stats!=null)stats.visited++;
			Connection<N> arc = edges.get(i);
			N node = arc.getToNode();		
			float nodeCost = current.cost + arc.getCost(); // 累计实际代价
			// 获取邻居节点
			SearchNode<N> child = getNode(node);
			float estimateLeftCost = 0;
			switch (child.state) {
			case 2: //closed
				if (child.cost <= nodeCost)
					continue;
				// The heap priority is cost plus heuristic, so subtracting the stored cost
				// recovers the old heuristic without calling it again.
				estimateLeftCost = child.getCost() - child.cost;
				break;
			case 1: // open-list
				if (child.cost <= nodeCost)
					continue;
				// An open node with a cheaper path is removed and re-added so the heap reorders it
				// by the new priority.
				openList.remove(child);
				estimateLeftCost = child.getCost() - child.cost;
				break;
			default:// unvisited
				estimateLeftCost = heuristic.estimate(node, expandingNode);
				break;
			}
			// 获得邻居代价
			child.cost = nodeCost;
			child.parent = arc;
			pushOpen(child, nodeCost + estimateLeftCost);
		}
	}
	private int stamp;
	static class SearchNode<N> extends BinaryHeap.Node {
		N data;
		Connection<N> parent; // 前驱边
		float cost;
		int state;
		int generation;

		public SearchNode() {
			super(0);
		}

		public float getCost() {
			// Returns the heap priority, the f value (cost plus estimate), not the path cost held
			// in cost.
			return a(); // 直接返回读优先级值
		}
	}
}
