package io.evnera.absolut.packet3;

import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.net.field.CompositeField;
import io.evnera.absolut.net.field.LongField;

import java.util.Locale;

/**
 * Base for all packet types here. It holds the two uids that every body starts with, and
 * subclasses append their own fields after them.
 */
public class BasePacket extends CompositeField {
	// body
	public LongField sourceUid = null;
	public LongField destUid = null;

	public BasePacket() {
		super();
		setId(0);
	}

	/**
	 * Parses the specified buffer for a BasePacket.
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
	 *         BasePacket if parsing has completed successfully.
	 * 
	 * @throws CapacityException
	 * @throws MessageException
	 */
	public static BasePacket parse(BaseBuffer br) throws CapacityException, MessageException {
		BasePacket pm = new BasePacket();
		final byte buf[] = br.array();

		// header
		int offset = 0;
		final int type = BasePacket.readType(br, offset);
		final int length = BasePacket.readLength(br, offset);
		final int id = BasePacket.readId(br, offset);
		// The entity count is read but not checked, so any packet type's bytes parse here. Only
		// the two uids are read and the rest of the body is skipped.
		ByteUtils.readInt(buf, offset + 9);

		// The header is 13 bytes: type(1) + length(4) + id(4) + entity count(4).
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

		return pm;
	}

	/**
	 * Encodes this BasePacket into the appropriate array of bytes.
	 */
	@Override
	public DelegatingBuffer encode() {
		return super.encode();
	}

	/**
	  * Returns this BasePacket as a human-readable string.
	  */
	@Override
	public String toString() {
		// A missing uid prints as -1, which looks the same as a uid whose value is -1.
		return String.format(Locale.KOREA, "{ source_uid: %d, dest_uid: %d }",
				sourceUid != null ? sourceUid.getValue() : -1L, destUid != null ? destUid.getValue() : -1L);
	}

}
