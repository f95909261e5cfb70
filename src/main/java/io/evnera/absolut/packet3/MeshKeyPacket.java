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
 * Mesh key packet with the two uids, an int key and a byte payload. The wire entity count must be
 * 4.
 */
public final class MeshKeyPacket extends BasePacket {
	// body
	public IntField meshKey = null;
	public BytesField packet = null;

	public MeshKeyPacket() {
		super();
		setId(9);
	}

	/**
	 * Parses the specified buffer for a MeshKeyPacket.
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
	 *         MeshKeyPacket if parsing has completed successfully.
	 * 
	 * @throws CapacityException
	 * @throws MessageException
	 */
	public static MeshKeyPacket parseMeshKey(BaseBuffer br) throws CapacityException, MessageException {
		MeshKeyPacket pm = new MeshKeyPacket();
		final byte buf[] = br.array();

		// header
		int offset = 0;
		final int type = BasePacket.readType(br, offset);
		final int length = BasePacket.readLength(br, offset);
		final int id = BasePacket.readId(br, offset);
		final int entityCount = ByteUtils.readInt(buf, offset + 9);

		// GraphEdgePacket also uses count 4 with the same type, so this check alone does not tell
		// the two formats apart. The field parsers below are what reject the other shape.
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

		if ((pm.meshKey = IntField.parse(br, offset)) == null)
			throw new CapacityException();

		offset += pm.meshKey.getLength();

		if ((pm.packet = BytesField.parse(br, offset)) == null)
			throw new CapacityException();

		return pm;
	}

	/**
	 * Encodes this MeshKeyPacket into the appropriate array of bytes.
	 */
	@Override
	public final DelegatingBuffer encode() {
		clear();

		// body
		add(sourceUid);
		add(destUid);
		add(meshKey);
		// An absent payload is encoded as an empty BytesField, so four fields are still written.
		if (packet == null)
			packet = new BytesField();
		add(packet);

		return super.encode();
	}

	/**
	  * Returns this MeshKeyPacket as a human-readable string.
	  */
	@Override
	public final String toString() {
		// The payload shows as its byte length, or the text "null" when missing.
		return String.format("{ mesh_key: %s, packet: %s }",
				meshKey != null ? meshKey.getValue() : "null", (packet != null && packet.getValue() != null ? packet.getValue().length : "null"));
	}

}
