package io.evnera.absolut.packet3;

import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.net.field.LongField;

/**
 * Packet whose body holds only the two uids. The wire entity count must be 2.
 */
public final class LinkPacket extends BasePacket {

	public LinkPacket() {
		super();
		setId(12);
	}

	/**
	 * The caller chooses the id, so this class can carry several message ids. The no-arg
	 * constructor uses 12.
	 */
	public LinkPacket(int id, Long srcUid, Long destUid) {
		super();
		setId(id);
		this.sourceUid = new LongField(0, srcUid);
		this.destUid = new LongField(0, destUid);
	}

	/**
	 * Parses the specified buffer for a LinkPacket.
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
	 *         LinkPacket if parsing has completed successfully.
	 * 
	 * @throws CapacityException
	 * @throws MessageException
	 */
	public static LinkPacket parseLink(BaseBuffer br) throws CapacityException, MessageException {
		LinkPacket pm = new LinkPacket();
		final byte buf[] = br.array();

		// header
		int offset = 0;
		final int type = BasePacket.readType(br, offset);
		final int length = BasePacket.readLength(br, offset);
		final int id = BasePacket.readId(br, offset);
		final int entityCount = ByteUtils.readInt(buf, offset + 9);

		if (entityCount != 2)
			throw new CapacityException();

		// Only type -1 is accepted. A length under 13 cannot even hold the header.
		if (type != -1 || 13 > length)
			throw new CapacityException();

		// Incomplete data returns null rather than throwing, so the caller can wait for more
		// bytes.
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

		return pm;
	}

	/**
	 * Encodes this LinkPacket into the appropriate array of bytes.
	 */
	@Override
	public final DelegatingBuffer encode() {
		// Fields are added in the same order parseLink reads them. Reordering either side breaks
		// the other.
		clear();

		// body
		add(sourceUid);
		add(destUid);

		return super.encode();
	}

	/**
	  * Returns this LinkPacket as a human-readable string.
	  */
	@Override
	public final String toString() {
		return String.format("{ id: %s, source_uid: %s, dest_uid: %s}",
				getId(), sourceUid != null ? sourceUid.getValue() : "null", destUid != null ? destUid.getValue() : "null");
	}

}
