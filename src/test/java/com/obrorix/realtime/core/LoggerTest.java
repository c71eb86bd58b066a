/*
 * Captures what Logger and DeviceDiagnostics print to System.out, keeps the lines that carry the
 * [LELog] prefix, and parses the JSON object that follows on each. The first test checks that
 * level, message, app version, platform and user id are set by the logger even when the payload
 * holds the same keys. It also checks that a flag bit can drop the payload and that lines are
 * written to a file in the app's files directory. The second checks that a faulty-hardware report
 * prints exactly one warning carrying the id and firmware.
 */
package com.obrorix.realtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The JSON log lines, their sink, and the diagnostics warning. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /** The lines printed while the action runs. */
    private static List<String> printed(Runnable action) {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes each printed line reach the buffer. The finally block restores
        // System.out even if the action throws, so later tests keep normal output.
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        List<String> lines = new ArrayList<>();
        // Lines from other sources are skipped by the prefix check.
        for (String line : out.toString().split("\n")) {
            if (line.startsWith("[LELog]")) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static JsonObject json(String line) {
        // Parses from the first brace, skipping the level tag and the marker that come before the
        // JSON.
        return JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject();
    }

    @Test
    public void eachLineIsOneJsonObjectWithTheFixedKeysLast() throws Exception {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("source", "test");
        payload.put("level", "mine");
        payload.put("msg", "mine");
        // Logger.instance is shared, so a user id left by another test is cleared first.
        Logger.instance.setUserId(null);
        List<String> lines = printed(() -> {
            Logger.instance.debug("first <one>", payload);
            Logger.instance.setUserId("42");
            Logger.instance.info("second", null);
            Logger.LoggerFacade.warn(Logger.instance, "third", payload, 2, null);
            Logger.instance.error("fourth", null);
        });
        assertEquals(4, lines.size());
        // The payload's own level and msg are overwritten: level reads DEBUG and msg holds the
        // logged message, while source is kept and comes first.
        assertTrue(lines.get(0).startsWith("[LELog] [DEBUG] \u2022\u2022\u2022 {\"source\":\"test\",\"level\":\"DEBUG\""));
        JsonObject first = json(lines.get(0));
        assertEquals("first <one>", first.get("msg").getAsString());
        assertFalse("no user yet", first.has("userId"));
        assertEquals("2.1.1 (8202)", first.get("appVersion").getAsString());
        assertEquals("Android", first.get("platform").getAsString());
        assertEquals("42", json(lines.get(1)).get("userId").getAsString());
        assertEquals("INFO", json(lines.get(1)).get("level").getAsString());
        assertFalse("bit 2 drops the payload", json(lines.get(2)).has("source"));
        assertEquals("WARN", json(lines.get(2)).get("level").getAsString());
        assertTrue(lines.get(3).startsWith("[LELog] [ERROR]"));

        // The error line is also found in the file named by com.b.a.a_2.FILE_NAME under the app's
        // files directory.
        String shipped = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                com.b.a.a_2.FILE_NAME).toPath()), "UTF-8");
        assertTrue(shipped.contains("\"msg\":\"fourth\""));
    }

    @Test
    public void faultyHardwareIsReportedAsOneWarning() {
        List<String> lines = printed(() -> DeviceDiagnostics.instance.reportFaultyHardwareId("a1b2c3", "FW 2.1.0"));
        assertEquals(1, lines.size());
        JsonObject warning = json(lines.get(0));
        assertEquals("WARN", warning.get("level").getAsString());
        assertEquals("E4FaultyHardwareId", warning.get("msg").getAsString());
        assertEquals("a1b2c3", warning.get("hardware-id").getAsString());
        assertEquals("FW 2.1.0", warning.get("firmware-version").getAsString());
    }
}
