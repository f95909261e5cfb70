/*
 * Base-branch packet with type code 13 carrying one text string.
 */
package io.evnera.absolut.packet;

public final class StringPacket extends BasePacket {
    public String text;
    public StringPacket(String text) {
        this.type = 13;
        this.text = text;
    }
}
