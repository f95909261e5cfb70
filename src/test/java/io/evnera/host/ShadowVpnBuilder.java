package io.evnera.host;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The tun device: establish() hands the service one end of a connected pair of loopback datagram
 * sockets (one packet per read and write, as a tun), and the test keeps the other end in
 * {@link #tun}. Like Android, it also brings up a network with the VPN transport.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The test's end of the tun handed out by the last establish(). */
    public static volatile DatagramChannel tun;

    @RealObject
    private VpnService.Builder builder;

    // Android parses the addresses with InetAddress.parseNumericAddress, which the JVM lacks.
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    /** Android checks the package through the package service, which Robolectric leaves null. */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        service().getPackageManager().getApplicationInfo(packageName, 0);
        return builder;
    }

    private Context service() {
        return ReflectionHelpers.getField(builder, "this$0");
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        InetSocketAddress any = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        DatagramChannel device = DatagramChannel.open().bind(any);
        DatagramChannel test = DatagramChannel.open().bind(any);
        device.connect(test.getLocalAddress());
        test.connect(device.getLocalAddress());
        ConnectivityManager cm = (ConnectivityManager) service().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network vpn = ShadowNetwork.newInstance(1000);
        shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(vpn, caps);
        tun = test;
        FileDescriptor fd = fd(device);
        return new ParcelFileDescriptor(fd) {
            // Android's close reaches into FileDescriptor internals that the JVM keeps closed, and
            // fails after it has released its close guard. The descriptor is closed here first,
            // which marks it closed for the channel and the streams.
            @Override
            public void close() throws IOException {
                new FileInputStream(fd).close();
                device.close();
                try {
                    super.close();
                } catch (InaccessibleObjectException e) {
                    // the descriptor is closed already
                }
            }
        };
    }

    /** The descriptor inside a JDK channel (no public accessor; read through sun.misc.Unsafe). */
    private static FileDescriptor fd(Object channel) throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        sun.misc.Unsafe u = (sun.misc.Unsafe) f.get(null);
        return (FileDescriptor) u.getObject(channel, u.objectFieldOffset(channel.getClass().getDeclaredField("fd")));
    }

    /** Writes one packet into the tun, as the kernel would for an app's traffic. */
    public static void write(byte[] packet) throws Exception {
        tun.write(ByteBuffer.wrap(packet));
    }

    /** Reads the next packet the service wrote to the tun, or null after timeoutMillis. */
    public static byte[] read(long timeoutMillis) throws Exception {
        DatagramChannel t = tun;
        t.socket().setSoTimeout((int) timeoutMillis);
        DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
        try {
            t.socket().receive(p);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return Arrays.copyOf(p.getData(), p.getLength());
    }
}
