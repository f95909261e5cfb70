/*
 * Root of every packet. type holds the numeric code each subclass constructor sets.
 */
package io.evnera.absolut.packet;

public abstract class Packet {
    public int type;
}
