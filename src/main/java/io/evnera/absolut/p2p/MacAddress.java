package io.evnera.absolut.p2p;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The hardware address of a local network interface, found by an IPv4 address that the interface
 * holds.
 */
public final class MacAddress {

    private final byte[] address;
    private final String interfaceName;

    private MacAddress(byte[] address, String interfaceName) {
        this.address = address;
        this.interfaceName = interfaceName;
    }

    /**
     * Returns the MAC of the local interface holding exactly this IPv4 address, or null.
     */
    public static MacAddress fromAddress(String ipv4) {
        return find(ipv4, false);
    }

    /**
     * Returns the MAC of the local interface holding an IPv4 address that starts with prefix, or
     * null.
     */
    public static MacAddress fromPartialAddress(String prefix) {
        return find(prefix, true);
    }

    private static MacAddress find(String ipv4, boolean partial) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                    String host = inetAddress.getHostAddress();
                    if (inetAddress instanceof Inet4Address && (partial ? host.startsWith(ipv4) : host.equals(ipv4))) {
                        byte[] mac = networkInterface.getHardwareAddress();
                        return mac != null && mac.length == 6 ? new MacAddress(mac, networkInterface.getName()) : null;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The IPv6 link-local address (fe80:: with the modified EUI-64 of this MAC) scoped to the
     * interface, e.g. fe80::1034:56ff:fe78:9abc%p2p0.
     */
    public String toLinkLocalAddress() {
        return String.format("fe80::%x:%x:%x:%x%%%s",
                ((address[0] ^ 0x02) & 0xff) << 8 | (address[1] & 0xff),
                (address[2] & 0xff) << 8 | 0xff,
                0xfe << 8 | (address[3] & 0xff),
                (address[4] & 0xff) << 8 | (address[5] & 0xff),
                interfaceName);
    }
}
