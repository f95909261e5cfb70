/*
 * Builds and reads the neighbor handshake message, a source address string followed by a source
 * port integer, on top of CompositeField's type, length and id header.
 */
package io.evnera.absolut.neighbor.l2.message;

import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.net.field.CompositeField;
import io.evnera.absolut.net.field.IntField;
import io.evnera.absolut.net.field.StringField;

import java.util.Locale;

public final class NeighborMessage extends CompositeField {
    public StringField sourceIp = null;
    public IntField sourcePort = null;

    @Override
    public DelegatingBuffer encode() {
        // Clearing first keeps repeated encode calls from adding the fields twice. A null sourceIp
        // becomes an empty string, so the address always comes before the port as parse expects.
        clear();
        if (sourceIp == null) sourceIp = new StringField(0, "");
        add(sourceIp);
        add(sourcePort);

        return super.encode();
    }

    public static NeighborMessage parse(final BaseBuffer bb) throws CapacityException, MessageException {
        NeighborMessage msg;

        int mark = 0;

        // type, length and id are all read relative to the frame start
        byte type = readType(bb, mark);
        int length = readLength(bb, mark);
        int id = readId(bb, mark);

        // The field count is read at byte 9 and must be 2; the fields themselves start at byte 13.
        int fieldCount = ByteUtils.readInt(bb.array(), 9);
        if(fieldCount != 2) throw new CapacityException();

        if(type != -1 || 13 > length)
            throw new CapacityException();

        // A frame not yet fully buffered yields null rather than an exception.
        if(mark + length > bb.position()) {
            msg = null;
        } else {
            msg = new NeighborMessage();
            msg.setLength(length);
            msg.setId(id);

            // fields start after the 13-byte header
            StringField ip = StringField.parse(bb, 13);
            if(ip == null)
                throw new CapacityException();

            msg.sourceIp = ip;


            // The port follows the address field; for example, an address field 20 bytes long puts
            // the port at offset 33.
            IntField port = IntField.parse(bb, ip.getLength() + 13);

            if(port == null)
                throw new CapacityException();

            msg.sourcePort = port;
        }

        return msg;
    }

    @Override
    public String toString() {
        return String.format(Locale.KOREA, "{ source_port : %d, source_ip : %s }",
                (sourcePort != null ? sourcePort.getValue() : -1),
                sourceIp != null ? sourceIp.getValue() : "null");
    }
}
