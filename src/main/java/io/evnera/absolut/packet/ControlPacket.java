/*
 * Abstract marker for control packets that adds no fields.
 */
package io.evnera.absolut.packet;

public abstract class ControlPacket extends Packet {}
