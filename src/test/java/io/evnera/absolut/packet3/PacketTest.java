/*
 * Checks that packet frames decode only once the whole frame is in the buffer. A NodeInfoPacket
 * with an id, source uid, one-edge graph, update time and device name is encoded, then parsed from
 * a view one byte short, which must give null, and from its full length, which must give every
 * field back. A node with a null name must encode and read back an empty name. A DataPacket must
 * not parse from its first 10 bytes, only from the whole frame.
 */
package io.evnera.absolut.packet3;

import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;
import io.evnera.absolut.mesh.graph.Edge;
import io.evnera.absolut.mesh.graph.EdgeList;
import io.evnera.absolut.net.field.BytesField;
import io.evnera.absolut.packet2.DataPacket;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PacketTest {

    @Test
    public void aFrameParsesOnlyOnceWhole() throws Exception {
        EdgeList graph = new EdgeList();
        graph.add(new Edge(7L, 3L, 1, "a", "b", 5L));
        NodeInfoPacket sent = new NodeInfoPacket(7L, graph, 9L, "dev");
        sent.setId(2);
        BaseBuffer whole = sent.encode();
        // After encoding, the position marks the frame's length; both views below share this array
        // and differ only in how many bytes they expose.
        int length = whole.position();

        assertNull(NodeInfoPacket.parseNodeInfo(new DynamicBuffer(whole.array(), 0, length - 1, length)));
        NodeInfoPacket got = NodeInfoPacket.parseNodeInfo(new DynamicBuffer(whole.array(), 0, length, length));
        assertEquals(2, got.getId());
        assertEquals(7L, got.sourceUid.getValue());
        assertEquals(9L, got.updateTime.getValue());
        assertEquals("dev", got.deviceName.getValue());
        // The graphs are compared by their string forms, edge by edge.
        assertEquals(graph.toString(), got.graphInfo.toString());
    }

    @Test
    public void aNodeWithoutANameStillEncodes() throws Exception {
        BaseBuffer whole = new NodeInfoPacket(7L, new EdgeList(), 9L, null).encode();
        assertEquals("", NodeInfoPacket.parseNodeInfo(whole).deviceName.getValue());
    }

    @Test
    public void aDataFrameWaitsForItsHeadersLastBytes() throws Exception {
        DataPacket sent = new DataPacket();
        sent.packet = new BytesField(0, "data".getBytes());
        BaseBuffer whole = sent.encode();
        // 10 bytes of it have arrived in a fresh receive buffer
        assertNull(DataPacket.parse(new DynamicBuffer(whole.array(), 0, 10, whole.position())));
        assertEquals("data", new String(DataPacket.parse(whole).packet.getValue()));
    }
}
