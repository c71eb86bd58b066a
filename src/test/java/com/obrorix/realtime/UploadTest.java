/*
 * Writes session log files into the app's Logs directory, starts the manager's device manager, and
 * follows the upload through the SessionStatus values and progress its listener receives. setUp
 * signs the user in against the server from AppHost.serve(), so uploads are authorised unless a
 * test expires the sessions or corrupts a chunk. awaitEnd blocks until a terminal status arrives.
 * Each test then checks the session records the server kept, the chunks it received and which
 * files remain on disk. tearDown clears the device manager on the shared singleton and stops the
 * server.
 */
package com.obrorix.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obrorix.empalink.EmpaDeviceManager;
import com.obrorix.empalink.status.SessionStatus;
import com.obrorix.host.AppHost;
import com.obrorix.host.VendorServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Session upload in connect-user mode, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled in pairs by the upload listener: the nth status and the nth progress value come from
     * the same callback.
     */
    private final List<SessionStatus> statuses = new ArrayList<>();
    private final List<Float> progress = new ArrayList<>();
    private VendorServer server;
    private File logs;

    @Before
    public void setUp() throws Exception {
        server = AppHost.serve();
        server.addAccount("ada@example.com", "secret", new JSONObject().put("user_id", 7).put("user_email", "ada@example.com"));
        AppHost.prepare();
        assertTrue(AppHost.signIn("ada@example.com", "secret"));
        logs = new File(app.getFilesDir(), "Logs");
        logs.mkdirs();
        EmpaLinkManager.instance.setOnUploadListener((status, value) -> {
            statuses.add(status);
            progress.add(value);
        });
    }

    @After
    public void tearDown() {
        EmpaLinkManager.instance.setDeviceManager(null);
        server.stop();
    }

    /** A recorded session: the 21-byte header, then random packets that do not compress. */
    private File record(String id, byte[] devicePacket, int bodyBytes) throws IOException {
        File log = new File(logs, "session" + id + ".log");
        byte[] body = new byte[bodyBytes];
        // Seeding with the size makes each body the same on every run.
        new Random(bodyBytes).nextBytes(body);
        try (FileOutputStream out = new FileOutputStream(log)) {
            out.write(0);
            out.write(devicePacket);
            out.write(body);
        }
        return log;
    }

    private static byte[] binaryHeader() {
        // Only the set bytes are non-zero. The first test expects this packet to give device id
        // a1b2c3, hardware 1.0 and firmware 2.1.0.4660.
        byte[] packet = new byte[20];
        packet[4] = (byte) 0xA1;
        packet[5] = (byte) 0xB2;
        packet[6] = (byte) 0xC3;
        packet[12] = 1;
        packet[13] = 0;
        packet[14] = 2;
        packet[15] = 1;
        packet[16] = 0;
        packet[17] = 0x34;
        packet[18] = 0x12;
        packet[19] = 7;
        return packet;
    }

    private static byte[] textHeader() {
        byte[] packet = new byte[20];
        packet[4] = 0x0D;
        packet[5] = 0x0E;
        packet[6] = 0x0F;
        packet[16] = '3';
        packet[17] = '5';
        packet[18] = '9';
        return packet;
    }

    private EmpaDeviceManager startManager() {
        // In these tests, initialising the device manager is what starts the upload of pending
        // sessions; no device is connected.
        EmpaLinkManager.instance.initDeviceManager(app);
        return EmpaLinkManager.instance.getDeviceManager();
    }

    private void awaitEnd() {
        // Waits up to 20 s for a terminal last status. That means not a progress update, not
        // SESSION_STARTED, and SESSION_FINISHED only once its progress is 0, so a finish reported
        // with non-zero progress does not end the wait.
        assertTrue(AppHost.waitUntil(() -> !statuses.isEmpty() && statuses.get(statuses.size() - 1) != SessionStatus.UPLOAD_PROGRESS_UPDATE
                && statuses.get(statuses.size() - 1) != SessionStatus.SESSION_STARTED && (statuses.get(statuses.size() - 1) != SessionStatus.SESSION_FINISHED
                || progress.get(progress.size() - 1) == 0f), 20000));
    }

    @Test
    public void pendingSessionsAreUploadedInChunksAndRecorded() throws Exception {
        // 600 KiB of random bytes stays above 512 KiB after zipping, so this session must be
        // split; the 1000-byte one fits in one archive.
        record("1700000000", binaryHeader(), 600 * 1024);
        record("1700000100", textHeader(), 1000);
        // An empty session log and a file that is not a session log sit beside them. The empty log
        // is dropped; the other file is ignored and left in place.
        new File(logs, "session1700000200.log").createNewFile();
        new File(logs, "notes.txt").createNewFile();

        startManager();
        awaitEnd();

        assertEquals(SessionStatus.SESSION_STARTED, statuses.get(0));
        // Only the two non-empty sessions are recorded, in timestamp order, and the when field is
        // the number from the file name.
        assertEquals(2, server.sessionRecords().size());
        JSONObject first = server.sessionRecords().get(0);
        assertEquals("1700000000", first.getString("when"));
        assertEquals("a1b2c3", first.getString("device_id"));
        assertEquals("1.0", first.getString("device_hardware_version"));
        assertEquals("2.1.0.4660", first.getString("device_firmware_version"));
        assertEquals("RTAND_2.1.1.8202", first.getString("uploaded_from"));
        JSONObject second = server.sessionRecords().get(1);
        assertEquals("0d0e0f", second.getString("device_id"));
        assertEquals("0.5", second.getString("device_hardware_version"));
        assertEquals("9.0.0.0", second.getString("device_firmware_version"));

        // the big session went up as a split archive: .z01 then .zip
        List<byte[]> chunks = server.chunks("1700000000");
        assertEquals(2, chunks.size());
        // The first part is exactly 512 KiB and the second holds the rest.
        assertEquals(512 * 1024, chunks.get(0).length);
        // progress: a tenth for packaging, nine tenths by bytes over the chunks plus 550 each,
        // over the two sessions that count (the empty log and the text file do not)
        double total = chunks.get(0).length + chunks.get(1).length + 2 * 550;
        // Reads the progress value that follows the first progress update. The expected value is
        // the first session's share, halved because two sessions count.
        int firstChunk = statuses.indexOf(SessionStatus.UPLOAD_PROGRESS_UPDATE) + 1;
        assertEquals((0.1 + 0.9 * chunks.get(0).length / total) / 2, progress.get(firstChunk), 1e-4);
        // the empty log was dropped as a bad session
        assertEquals(Arrays.asList("notes.txt"), sorted(logs.list()));
    }

    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        // A null comparator sorts in natural String order, so the file checks do not depend on the
        // order File.list returns.
        list.sort(null);
        return list;
    }

    @Test
    public void failedUploadsKeepTheirFiles() throws Exception {
        record("1700000000", binaryHeader(), 1000);
        // Expired before the manager starts, so the upload is refused: the log stays, no archive
        // is left and nothing is recorded.
        server.expireSessions();
        startManager();
        awaitEnd();
        assertEquals(SessionStatus.UNAUTHORIZED_USER_ERROR, statuses.get(statuses.size() - 1));
        assertEquals(Arrays.asList("session1700000000.log"), sorted(logs.list()));
        assertTrue(server.sessionRecords().isEmpty());
    }

    @Test
    public void aChunkWithAnotherHashStopsTheUpload() throws Exception {
        record("1700000000", binaryHeader(), 1000);
        // The next chunk arrives with a different hash, so the upload stops with UPLOAD_ERROR and
        // both the log and its .zip remain.
        server.corruptNextChunk();
        startManager();
        awaitEnd();
        assertEquals(SessionStatus.UPLOAD_ERROR, statuses.get(statuses.size() - 1));
        assertEquals(Arrays.asList("session1700000000.log", "session1700000000.log.zip"), sorted(logs.list()));
        assertTrue(server.sessionRecords().isEmpty());
    }

    @Test
    public void aSessionTheServerNoLongerKnowsIsUnauthorized() throws Exception {
        record("1700000000", binaryHeader(), 1000);
        // Replaces setUp's listener so the sessions expire during the upload, at the first
        // progress update, rather than before it. The archive already built stays beside the log.
        EmpaLinkManager.instance.setOnUploadListener((status, value) -> {
            statuses.add(status);
            progress.add(value);
            if (status == SessionStatus.UPLOAD_PROGRESS_UPDATE) {
                server.expireSessions();
            }
        });
        startManager();
        awaitEnd();
        assertEquals(SessionStatus.UNAUTHORIZED_USER_ERROR, statuses.get(statuses.size() - 1));
        assertEquals(Arrays.asList("session1700000000.log", "session1700000000.log.zip"), sorted(logs.list()));
    }
}
