/*
 * Represents one undirected mesh link as a composite wire field with six sub-fields: the two node
 * uids, the link cost, the device name at each end and an update time. The constructors put the
 * endpoints in a fixed order, so a link built from either direction compares equal. parse reads
 * the sub-fields in the same order that encode writes them. equals and hashCode look only at the
 * two uids, so a map keyed by Edge holds one entry per node pair.
 */
package io.evnera.absolut.mesh.graph;

import io.evnera.absolut.base.EvneraLog;
import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.net.field.CompositeField;
import io.evnera.absolut.net.field.IntField;
import io.evnera.absolut.net.field.LongField;
import io.evnera.absolut.net.field.StringField;

public final class Edge extends CompositeField {
    LongField firstUid;
    LongField secondUid;
    StringField firstDevice;
    StringField secondDevice;
    public IntField cost;
    public LongField updateTime;

    /**
     * Leaves every field null; parse fills them in, and encode substitutes zero or empty values
     * for any field still missing.
     */
    public Edge() {

    }

    /**
     * Builds a key-only edge with cost 0, empty device names and update time 0, which is enough
     * for lookups because equality uses only the uids.
     */
    public Edge(Long firstUid, Long secondUid) {
        this(firstUid, secondUid, 0, "", "", 0L);
    }

    public Edge(Long firstUid, Long secondUid, Integer cost, String firstDevice, String secondDevice) {
        this(firstUid, secondUid, cost, firstDevice, secondDevice, 0L);
    }

    /**
     * Sets the composite id to 5 and stores the larger uid first, swapping the device names with
     * it. For example, (3, 7, cost, "a", "b") stores firstUid 7 with device "b" and secondUid 3
     * with device "a". A null uid is only logged and leaves every sub-field null.
     */
    public Edge(Long firstUid, Long secondUid, Integer cost, String firstDevice, String secondDevice, Long updateTime) {
        this.setId(5);

        if (firstUid == null || secondUid == null) {
            EvneraLog.e("Mesh", "uid is null(first_uid : " + firstUid + ", second_uid : " + secondUid + ")");
        } else {
            // the larger uid is always stored first so both directions map to the same edge
            if (firstUid > secondUid) {
                this.firstUid = new LongField(0, firstUid);
                this.secondUid = new LongField(0, secondUid);
                this.firstDevice = new StringField(0, firstDevice);
                this.secondDevice = new StringField(0, secondDevice);
            } else {
                this.firstUid = new LongField(0, secondUid);
                this.secondUid = new LongField(0, firstUid);
                this.firstDevice = new StringField(0, secondDevice);
                this.secondDevice = new StringField(0, firstDevice);
            }

            this.cost = new IntField(0, cost);
            this.updateTime = new LongField(0, updateTime);
        }
    }

    /**
     * Reads a 13-byte header, with the sub-field count as an int at offset 9, then the six
     * sub-fields, advancing pos by each one's own length. It returns null when the declared length
     * runs past buffer.position(). It throws CapacityException for a bad header or a sub-field
     * that fails to parse. Stored uid order is taken as it is in the bytes.
     */
    public static Edge parse(BaseBuffer buffer, int offset) throws CapacityException, MessageException {
        Edge edge = new Edge();
        byte type = readType(buffer, offset);
        int length = readLength(buffer, offset);
        int id = readId(buffer, offset);
        int fieldCount = ByteUtils.readInt(buffer.array(), offset + 9);

        // an edge always carries exactly six sub-fields
        if (fieldCount != 6) {
            throw new CapacityException();
        }

        // The type byte must be -1, and the length must at least cover the 13-byte header.
        if (type != -1 || 13 > length) {
            throw new CapacityException();
        }

        int pos = offset + 13;
        if (offset + length <= buffer.position()) {
            edge.setLength(length);
            edge.setId(id);

            LongField firstUid = LongField.parse(buffer, pos);
            if (firstUid == null) {
                throw new CapacityException();
            }

            edge.firstUid = firstUid;
            pos += firstUid.getLength();

            LongField secondUid = LongField.parse(buffer, pos);
            if (secondUid == null) {
                throw new CapacityException();
            }

            edge.secondUid = secondUid;
            pos += secondUid.getLength();

            IntField cost = IntField.parse(buffer, pos);
            if (cost == null) {
                throw new CapacityException();
            }

            edge.cost = cost;
            pos += cost.getLength();

            StringField firstDevice = StringField.parse(buffer, pos);
            if (firstDevice == null) {
                throw new CapacityException();
            }

            edge.firstDevice = firstDevice;
            pos += firstDevice.getLength();

            StringField secondDevice = StringField.parse(buffer, pos);
            if (secondDevice == null) {
                throw new CapacityException();
            }

            edge.secondDevice = secondDevice;
            pos += secondDevice.getLength();

            LongField updateTime = LongField.parse(buffer, pos);
            if (updateTime == null) {
                throw new CapacityException();
            }

            edge.updateTime = updateTime;
        } else {
            edge = null;
        }
        return edge;
    }

    @Override
    public final DelegatingBuffer encode() {
        // Rebuilds the sub-field list on every call, in parse order; the zero or empty defaults
        // used for null fields are stored back into those fields.
        clear();
        if (firstUid == null) {
            firstUid = new LongField(0, 0L);
        }
        add(firstUid);

        if (secondUid == null) {
            secondUid = new LongField(0, 0L);
        }
        add(secondUid);

        if (cost == null) {
            cost = new IntField(0, 0);
        }
        add(cost);

        if (firstDevice == null) {
            firstDevice = new StringField(0, "");
        }
        add(firstDevice);

        if (secondDevice == null) {
            secondDevice = new StringField(0, "");
        }
        add(secondDevice);

        if (updateTime == null) {
            updateTime = new LongField(0, 0L);
        }
        add(updateTime);

        return super.encode();
    }

    /**
     * Yields firstDevice[@]firstUid-=-secondDevice[@]secondUid, for example "x[@]9-=-y[@]4". A
     * constructed link gives the same key from either direction. The device and uid fields must be
     * set.
     */
    public final String toKey() {
        return firstDevice.getValue() + "[@]" + firstUid.getValue() +
                "-=-" + secondDevice.getValue() + "[@]" + secondUid.getValue();
    }

    /**
     * Cost, device names and update time are ignored, so a newer edge for the same node pair is
     * equal to the older one.
     */
    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof Edge)) {
            return false;
        }

        return firstUid.getValue() == ((Edge) object).firstUid.getValue() &&
                secondUid.getValue() == ((Edge) object).secondUid.getValue();
    }

    /**
     * Mixes only the two uids, to match equals. For example, uids 5 and 3 give 31 * (31 + 5) + 3 =
     * 1119, and the long is then truncated to an int.
     */
    @Override
    public final int hashCode() {
        long hash = 31L;
        hash = 31L * (hash + firstUid.getValue()) + secondUid.getValue();
        return (int) hash;
    }

    @Override
    public final String toString() {
        return "{ " +
                "first_dev: " + (firstDevice == null ? "null" : firstDevice.getValue()) +
                ", " + "second_dev: " + (secondDevice == null ? "null" : secondDevice.getValue()) +
                ", " + "cost: " + (cost == null ? "null" : Integer.toString(cost.getValue())) +
                ", " + "first_uid : " + (firstUid == null ? "null" : Long.toString(firstUid.getValue())) +
                ", " + "second_uid : " + (secondUid == null ? "null" : Long.toString(secondUid.getValue())) +
                " ," + " update_time: " + (updateTime == null ? "null" : updateTime.getValue()) + "}";
    }
}
