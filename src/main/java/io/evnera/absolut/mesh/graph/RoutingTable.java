/*
 * Keeps the mesh topology known to the local node and derives routes from it. update feeds each
 * received edge through updateEdge, which records the newest edge per uid pair in edges and
 * mirrors positive-cost links into the undirected adjacency map. pruneUnreachable then drops nodes
 * the local node cannot reach, and computeRoutes rebuilds routes with a cheapest-path search from
 * the local node's adjacency entry. Other methods read these maps: next hops and direct routes
 * come from adjacency, update times come from edges, and exported edge lists are rebuilt from
 * adjacency.
 */
package io.evnera.absolut.mesh.graph;

import android.util.Pair;

import io.evnera.absolut.base.log.LogManager;
import io.evnera.absolut.base.log.object.WifiConnectionLog;
import io.evnera.absolut.neighbor.l2.NeighborLink;
import io.evnera.absolut.net.field.IntField;
import io.evnera.absolut.net.field.LongField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class RoutingTable {
    private Long localUid;
    /**
     * Keyed by uid pair only, so it holds the latest edge per link, including removals with
     * non-positive cost; pruning never touches it.
     */
    private HashMap<Edge, Edge> edges;
    /**
     * Destination uid to total path cost and first-hop link; the local uid maps to null.
     */
    public HashMap<Long, Neighbor> routes;
    /**
     * Node uid to its direct neighbors keyed by neighbor uid; every link is stored under both
     * endpoints.
     */
    private HashMap<Long, HashMap<Long, Neighbor>> adjacency;

    public RoutingTable(Long uid) {
        this.localUid = uid;
        this.edges = new HashMap<>();
        this.routes = new HashMap<>();
        this.adjacency = new HashMap<>();
    }

    // Applies one edge to the adjacency map in both directions; a non-positive cost removes the link.
    private EdgeChange updateEdge(Edge edge, NeighborLink neighbor) {
        EdgeChange edgeChange = null;
        Long storedTime = getUpdateTime(edge);
        // An edge older than the stored update time is ignored and yields null; for example,
        // stored 100 and incoming 90 changes nothing.
        if (storedTime == null || storedTime <= edge.updateTime.getValue()) {
            Long oldUpdateTime = getUpdateTime(edge);
            // Only a strictly newer edge replaces the stored one, while an equal time still
            // re-applies the link to adjacency.
            if (oldUpdateTime == null || edge.updateTime.getValue() > oldUpdateTime) {
                edges.put(edge, edge);
            }

            HashMap<Long, Neighbor> firstNeighbors = adjacency.get(edge.firstUid.getValue());
            if (edge.cost.getValue() > 0) {
                if (firstNeighbors == null) {
                    firstNeighbors = new HashMap<>();
                    adjacency.put(edge.firstUid.getValue(), firstNeighbors);
                }
                Neighbor oldNeighbor = firstNeighbors.get(edge.secondUid.getValue());
                Neighbor newNeighbor = new Neighbor(edge.cost.getValue(), neighbor, edge.firstDevice.getValue(), edge.secondDevice.getValue());
                // A change is reported only when the link is new on this side; a new cost or link
                // on an existing entry returns no EdgeChange.
                if (oldNeighbor == null) {
                    firstNeighbors.put(edge.secondUid.getValue(), newNeighbor);
                    edgeChange = new EdgeChange(true, edge);
                } else {
                    // An edge received without a direct link keeps the link already recorded for
                    // this neighbor.
                    if (neighbor == null) {
                        newNeighbor.neighbor = oldNeighbor.neighbor;
                    }
                    firstNeighbors.put(edge.secondUid.getValue(), newNeighbor);
                }
            } else {
                if (firstNeighbors != null) {
                    if (firstNeighbors.get(edge.secondUid.getValue()) != null) {
                        firstNeighbors.remove(edge.secondUid.getValue());
                        edgeChange = new EdgeChange(false, edge);
                    }

                    // Empty neighbor maps are removed, so adjacency keys list only nodes with at
                    // least one link.
                    if (firstNeighbors.size() == 0) {
                        adjacency.remove(edge.firstUid.getValue());
                    }
                }
            }

            // Same steps for the other endpoint with the device names swapped; either side may set
            // the returned change.
            HashMap<Long, Neighbor> secondNeighbors = adjacency.get(edge.secondUid.getValue());
            if (edge.cost.getValue() > 0) {
                if (secondNeighbors == null) {
                    secondNeighbors = new HashMap<>();
                    adjacency.put(edge.secondUid.getValue(), secondNeighbors);
                }
                Neighbor oldNeighbor = secondNeighbors.get(edge.firstUid.getValue());
                Neighbor newNeighbor = new Neighbor(edge.cost.getValue(), neighbor, edge.secondDevice.getValue(), edge.firstDevice.getValue());
                if (oldNeighbor == null) {
                    secondNeighbors.put(edge.firstUid.getValue(), newNeighbor);
                    edgeChange = new EdgeChange(true, edge);
                } else {
                    if (neighbor == null) {
                        newNeighbor.neighbor = oldNeighbor.neighbor;
                    }
                    secondNeighbors.put(edge.firstUid.getValue(), newNeighbor);
                }
            } else {
                if (secondNeighbors != null) {
                    if (secondNeighbors.get(edge.firstUid.getValue()) != null) {
                        secondNeighbors.remove(edge.firstUid.getValue());
                        edgeChange = new EdgeChange(false, edge);
                    }
                    if (secondNeighbors.size() == 0) {
                        adjacency.remove(edge.secondUid.getValue());
                    }
                }
            }
        }

        return edgeChange;
    }

    /**
     * Returns a LinkedHashMap in ascending cost order, so the first entry iterated is the
     * cheapest. Null values sort first, and equal costs keep their previous relative order because
     * Collections.sort is stable.
     */
    private HashMap<Long, Neighbor> sortByCost(HashMap<Long, Neighbor> unsortMap) {
        List<Map.Entry<Long, Neighbor>> list = new LinkedList<>(unsortMap.entrySet());
        Collections.sort(list, new Comparator() {
            @Override
            public final int compare(Object o1, Object o2) {
                Map.Entry<Long, Neighbor> entry1 = (Map.Entry<Long, Neighbor>) o1;
                Map.Entry<Long, Neighbor> entry2 = (Map.Entry<Long, Neighbor>) o2;
                int ret = 0;
                if (entry1.getValue() == null) {
                    return -1;
                }
                if (entry2.getValue() == null) {
                    return 1;
                }
                ret = entry1.getValue().cost - entry2.getValue().cost;
                return ret < 0 ? -1 : ret > 0 ? 1 : 0;
            }
        });
        HashMap<Long, Neighbor> sortedMap = new LinkedHashMap<>();
        for (Map.Entry<Long, Neighbor> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

    // Keeps only the nodes reachable from the local node.
    private void pruneUnreachable() {
        HashSet<Long> knownNodes = new HashSet<>();
        HashSet<Long> unknownNodes = new HashSet<>();
        knownNodes.add(localUid);
        // Walks outward from the local node over the old map and copies each reached node's
        // neighbor map into a fresh adjacency; if the local node has no links, adjacency ends up
        // empty.
        HashMap<Long, HashMap<Long, Neighbor>> tempAdjacency = this.adjacency;
        this.adjacency = new HashMap<>();

        HashMap<Long, Neighbor> toNeighbor = tempAdjacency.get(localUid);
        if (toNeighbor != null) {
            adjacency.put(localUid, tempAdjacency.get(localUid));
            for (Map.Entry<Long, Neighbor> longNeighborEntry : adjacency.get(localUid).entrySet()) {
                unknownNodes.add(longNeighborEntry.getKey());
            }

            // A node is marked known as soon as it is taken, so it is expanded at most once even
            // when the graph has cycles.
            while (unknownNodes.size() > 0) {
                Long node = unknownNodes.iterator().next();
                unknownNodes.remove(node);
                knownNodes.add(node);
                adjacency.put(node, tempAdjacency.get(node));
                for (Map.Entry<Long, Neighbor> longNeighborEntry : adjacency.get(node).entrySet()) {
                    if (!knownNodes.contains(longNeighborEntry.getKey())) {
                        unknownNodes.add(longNeighborEntry.getKey());
                    }
                }
            }
        }
    }

    // Shortest paths from the local node; each route keeps the first-hop link of its path.
    private void computeRoutes() {
        routes = new HashMap<>();
        if (adjacency.size() != 0) {
            // Seeds the frontier with the local node's direct links, whose entries already carry
            // the link to use as the first hop.
            HashMap<Long, Neighbor> toNeighbor = new HashMap<>(adjacency.get(localUid));
            this.routes.put(localUid, null);
            boolean frontierChanged;
            toNeighbor = sortByCost(toNeighbor);
            while (!toNeighbor.isEmpty()) {
                Iterator<Map.Entry<Long, Neighbor>> iterator = toNeighbor.entrySet().iterator();
                // The frontier is kept sorted, so this is the cheapest unsettled node, and putting
                // it into routes fixes its path.
                Map.Entry<Long, Neighbor> lowestNeighbor = iterator.hasNext() ? iterator.next() : null;
                toNeighbor.remove(lowestNeighbor.getKey());
                this.routes.put(lowestNeighbor.getKey(), lowestNeighbor.getValue());
                frontierChanged = false;
                HashMap<Long, Neighbor> adjacent = adjacency.get(lowestNeighbor.getKey());
                if (adjacent != null) {
                    for (Map.Entry<Long, Neighbor> longNeighborEntry : adjacent.entrySet()) {
                        if (!this.routes.containsKey(longNeighborEntry.getKey())) {
                            // Builds a candidate path through the node just settled: it adds the
                            // link weight, inherits that node's first-hop link and takes the
                            // device names of the last link. For example, with L-A cost 2, A-B
                            // cost 3 and L-B cost 10, settling A lowers B from 10 to 5, and B then
                            // routes via the link toward A.
                            Neighbor toEdge = new Neighbor();
                            toEdge.neighbor = lowestNeighbor.getValue().neighbor;
                            int weight = longNeighborEntry.getValue().cost;
                            toEdge.cost = lowestNeighbor.getValue().cost + weight;
                            toEdge.source = longNeighborEntry.getValue().source;
                            toEdge.dest = longNeighborEntry.getValue().dest;

                            Neighbor frontierEntry = toNeighbor.get(longNeighborEntry.getKey());
                            if (frontierEntry == null) {
                                toNeighbor.put(longNeighborEntry.getKey(), toEdge);
                            } else {
                                if (frontierEntry.cost > toEdge.cost) {
                                    toNeighbor.remove(longNeighborEntry.getKey());
                                    toNeighbor.put(longNeighborEntry.getKey(), toEdge);
                                }
                            }
                            frontierChanged = true;
                        }
                    }
                }
                if (frontierChanged) {
                    toNeighbor = sortByCost(toNeighbor);
                }
            }
        }
    }

    /**
     * Rebuilds one Edge per adjacency entry; both directions of a link produce equal edges, so the
     * set keeps one per link. Update times come from edges, or are 0 when none is recorded.
     */
    public final EdgeList getEdges() {
        EdgeList edgeList = new EdgeList();
        HashSet<Edge> set = new HashSet<>();

        for (Map.Entry<Long, HashMap<Long, Neighbor>> entry : adjacency.entrySet()) {
            Long src = entry.getKey();

            for (Map.Entry<Long, Neighbor> longNeighborEntry : entry.getValue().entrySet()) {
                Long dst = longNeighborEntry.getKey();
                Neighbor route = longNeighborEntry.getValue();
                Edge edge = new Edge(src, dst, route.cost, route.source, route.dest);
                Long updateTime = getUpdateTime(edge);

                if (updateTime == null) {
                    edge.updateTime = new LongField(0, 0L);
                } else {
                    edge.updateTime = new LongField(0, updateTime);
                }

                set.add(edge);
            }
        }

        edgeList.edges = new ArrayList<>(set);
        return edgeList;
    }

    /**
     * Selects incoming edges with non-negative cost for which the table holds a newer stored edge
     * with negative cost. Those edges are rewritten in place to cost -1 with the stored update
     * time and returned.
     */
    public final EdgeList collectExpired(EdgeList edgeList) {
        EdgeList expireList = new EdgeList();
        for (Edge edge : edgeList.edges) {
            if (edge.cost.getValue() >= 0) {
                Long expireTime = getUpdateTime(edge);
                if (expireTime != null && expireTime > edge.updateTime.getValue()) {
                    Edge orgEdge = edges.get(edge);
                    Integer weight = orgEdge != null ? orgEdge.cost.getValue() : null;
                    if (weight != null && weight < 0) {
                        edge.cost = new IntField(0, -1);
                        edge.updateTime = new LongField(0, expireTime);
                        expireList.add(edge);
                    }
                }
            }
        }

        return expireList;
    }

    /**
     * Looks only at the local node's direct links, not at routes, so it returns null for any
     * destination more than one hop away.
     */
    public final NeighborLink getNextHop(Long to) {
        NeighborLink neighbor = null;
        HashMap<Long, Neighbor> toNeighbor = adjacency.get(localUid);
        if (toNeighbor != null) {
            Neighbor route = toNeighbor.get(to);
            neighbor = route != null ? route.neighbor : null;
        }
        return neighbor;
    }

    /**
     * Argument order does not matter, because Edge's constructor puts the uids in a fixed order.
     */
    public final Long getUpdateTime(Long firstUid, Long secondUid) {
        return getUpdateTime(new Edge(firstUid, secondUid));
    }

    public final Long getUpdateTime(Edge edge) {
        Edge orgEdge = edges.get(edge);
        return orgEdge != null ? orgEdge.updateTime.getValue() : null;
    }

    /**
     * Only the edge equal to nextHopEdge.first gets that link; the others pass null, so updateEdge
     * keeps any link already recorded. Routes are recomputed even when edgeList is null. The peer
     * count sent to the log is -1 when the local node has no links.
     */
    public final List<EdgeChange> update(EdgeList edgeList, Pair<Edge, NeighborLink> nextHopEdge) {
        List<EdgeChange> changedEdges = new ArrayList<>();
        if (edgeList != null) {
            for (Edge edge : edgeList.edges) {
                NeighborLink receiver =  null;
                if (nextHopEdge != null && edge.equals(nextHopEdge.first)) {
                    receiver = nextHopEdge.second;
                }

                EdgeChange change = updateEdge(edge, receiver);
                if (change != null) {
                    changedEdges.add(change);
                }
            }

            pruneUnreachable();
        }

        computeRoutes();
        int neighborNumbers = -1;
        HashMap<Long, Neighbor> neighbors = adjacency.get(localUid);
        if (neighbors != null) {
            neighborNumbers = neighbors.size();
        }

        LogManager logManager = LogManager.getInstance();
        synchronized (LogManager.LOCK) {
            if (logManager.connectionLog != null && logManager.connectionLog.conn_type().equals(WifiConnectionLog.Connection_Type.AP)) {
                logManager.connectionLog.on_peer_number_update(neighborNumbers);
            }
        }

        return changedEdges;
    }

    /**
     * Returns the uids in target that have no adjacency entry, which after update means nodes not
     * reachable from the local node.
     */
    public final HashSet<Long> getUnknownNodes(HashSet<Long> target) {
        HashSet<Long> result = new HashSet<>();
        HashSet<Long> nodes = new HashSet<>(adjacency.keySet());
        for (Long uid : target) {
            if (!nodes.contains(uid)) {
                result.add(uid);
            }
        }

        return result;
    }

    /**
     * Searches only the local node's direct links; the returned Edge is ordered by uid and carries
     * update time 0 rather than the stored time.
     */
    public final Edge getRoute(Long uid) {
        HashMap<Long, Neighbor> neighbors = adjacency.get(localUid);
        Neighbor edge = null;
        if (neighbors != null) {
            Iterator<Map.Entry<Long, Neighbor>> iterator = neighbors.entrySet().iterator();
            Map.Entry<Long, Neighbor> entry;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                entry = iterator.next();
            } while (!entry.getKey().equals(uid));

            edge = entry.getValue();
            return new Edge(localUid, entry.getKey(), edge.cost, edge.source, edge.dest);
        }

        return null;
    }

    /**
     * Joins the keys from getEdges with "_+_" in set iteration order, for example
     * "a[@]9-=-b[@]4_+_c[@]8-=-a[@]9". Cutting the last three characters removes the final
     * separator, and an empty table gives an empty string.
     */
    public final String serialize() {
        String result = "";
        HashSet<Edge> set = new HashSet<>();
        EdgeList edgeList = getEdges();

        if (edgeList.edges != null) {
            for (Edge edge : edgeList.edges) {
                set.add(edge);
            }
        }

        for (Iterator it = set.iterator(); it.hasNext();) {
            Edge edge = (Edge) it.next();
            result = result + edge.toKey();
            result = result + "_+_";
        }

        // drop the trailing separator
        if (result.length() > 0) {
            result = result.substring(0, result.length() - 3);
        }

        return result;
    }

    /**
     * Returns a copy, so callers can change the set without altering adjacency.
     */
    public final HashSet<Long> getNodes() {
        return new HashSet<>(adjacency.keySet());
    }
}
