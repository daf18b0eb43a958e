/*
 * Runs an A* search over an IndexedGraph. It reuses one search node per graph index, and a
 * generation stamp resets stale nodes lazily. The open list is a binary heap keyed by cost plus
 * estimate. search can spread one request over several calls within a time budget, while the other
 * two search methods run to completion. current, openList, nodes and stamp are shared, so only one
 * search runs at a time. growNodes must be called once the graph has nodes, and again after it
 * grows, because getNode indexes nodes directly.
 */
package game;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BinaryHeap;
import com.badlogic.gdx.utils.TimeUtils;

import com.badlogic.gdx.ai.pfa.indexed.IndexedGraph;
import com.badlogic.gdx.ai.pfa.indexed.IndexedAStarPathFinder.Metrics;

import com.badlogic.gdx.ai.pfa.Connection;
import com.badlogic.gdx.ai.pfa.GraphPath;
import com.badlogic.gdx.ai.pfa.Heuristic;
import com.badlogic.gdx.ai.pfa.PathFinderRequest;

public class PathFinder<N> implements com.badlogic.gdx.ai.pfa.PathFinder<N>{

	@Override
	public boolean search(PathFinderRequest<N> request, long timeSlice) {
		Tile.TilePathRequest path = (Tile.TilePathRequest) request;
		// A request already marked done returns at once.
		if(path.done)return true;
		long now = TimeUtils.nanoTime(), last = now;
		// Without a status change, the search resumes from the open list left by the previous
		// call.
		if (request.statusChanged) {
			startSearch(request.startNode, request.endNode, request.heuristic); // 开始新搜索
			request.statusChanged = false; // 标记已初始化
		}
		while (true) {
			now = TimeUtils.nanoTime();
			// Elapsed nanoseconds are deducted. With 100 ns or less left, false is returned so the
			// caller can resume later.
			timeSlice -= now - last; // consume time
			last = now;
			if (timeSlice<=100)return false;
			current = openList.pop();
			current.state = 2; // closed
			if (current.data == request.endNode) {
				// 找到路径，追踪并结束
				request.pathFound = true;
				tracePath(request.startNode, request.resultPath);
				return true;
			}
			expand(request.endNode, request.heuristic);
			// The empty check comes after expanding, so an exhausted open list ends the search
			// with no path.
			if (openList.size <= 0) {
				request.pathFound = false;
				return true;
			}
		}
	}

	@Override
	public boolean searchNodePath(N startNode, N endNode, Heuristic<N> heuristic, GraphPath<N> outPath) {
		// A null outPath skips building the connection list; tracePath then walks back from
		// current.
		if (!searchConnectionPath(startNode, endNode, heuristic, null)) return false;
		tracePath(startNode, outPath);
		return true;
	}

	@Override
	public boolean searchConnectionPath(N startNode, N endNode, Heuristic<N> heuristic, GraphPath<Connection<N>> outPath) {
		startSearch(startNode, endNode, heuristic);
		while (openList.size > 0) {
			current = openList.pop();
			current.state = 2; // closed
			if (current.data == endNode) {
				if (outPath == null) return true;
				// Each step follows the parent edge to the search node of its from-node.
				for (SearchNode<N> n = current; n.parent != null; n = nodes[graph.getIndex(n.parent.getFromNode())]) outPath.add(n.parent);
				outPath.reverse();
				return true;
			}
			expand(endNode, heuristic);
		}
		return false;
	}
	
	IndexedGraph<N> graph;
	BinaryHeap<SearchNode<N>> openList;
	public Metrics stats;
	public PathFinder(IndexedGraph<N> graph, boolean trackStats) {
		this.graph = graph;
		openList = new BinaryHeap();
		if(trackStats)stats = new Metrics();
	}
	SearchNode<N>[] nodes;
	public void growNodes() {
		SearchNode<N>[] old = nodes;
		nodes = new SearchNode[graph.getNodeCount()];
		if(old!=null)System.arraycopy(old, 0, nodes, 0, old.length);
	}
	protected void pushOpen(SearchNode<N> node, float heuristic) {
		openList.add(node, heuristic);
		node.state = 1; // open-list
		if(stats!=null){
			stats.openListAdditions++;
			stats.openListPeak = Math.max(stats.openListPeak, openList.size);
		}
	}
	protected void tracePath(N node, GraphPath<N> outPath) {
		// tracePath moves current back to the start, adding every node except the start, then adds
		// the start and reverses. For A→B→C it adds C, B, then A, giving A,B,C.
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
			// A node from an earlier search is reset to unvisited, so old open and closed marks do
			// not leak into this search.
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
		openList.clear();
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
		for (int i = 0; i < edges.size; i++) {
			if(stats!=null)stats.visitedNodes++;
			Connection<N> arc = edges.get(i);
			N node = arc.getToNode();		
			float nodeCost = current.cost + arc.getCost(); // 累计实际代价
			// 获取邻居节点
			SearchNode<N> child = getNode(node);
			float estimateLeftCost = 0;
			// A closed or open neighbour is only updated when the new cost is lower. Its old
			// estimate is recovered as priority minus cost: priority 12 with cost 7 reuses 5.
			// Unvisited nodes ask the heuristic.
			switch (child.state) {
			case 2: //closed
				if (child.cost <= nodeCost)
					continue;
				estimateLeftCost = child.getCost() - child.cost;
				break;
			case 1: // open-list
				if (child.cost <= nodeCost)
					continue;
				// The node is removed from the heap before it is re-added with its new priority.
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
	/**
	 * The heap value is the priority, cost plus estimate. state is 0 for unvisited, 1 for open and
	 * 2 for closed.
	 */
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
			return getValue(); // 直接返回读优先级值
		}
	}
}
