package io.evnera.host;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Wi-Fi Direct radio for the WifiP2pManager calls that Robolectric's shadow does not answer:
 * discovery and DNS-SD service calls succeed, as on an idle radio with no peers in range.
 * A created group exists (this phone owns it) until it is removed; local services are held on
 * the air ({@link #localServices}); a service discovery, with a service request added, hears the
 * TXT records that other phones in range advertise ({@link #air}); with {@link #airDir} set, also
 * those that phones in other processes advertise (each phone's record is a file there).
 * robolectric.properties registers it for all tests.
 */
@Implements(WifiP2pManager.class)
public class ShadowP2pRadio extends ShadowWifiP2pManager {
    /** TXT records that other phones in range advertise, each with its phone. */
    public static final List<Map.Entry<Map<String, String>, WifiP2pDevice>> air = new CopyOnWriteArrayList<>();
    /** The services this phone advertises. */
    public static final List<WifiP2pServiceInfo> localServices = new CopyOnWriteArrayList<>();
    public static final List<WifiP2pServiceRequest> serviceRequests = new CopyOnWriteArrayList<>();
    private static WifiP2pManager.DnsSdTxtRecordListener txtListener;
    /** A folder that stands for the air between processes, or null (the air of this process only). */
    public static File airDir = null;
    /** This phone's P2P device address, as the others hear it. */
    public static final String ADDRESS = String.format("02:00:00:%02x:%02x:%02x",
            ProcessHandle.current().pid() >> 16 & 255, ProcessHandle.current().pid() >> 8 & 255, ProcessHandle.current().pid() & 255);

    private static File ownRecord() {
        return new File(airDir, ProcessHandle.current().pid() + ".txt");
    }

    /** The TXT records this phone hears: those of {@link #air} and, with airDir, of the other processes. */
    public static List<Map.Entry<Map<String, String>, WifiP2pDevice>> heard() {
        List<Map.Entry<Map<String, String>, WifiP2pDevice>> heard = new ArrayList<>(air);
        File[] records = airDir == null ? null : airDir.listFiles((dir, name) -> name.endsWith(".txt"));
        for (File file : records == null ? new File[0] : records) {
            if (file.equals(ownRecord())) continue;
            Properties p = new Properties();
            try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
                p.load(in);
            } catch (IOException e) {
                continue; // the phone stopped advertising meanwhile
            }
            WifiP2pDevice device = new WifiP2pDevice();
            device.deviceAddress = (String) p.remove("device");
            Map<String, String> record = new HashMap<>();
            p.forEach((k, v) -> record.put((String) k, (String) v));
            heard.add(new AbstractMap.SimpleEntry<>(record, device));
        }
        return heard;
    }

    /** Nothing on the air, no services, no group. */
    public static void clear() {
        ShadowWifiP2pManager.reset();
        air.clear();
        localServices.clear();
        serviceRequests.clear();
        txtListener = null;
    }

    /** The TXT record (key=value strings) of an advertised DNS-SD service. */
    public static Map<String, String> txtRecord(WifiP2pServiceInfo info) {
        Map<String, String> record = new HashMap<>();
        for (String query : info.getSupplicantQueryList()) {
            String[] parts = query.split(" ");
            // "bonjour <query> <rdata>", where a TXT query ends with type 0x0010, version 1
            if (parts.length != 3 || !parts[1].endsWith("001001")) continue;
            byte[] rdata = new byte[parts[2].length() / 2];
            for (int i = 0; i < rdata.length; i++) {
                rdata[i] = (byte) Integer.parseInt(parts[2].substring(2 * i, 2 * i + 2), 16);
            }
            for (int i = 0; i < rdata.length; i += 1 + (rdata[i] & 0xff)) {
                String entry = new String(rdata, i + 1, rdata[i] & 0xff, StandardCharsets.UTF_8);
                int eq = entry.indexOf('=');
                if (eq > 0) record.put(entry.substring(0, eq), entry.substring(eq + 1));
            }
        }
        return record;
    }

    @Implementation
    protected void createGroup(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName("DIRECT-a1-evnera");
        group.setPassphrase("pass1234");
        group.setIsGroupOwner(true);
        setGroupInfo(c, group);
        succeed(listener);
    }

    @Implementation
    protected void removeGroup(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        setGroupInfo(c, null);
        succeed(listener);
    }

    private static void succeed(final WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void addLocalService(WifiP2pManager.Channel c, WifiP2pServiceInfo info, WifiP2pManager.ActionListener listener) {
        localServices.add(info);
        if (airDir != null) {
            Properties p = new Properties();
            p.putAll(txtRecord(info));
            p.put("device", ADDRESS);
            File written = new File(airDir, ProcessHandle.current().pid() + ".tmp");
            try (Writer out = new FileWriter(written, StandardCharsets.UTF_8)) {
                p.store(out, null);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            written.renameTo(ownRecord()); // whole, for the readers in other processes
        }
        succeed(listener);
    }

    @Implementation
    protected void clearLocalServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        localServices.clear();
        if (airDir != null) ownRecord().delete();
        succeed(listener);
    }

    @Implementation
    protected void setDnsSdResponseListeners(WifiP2pManager.Channel c, WifiP2pManager.DnsSdServiceResponseListener service,
                                             WifiP2pManager.DnsSdTxtRecordListener txt) {
        txtListener = txt;
    }

    @Implementation
    protected void discoverServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        succeed(listener);
        final WifiP2pManager.DnsSdTxtRecordListener heard = txtListener;
        if (heard == null || serviceRequests.isEmpty()) return;
        for (final Map.Entry<Map<String, String>, WifiP2pDevice> service : heard()) {
            new Handler(Looper.getMainLooper()).post(() ->
                    heard.onDnsSdTxtRecordAvailable("evnera_evl01._evnera._tcp.local.", service.getKey(), service.getValue()));
        }
    }

    @Implementation
    protected void addServiceRequest(WifiP2pManager.Channel c, WifiP2pServiceRequest request, WifiP2pManager.ActionListener listener) {
        serviceRequests.add(request);
        succeed(listener);
    }

    @Implementation
    protected void removeServiceRequest(WifiP2pManager.Channel c, WifiP2pServiceRequest request, WifiP2pManager.ActionListener listener) {
        serviceRequests.remove(request);
        succeed(listener);
    }

    @Implementation
    protected void clearServiceRequests(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        serviceRequests.clear();
        succeed(listener);
    }
}
