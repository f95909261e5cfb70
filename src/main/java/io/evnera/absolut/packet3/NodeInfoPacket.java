package io.evnera.absolut.packet3;

import io.evnera.absolut.mesh.graph.EdgeList;
import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.net.field.LongField;
import io.evnera.absolut.net.field.StringField;

/**
 * Node info message with two uids, then the edge list, update time and device name. The entity
 * count on the wire must be 5, one per body field.
 */
public final class NodeInfoPacket extends BasePacket {
	// body
	public EdgeList graphInfo = null;
	public LongField updateTime = null;
	public StringField deviceName = null;

	public NodeInfoPacket() {
		super();
		setId(1);
	}

	/**
	 * The destination uid is always 0 here. A null updateTime stays null until encode writes 0 in
	 * its place.
	 */
	public NodeInfoPacket(Long srcUid, EdgeList graphInfo, Long updateTime, String deviceName) {
		super();
		setId(1);
		this.sourceUid = new LongField(0, srcUid);
		this.destUid = new LongField(0, 0L);
		this.deviceName = new StringField(0, deviceName);
		this.graphInfo = graphInfo;
		if (updateTime != null)
			this.updateTime = new LongField(0, updateTime);
	}

	/**
	 * Parses the specified buffer for a NodeInfoPacket.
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
	 *         NodeInfoPacket if parsing has completed successfully.
	 * 
	 * @throws CapacityException
	 * @throws MessageException
	 */
	public static NodeInfoPacket parseNodeInfo(BaseBuffer br) throws CapacityException, MessageException {
		NodeInfoPacket pm = new NodeInfoPacket();
		final byte buf[] = br.array();

		// header
		int offset = 0;
		final int type = BasePacket.readType(br, offset);
		final int length = BasePacket.readLength(br, offset);
		final int id = BasePacket.readId(br, offset);
		final int entityCount = ByteUtils.readInt(buf, offset + 9);

		// This runs before the size test, so a wrong count throws even when the packet is not yet
		// fully buffered.
		if (entityCount != 5)
			throw new CapacityException();

		if (type != -1 || 13 > length)
			throw new CapacityException();

		// Null means the packet is incomplete, and the caller can retry once more bytes arrive.
		// Malformed input throws instead.
		if (offset + length > br.position())
			return null;

		// copy value
		pm.setLength(length);
		// The id comes from the header, so a parsed packet can carry an id other than 1.
		pm.setId(id);

		// body starts after the 13-byte header
		offset += 13;

		// Each field starts where the previous one ended, so this order must match encode.
		if ((pm.sourceUid = LongField.parse(br, offset)) == null)
			throw new CapacityException();

		offset += pm.sourceUid.getLength();

		if ((pm.destUid = LongField.parse(br, offset)) == null)
			throw new CapacityException();

		offset += pm.destUid.getLength();

		if ((pm.graphInfo = EdgeList.parse(br, offset)) == null)
			throw new CapacityException();

		offset += pm.graphInfo.getLength();

		if ((pm.updateTime = LongField.parse(br, offset)) == null)
			throw new CapacityException();

		offset += pm.updateTime.getLength();

		if ((pm.deviceName = StringField.parse(br, offset)) == null)
			throw new CapacityException();

		return pm;
	}

	/**
	 * Encodes this NodeInfoPacket into the appropriate array of bytes.
	 */
	@Override
	public final DelegatingBuffer encode() {
		clear();

		// body
		add(sourceUid);
		add(destUid);
		// Null fields get empty defaults so that all five fields are always written and the count
		// check in parseNodeInfo passes. The defaults stay stored on this packet afterwards.
		if (graphInfo == null)
			graphInfo = new EdgeList();
		add(graphInfo);
		if (updateTime == null)
			updateTime = new LongField(0, 0L);
		add(updateTime);
		if (deviceName == null)
			deviceName = new StringField(0, ""); 
		add(deviceName);

		return super.encode();
	}

	/**
	  * Returns this NodeInfoPacket as a human-readable string.
	  */
	@Override
	public final String toString() {
		return String.format("{ id: %s, source_uid: %s, dest_uid: %s , graph_info: %s, update_time : %s, deivce_name : %s}",
				getId(), sourceUid != null ? sourceUid.getValue() : "null", destUid != null ? destUid.getValue() : "null",
				graphInfo != null ? graphInfo.toString() : "null",
				updateTime != null ? updateTime.getValue() : "null",
				deviceName != null ? deviceName.getValue() : "null");
	}

}
