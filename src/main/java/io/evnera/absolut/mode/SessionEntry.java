/*
 * Client-mode record tying a flow's four-tuple to the mesh frame (peer uid and frame key) that
 * carries it. It also builds the packets sent on that frame.
 */
package io.evnera.absolut.mode;

import io.evnera.absolut.packet2.BasePacket;
import io.evnera.absolut.packet2.DataPacket;
import io.evnera.absolut.packet2.ForwardPacket;
import io.evnera.absolut.packet2.IdentifyPacket;
import io.evnera.absolut.packet2.StreamPacket;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.net.field.ByteField;
import io.evnera.absolut.net.field.BytesField;
import io.evnera.absolut.net.field.IntField;
import io.evnera.absolut.net.field.ShortField;

import java.util.Arrays;

public final class SessionEntry {
    /**
     * frameKey and uid form the entry's SourceKey; the other four fields form its ConnectionKey.
     */
    int frameKey;
    Long uid;
    short srcPort;
    int meshKey;
    short dstPort;
    byte protocol;

    public SessionEntry(int frameKey, Long uid, short srcPort, int meshKey, short dstPort, byte protocol) {
        this.frameKey = frameKey;
        this.uid = uid;
        this.srcPort = srcPort;
        this.meshKey = meshKey;
        this.dstPort = dstPort;
        this.protocol = protocol;
    }

    /**
     * Builds a fresh packet by type. Type 1 gives an empty identify packet. Type 2 carries the
     * frame type, the destination port, and meshKey as the address. Types 3 and 4 copy the buffer
     * from 0 up to its position, e.g. 5 written bytes give a 5-byte payload whatever the capacity,
     * and leave the payload unset when buffer is null. Other types return null.
     */
    public final BasePacket createPacket(byte type, BaseBuffer buffer) {
        BasePacket packet;
        switch (type) {
            case 1:
                packet = new IdentifyPacket();
                break;
            case 2:
                packet = new StreamPacket();
                ((StreamPacket) packet).frameType = new ByteField(0, protocol);
                ((StreamPacket) packet).port = new ShortField(0, this.dstPort);
                ((StreamPacket) packet).address = new IntField(0, meshKey);
                break;
            case 3:
                packet = new DataPacket();
                if (buffer != null) {
                    ((DataPacket) packet).packet = new BytesField(0, Arrays.copyOf(buffer.array(), buffer.position()));
                }
                break;
            case 4:
                packet = new ForwardPacket();
                if (buffer != null) {
                    ((ForwardPacket) packet).packet = new BytesField(0, Arrays.copyOf(buffer.array(), buffer.position()));
                }
                break;
            default:
                packet = null;
                break;
        }
        return packet;
    }
}
