/*
 * Tests the device-event outbox kept in a file: its caps on enqueue, and the order and error
 * handling of flush against a StandInServer. location() queues one location event and returns its
 * id, which contains() and the server's event map are keyed by.
 */
package cn.rendato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OutboxTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private String location() throws Exception {
        return Outbox.enqueue(context, "/devices/location", new JSONObject().put("lat", 39.9));
    }

    /**
     * 32 SOS records reach the SOS cap, so a 33rd throws. Then 1 + 223 locations bring the total
     * to 32 + 224 = 256. One more location evicts the oldest location rather than an SOS, and the
     * count stays at 256.
     */
    @Test public void enqueueCapsSosAndEvictsTheOldestOtherEvent() throws Exception {
        for (int i = 0; i < 32; i++) Outbox.enqueue(context, "/devices/sos", new JSONObject());
        IOException full = assertThrows(IOException.class,
                () -> Outbox.enqueue(context, "/devices/sos", new JSONObject()));
        assertEquals("已有 32 条求助待发送，请先联网；仍可点击联系家人拨号。", full.getMessage());
        String oldest = location();
        for (int i = 0; i < 223; i++) location();
        assertEquals(256, Outbox.count(context));
        String newest = location();
        assertEquals(256, Outbox.count(context));
        assertFalse(Outbox.contains(context, oldest));
        assertTrue(Outbox.contains(context, newest));
        Outbox.clear(context);
        assertEquals(0, Outbox.count(context));
    }

    @Test public void flushSendsSosFirstDropsRefusedRecordsAndStopsWhenUnreachable() throws Exception {
        StandInServer server = new StandInServer();
        System.setProperty("cn.rendato.device", server.start(0));
        String first = location();
        location();
        String sos = Outbox.enqueue(context, "/devices/sos", new JSONObject());
        // The second record loses its event id, as a damaged record would; the server refuses it.
        File file = new File(context.getFilesDir(), "location-outbox.json");
        JSONArray queue = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Index 1 is the second location, because records are stored in the order they were
        // queued.
        queue.getJSONObject(1).getJSONObject("payload").remove("event_id");
        Files.write(file.toPath(), queue.toString().getBytes(StandardCharsets.UTF_8));

        // A single flush sends the SOS ahead of the locations. It drops the refused record and
        // stores the server's reason as upload_error, records the SOS id, and leaves the queue
        // empty.
        Outbox.flush(context);
        assertEquals(List.of(sos, first), new ArrayList<>(server.deviceEvents.keySet()));
        assertEquals("/devices/sos", server.deviceEvents.get(sos).getString("path"));
        assertEquals(0, Outbox.count(context));
        assertEquals("服务拒绝一条记录：event_id missing",
                AppState.prefs(context).getString("upload_error", ""));
        assertEquals(sos, AppState.prefs(context).getString("sos_sent_id", ""));

        // With the server gone, flush throws and the new record stays queued for a later attempt.
        server.close();
        String kept = location();
        assertThrows(IOException.class, () -> Outbox.flush(context));
        assertTrue(Outbox.contains(context, kept));
    }
}
