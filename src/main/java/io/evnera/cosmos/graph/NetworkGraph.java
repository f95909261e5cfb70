/*
 * Parses a mesh topology from delimited text into an undirected edge list and turns it into
 * TreeNode rows for the list view. Edges are separated by "_+_", the two endpoints by "-=-", and
 * each node is "name[@]id". Nodes are equal by id alone, and edges are equal in either direction.
 * buildTree lays out the route from the leader (groupId) to the local node (localId) as top-level
 * rows, with side branches nested beneath them, using findPath and findNeighbors. hopCount uses
 * the same search to decide which endpoint of an edge lies farther from the local node.
 */
package io.evnera.cosmos.graph;

import io.evnera.cosmos.App;
import io.evnera.cosmos.MeshEventHandler;
import io.evnera.cosmos.list.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkGraph {

    static public class GraphEdge {
        public GraphNode endpointA;
        public GraphNode endpointB;

        /**
         * Input that does not split into exactly two parts throws IllegalArgumentException, which
         * callers catch in order to skip the record.
         */
        public GraphEdge(String raw_data) {
            String[] data = raw_data.split("-=-");
            if (data.length != 2) {
                System.out.println(Arrays.toString(data));
                throw new IllegalArgumentException("Edge raw_data is wrong : " + raw_data);
            } else {
                endpointA = new GraphNode(data[0]);
                endpointB = new GraphNode(data[1]);
            }
        }

        @Override
        public boolean equals(Object obj) {
            // Undirected comparison: A–B equals B–A.
            return ((GraphEdge) obj).endpointA.equals(endpointA) && ((GraphEdge) obj).endpointB.equals(endpointB)
                    || ((GraphEdge) obj).endpointA.equals(endpointB) && ((GraphEdge) obj).endpointB.equals(endpointA);
        }

        @Override
        public String toString() {
            return "{" +
                    endpointA.toString() + "," +
                    endpointB.toString() + "}";
        }
    }
    static public class GraphNode {
        public String name;
        public long id;

        /**
         * For example, "Alice[@]7" gives name "Alice" and id 7. A non-numeric id throws
         * NumberFormatException, a subclass of IllegalArgumentException, so callers' catches cover
         * it as well.
         */
        public GraphNode(String raw_data) {
            String[] data = raw_data.split("\\[@\\]");
            if (data.length != 2) {
                throw new IllegalArgumentException("Node raw_data is wrong : " + raw_data);
            }
            this.name = stripPhoneModelPrefixOnName(data[0]);
            this.id = Long.parseLong(data[1]);
        }

        public GraphNode(String name, long id) {
            this.name = stripPhoneModelPrefixOnName(name);
            this.id = id;
        }

        private String stripPhoneModelPrefixOnName(String name){
            Pattern pattern = Pattern.compile("((\\[Phone\\] *)+)(.+)");
            Matcher matcher = pattern.matcher(name);
            if(matcher.matches()) return matcher.group(3);
            return name;
        }

        @Override
        public boolean equals(Object obj) {
            // Only the id is compared, which lets probes built with empty names, like new
            // GraphNode("", localId), match real nodes.
            return obj != null && ((GraphNode) obj).id == id;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private long groupId;
    private long localId;

    public NetworkGraph(long groupId, long localId, String rawData) {
        this.groupId = groupId;
        this.localId = localId;
        // An empty string yields no edges, and malformed records are logged and skipped.
        String[] data = rawData.split("_\\+_");
        for (String raw : data) {
            if (raw == null || raw.equals("")) continue;
            try {
                edges.add(new GraphEdge(raw));
            } catch (IllegalArgumentException e) {
                System.out.println("Edge raw_data is wrong : " + raw);
            }
        }
    }

    public List<GraphEdge> edges = new ArrayList<>();

    /**
     * A row is selectable when the node's id equals the static group id.
     */
    private TreeNode buildLeaf(GraphNode node) {
        TreeNode tree = new TreeNode(node, null);
        if(node.id==MeshEventHandler.mGroupId)
            tree.selectable = true;
        return tree;
    }

    /**
     * Each child is expanded with its neighbours minus the ancestors and the root, so a branch
     * never folds back into its own ancestors; a child with no such neighbours becomes a leaf.
     */
    private TreeNode buildSubtree(GraphNode root, List<GraphNode> children, List<GraphNode> ancestors) {
        List<TreeNode> subs = new ArrayList<>();
        List<GraphNode> traced = new ArrayList<>(ancestors);
        traced.add(root);
        for (GraphNode child : children) {
            List<GraphNode> nextLevel = findNeighbors(child,traced);
            if(nextLevel.size()==0) {
                subs.add(buildLeaf(child));
            } else {
                subs.add(buildSubtree(child, nextLevel, traced));
            }
        }
		TreeNode tree = new TreeNode(root, subs);
        if(root.id==MeshEventHandler.mGroupId)
            tree.selectable = true;
        return tree;
    }

    /**
     * The first row is an expanded header named by leaderAddr with id -1. If findPath finds no
     * route from the leader to the local node, for instance because the local id equals the group
     * id, the leader becomes a single selectable subtree instead.
     */
    public List<TreeNode> buildTree(String leaderAddr) {
        List<TreeNode> result = new ArrayList<>();
		TreeNode leaderRow = new TreeNode(new GraphNode(leaderAddr, -1), null);
		leaderRow.expanded = true;
        result.add(leaderRow);
        List<GraphNode> routes = findPath(new GraphNode(App.getDeviceName(), groupId), new GraphNode("", localId));
        if (routes != null && routes.size() != 0) {
            // Walks the route backwards so that the local node comes first. For a route [L,M,S],
            // the rows are S, M and then L, and M excludes S and L from its neighbours so that
            // route nodes are not nested.
            for (int i = routes.size() - 1; i >= 0; i--) {
                GraphNode root = routes.get(i);
                List<GraphNode> traced = new ArrayList<>();
                if (i != routes.size() - 1)
                    traced.add(routes.get(i + 1));
                if (i >= 1)
                    traced.add(routes.get(i - 1));
                List<GraphNode> neighbors = findNeighbors(root, traced);
                if (neighbors.size() == 0) {
                    result.add(buildLeaf(root));
                } else {
                    result.add(buildSubtree(root, neighbors, traced));
                }
            }
        } else {
            GraphNode root = new GraphNode(App.getDeviceName(), groupId);
            List<GraphNode> neighbors = findNeighbors(root,null);
            TreeNode tree = buildSubtree(root, neighbors, new ArrayList<GraphNode>());
            tree.selectable = true;
            result.add(tree);
        }
        return result;
    }

    /**
     * The local node counts 0 hops. Otherwise the count is the size of findPath's list, and an
     * unreachable node gets Integer.MAX_VALUE so it ranks farthest.
     */
    private int hopCount(GraphNode node) {
        if (node.equals(new GraphNode("", localId)))
            return 0;
        int hop = this.findPath(node, new GraphNode("", localId)).size();
        if (hop == 0) return Integer.MAX_VALUE;
        return hop;
    }

    /**
     * A null reject list excludes nothing; neighbours are returned in edge order.
     */
    public List<GraphNode> findNeighbors(GraphNode node, List<GraphNode> reject) {
        List<GraphNode> result = new ArrayList<>();
        for (GraphEdge edge : edges) {
            if (edge.endpointA.equals(node)) {
                if (reject != null && reject.contains(edge.endpointB)) continue;
                result.add(edge.endpointB);
            }
            if (edge.endpointB.equals(node)) {
                if (reject != null && reject.contains(edge.endpointA)) continue;
                result.add(edge.endpointA);
            }
        }
        return result;
    }

    /**
     * Depth-first search: the top of the stack is examined, and traced marks nodes already pushed
     * so that none is pushed twice. A node with no unvisited neighbours is popped and dropped from
     * result. The search returns as soon as dest is pushed, and gives an empty list when dest is
     * unreachable or equals start.
     */
    public List<GraphNode> findPath(GraphNode start, GraphNode dest) {
        List<GraphNode> stack = new ArrayList<>();
        List<GraphNode> traced = new ArrayList<>();
        List<GraphNode> result = new ArrayList<>();
        // start from the given node
        stack.add(start);
        traced.add(start);
        result.add(start);
        while (!stack.isEmpty()) {
            GraphNode current = stack.get(stack.size() - 1);
            if (!result.contains(current)) result.add(current);
            List<GraphNode> next = findNeighbors(current, traced);
            // no unvisited neighbour: backtrack
            if (next.size() == 0) {
                stack.remove(current);
                result.remove(current);
            }
            for (GraphNode n : next) {
                stack.add(n);
                traced.add(n);
                if (n.equals(dest)) {
                    result.add(n);
                    return result;
                }
            }
        }
        return new ArrayList<>();
    }

    public boolean isRelatedEdge(GraphEdge e) {
        // An edge counts as related if it touches a node already in the graph or the leader, so
        // the leader's edges can attach even to an empty graph.
        GraphNode leaderNode = new GraphNode("", groupId);
        return containsNode(e.endpointA) || containsNode(e.endpointB) || e.endpointA.equals(leaderNode) || e.endpointB.equals(leaderNode);
    }

    public boolean containsNode(GraphNode n) {
        if (edges != null) {
            for (GraphEdge e : edges) {
                if (e.endpointA.equals(n) || e.endpointB.equals(n)) return true;
            }
        }
        return false;
    }

    public boolean containsEdge(GraphEdge e){
        if (edges != null) {
            for (GraphEdge ee : edges) {
                if (ee.equals(e)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the endpoint with more hops from the local node; equal counts, including both
     * unreachable, give null.
     */
    public GraphNode getFartherNode(GraphEdge endpoints) {
        int endA = hopCount(endpoints.endpointA), endB = hopCount(endpoints.endpointB);
        if (endA > endB)
            return endpoints.endpointA;
        else if (endB > endA)
            return endpoints.endpointB;
        else
            return null;
    }

    /**
     * Mirror of getFartherNode, returning the endpoint with fewer hops and null on a tie.
     */
    public GraphNode getNearerNode(GraphEdge endpoints) {
        int endA = hopCount(endpoints.endpointA), endB = hopCount(endpoints.endpointB);
        if (endA > endB)
            return endpoints.endpointB;
        else if (endB > endA)
            return endpoints.endpointA;
        else
            return null;
    }

}
