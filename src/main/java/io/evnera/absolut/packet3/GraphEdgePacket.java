package io.evnera.absolut.packet3;

import io.evnera.absolut.mesh.graph.Edge;
import io.evnera.absolut.mesh.graph.EdgeList;
import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.net.field.LongField;

/**
 * Carries the two uids, an edge list and a single edge. The entity count must be 4, the same as
 * MeshKeyPacket, so the count alone does not separate the two.
 */
public final class GraphEdgePacket extends BasePacket {
	// body
	public EdgeList graphInfo = null;
	public Edge meshEdge = null;

	public GraphEdgePacket() {
		super();
		setId(5);
	}

	/**
	 * The uids stay null here, and encode gives them no default, so callers set sourceUid and
	 * destUid themselves.
	 */
	public GraphEdgePacket(EdgeList graphInfo, Edge meshEdge) {
		super();
		setId(5);
		this.graphInfo = graphInfo;
		this.meshEdge = meshEdge;
	}

	/**
	 * Parses the specified buffer for a GraphEdgePacket.
	 *
	 * <p>
	 * The buffer is assumed to have the following format:
	 * 
	 * <pre>
	 * {@code
	 * +-+-+-+-+-+-+-+-+-+-+
	 * | type(1)           |
	 * +-+-+-+-+-+-+-+-+-+-+
	 * | length(4)         |
	 * +-+-+-+-+-+-+-+-+-+-+
	 * | id(4)             |
	 * +-+-+-+-+-+-+-+-+-+-+
	 * | entity count(4)   |
	 * +-+-+-+-+-+-+-+-+-+-+
	 * | body(...)         |
	 * +-+-+-+-+-+-+-+-+-+-+
	 * }
	 * </pre>
	 * 
	 * @return {@code null} if buffer underflow is detected or a parsed
	 *         GraphEdgePacket if parsing has completed successfully.
	 * 
	 * @throws CapacityException
	 * @throws MessageException
	 */
	public static GraphEdgePacket parseGraphEdge(BaseBuffer br) throws CapacityException, MessageException {
		GraphEdgePacket pm = new GraphEdgePacket();
		final byte buf[] = br.array();

		// header
		int offset = 0;
		final int type = BasePacket.readType(br, offset);
		final int length = BasePacket.readLength(br, offset);
		final int id = BasePacket.readId(br, offset);
		final int entityCount = ByteUtils.readInt(buf, offset + 9);

		if (entityCount != 4)
			throw new CapacityException();

		if (type != -1 || 13 > length)
			throw new CapacityException();

		if (offset + length > br.position())
			return null;

		// copy value
		pm.setLength(length);
		pm.setId(id);

		// body starts after the 13-byte header
		offset += 13;

		if ((pm.sourceUid = LongField.parse(br, offset)) == null)
			throw new CapacityException();

		offset += pm.sourceUid.getLength();

		if ((pm.destUid = LongField.parse(br, offset)) == null)
			throw new CapacityException();

		offset += pm.destUid.getLength();

		// The edge list has variable length, and its getLength() moves the offset to where the
		// single edge begins.
		if ((pm.graphInfo = EdgeList.parse(br, offset)) == null)
			throw new CapacityException();

		offset += pm.graphInfo.getLength();

		if ((pm.meshEdge = Edge.parse(br, offset)) == null)
			throw new CapacityException();

		return pm;
	}

	/**
	 * Encodes this GraphEdgePacket into the appropriate array of bytes.
	 */
	@Override
	public final DelegatingBuffer encode() {
		clear();

		// body
		add(sourceUid);
		add(destUid);
		// An empty list still takes its slot, so the edge lands where Edge.parse expects it and
		// four fields are written. meshEdge gets no default.
		if (graphInfo == null)
			graphInfo = new EdgeList();
		add(graphInfo);
		add(meshEdge);

		return super.encode();
	}

	/**
	  * Returns this GraphEdgePacket as a human-readable string.
	  */
	@Override
	public final String toString() {
		return String.format("{ src_uid: %s, dest_uid: %s, graph_info: %s, mesh_edge: %s }",
				sourceUid != null ? sourceUid.getValue() : "null", destUid != null ? destUid.getValue() : "null",
				graphInfo != null ? graphInfo.toString() : "null",
				meshEdge != null ? meshEdge.toString() : "null");
	}

}
