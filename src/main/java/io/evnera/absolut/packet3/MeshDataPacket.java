package io.evnera.absolut.packet3;

import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.net.field.BytesField;
import io.evnera.absolut.net.field.IntField;
import io.evnera.absolut.net.field.LongField;

/**
 * Mesh data packet with the two uids, three int fields and a byte payload. The wire entity count
 * must be 6.
 */
public final class MeshDataPacket extends BasePacket {
	// body
	public IntField meshKey = null;
	public IntField meshSeq = null;
	public IntField meshAck = null;
	public BytesField packet = null;

	public MeshDataPacket() {
		super();
		setId(8);
	}

	/**
	 * Parses the specified buffer for a MeshDataPacket.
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
	 *         MeshDataPacket if parsing has completed successfully.
	 * 
	 * @throws CapacityException
	 * @throws MessageException
	 */
	public static MeshDataPacket parseMeshData(BaseBuffer br) throws CapacityException, MessageException {
		MeshDataPacket pm = new MeshDataPacket();
		final byte buf[] = br.array();

		// header
		int offset = 0;
		final int type = BasePacket.readType(br, offset);
		final int length = BasePacket.readLength(br, offset);
		final int id = BasePacket.readId(br, offset);
		final int entityCount = ByteUtils.readInt(buf, offset + 9);

		// This runs before the size test, so a wrong count throws even on a partial buffer.
		if (entityCount != 6)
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

		// The int fields are read as key, then seq, then ack. Encode writes them in the same
		// order, and both sides must change together.
		if ((pm.meshKey = IntField.parse(br, offset)) == null)
			throw new CapacityException();

		offset += pm.meshKey.getLength();

		if ((pm.meshSeq = IntField.parse(br, offset)) == null)
			throw new CapacityException();

		offset += pm.meshSeq.getLength();

		if ((pm.meshAck = IntField.parse(br, offset)) == null)
			throw new CapacityException();

		offset += pm.meshAck.getLength();

		if ((pm.packet = BytesField.parse(br, offset)) == null)
			throw new CapacityException();

		return pm;
	}

	/**
	 * Encodes this MeshDataPacket into the appropriate array of bytes.
	 */
	@Override
	public final DelegatingBuffer encode() {
		clear();

		// body
		add(sourceUid);
		add(destUid);
		add(meshKey);
		add(meshSeq);
		add(meshAck);
		// Only the payload gets a default. An empty BytesField keeps six fields on the wire, so
		// the count check in parseMeshData still passes.
		if (packet == null)
			packet = new BytesField();
		add(packet);

		return super.encode();
	}

	/**
	  * Returns this MeshDataPacket as a human-readable string.
	  */
	@Override
	public final String toString() {
		// The payload is shown by its byte length, 0 when absent, not by its content. Null int
		// fields print as -1.
		return String.format("{ id: %d, mesh_key: %d, mesh_seq: %d, mesh_ack: %d, packet: %d }",
				id, meshKey != null ? meshKey.getValue() : -1,
				meshSeq != null ? meshSeq.getValue() : -1,
				meshAck != null ? meshAck.getValue() : -1, 
				packet != null && packet.getValue() != null ? packet.getValue().length : 0);
	}

}
