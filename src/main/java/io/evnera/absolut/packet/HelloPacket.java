/*
 * Control packet with no fields, identified only by type code 3.
 */
package io.evnera.absolut.packet;

public final class HelloPacket extends ControlPacket {
    public HelloPacket() {
        this.type = 3;
    }
}
