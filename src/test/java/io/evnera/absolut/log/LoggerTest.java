/*
 * Checks that an EvneraLog installed as the static instance sends an error line to the console, to
 * a dated file under its path and as a broadcast to this app, while a verbose line goes nowhere
 * because Verbose is disabled. quiet() clears the static instance after the test.
 */
package io.evnera.absolut.log;

import android.content.Intent;
import android.util.Log;

import io.evnera.absolut.base.EvneraLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @After
    public void quiet() {
        EvneraLog.instance(null);
    }

    @Test
    public void aLineGoesToTheConsoleTheFileAndTheScreen() throws Exception {
        // A fresh directory, so the day's file holds only this test's lines.
        File dir = Files.createTempDirectory("evneralog").toFile();
        EvneraLog log = new EvneraLog("app:io.evnera.onehop", RuntimeEnvironment.getApplication());
        log.path(dir.getPath());
        log.enable(Logger.Output.File);
        log.disable(Logger.Level.Verbose);
        // From here the static e and v calls go through this instance.
        EvneraLog.instance(log);

        EvneraLog.e("LoggerTest", "link lost");
        EvneraLog.v("LoggerTest", "not wanted");

        List<ShadowLog.LogItem> console = ShadowLog.getLogsForTag("LoggerTest");
        // Only the error line reached the console.
        assertEquals(1, console.size());
        assertEquals(Log.ERROR, console.get(0).type);
        assertTrue(console.get(0).msg, console.get(0).msg.endsWith(" link lost"));

        LogTimestamp now = new LogTimestamp();
        // Name: the log name, the date as year.month.day, then .log.
        File file = new File(dir, String.format("app:io.evnera.onehop.%04d.%02d.%02d.log", now.year(), now.month(), now.day()));
        String written = new String(Files.readAllBytes(file.toPath()));
        // Date, time to the millisecond, anything, then the level letter E.
        String header = String.format("%04d/%02d/%02d \\d\\d:\\d\\d:\\d\\d:\\d{3} .*E", now.year(), now.month(), now.day());
        assertTrue(written, Pattern.compile(header + " LoggerTest link lost").matcher(written).find());
        assertTrue(written, !written.contains("not wanted"));

        StringBuilder shown = new StringBuilder();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Other broadcasts are skipped.
            if (!Logger.LOG_MESSAGE_INTENT.equals(intent.getAction())) continue;
            shown.append(intent.getCharSequenceExtra(Logger.EXTRA_LOG_MESSAGE));
            // the log is for this app's screen only, not for every installed app
            assertEquals(RuntimeEnvironment.getApplication().getPackageName(), intent.getPackage());
        }
        assertTrue(shown.toString(), shown.toString().contains(" link lost") && !shown.toString().contains("not wanted"));
    }
}
