package io.evnera.absolut.base.log;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.evnera.absolut.base.log.object.ServiceInitLog;
import io.evnera.absolut.base.log.object.VPNConsentLog;
import io.evnera.absolut.base.log.object.WifiConnectionLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    static List<String> records(Context context, String name) throws Exception {
        return Files.readAllLines(new File(context.getFilesDir(), "log/" + name + ".log").toPath());
    }

    @Test
    public void recordsAreWrittenAsJsonLines() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LogManager.init(context, 42L);
        LogManager logs = LogManager.getInstance();

        // what EvneraService writes on a service start and on a VPN consent answer
        logs.writeLog("serviceinit", logs.gson.toJson(new ServiceInitLog(ServiceInitLog.RunningType.REVOKE, logs.context, logs.deviceId, true)));
        logs.writeLog("vpnconsent", logs.gson.toJson(new VPNConsentLog(logs.deviceId, 1000L, 2500L, false)));
        // a hard AP joined, its link lost, and another joined: the first connection's log is written
        logs.onApConnect("HardAP", (byte) 3);
        logs.onDisconnect(WifiConnectionLog.Disconnect_Type.HEARBEAT_REXT);
        logs.onApConnect("OtherAP", (byte) 1);

        JsonObject init = JsonParser.parseString(records(context, "serviceinit").get(0)).getAsJsonObject();
        assertEquals(42L, init.get("uid").getAsLong());
        assertEquals("REVOKE", init.get("running_type").getAsString());
        assertEquals(context.getPackageName(), init.get("package_name").getAsString());
        assertEquals(true, init.get("vpn_consented").getAsBoolean());

        JsonObject consent = JsonParser.parseString(records(context, "vpnconsent").get(0)).getAsJsonObject();
        assertEquals(42L, consent.get("uid").getAsLong());
        assertEquals(1000L, consent.get("request_time").getAsLong());
        assertEquals(2500L, consent.get("response_time").getAsLong());
        assertEquals(false, consent.get("consented").getAsBoolean());

        List<String> connections = records(context, "wificonnection");
        assertEquals(1, connections.size());
        JsonObject ap = JsonParser.parseString(connections.get(0)).getAsJsonObject();
        assertEquals("AP", ap.get("conn_type").getAsString());
        assertEquals("HardAP", ap.get("ssid").getAsString());
        assertEquals(3, ap.get("quality").getAsInt());
        assertEquals("HEARBEAT_REXT", ap.get("disconn_type").getAsString());
    }
}
