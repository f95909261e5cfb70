/*
 * Concrete packet branch with no fields, extended by the contact, endpoint, route and string
 * packets.
 */
package io.evnera.absolut.packet;

public class BasePacket extends Packet {}
