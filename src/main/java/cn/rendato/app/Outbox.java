/*
 * Keeps a durable queue of device events as a single JSON array file, each record holding id, path
 * and payload. enqueue stamps each payload with a random event_id and enforces the caps, evicting
 * the oldest non-SOS entry when full. flush uploads one event at a time, SOS first, and removes an
 * event only after the server accepts it or rejects it as malformed. The static synchronized
 * methods serialise the file's read-modify-write cycles. FLUSH_LOCK serialises flushes and is held
 * during network calls that run outside the class lock.
 */
package cn.rendato.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** 仅用内部存储暂存待上传的事件；最多保留 256 条，其中求助最多 32 条。 */
final class Outbox {
    /** 保证同一时间只有一个线程在投递队列。 */
    private static final Object FLUSH_LOCK = new Object();

    /**
     * A new wrapper per call with no cached instance, so all coordination relies on the locks.
     */
    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "location-outbox.json"));
    }

    private static JSONArray read(Context context) throws Exception {
        AtomicFile file = file(context);
        // A missing file reads as an empty queue; a corrupt file throws from the JSONArray parse.
        if (!file.getBaseFile().exists()) return new JSONArray();
        try (FileInputStream input = file.openRead()) {
            return new JSONArray(new String(Api.readBytes(input), StandardCharsets.UTF_8));
        }
    }

    private static void write(Context context, JSONArray events) throws Exception {
        AtomicFile file = file(context);
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(events.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception failure) {
            // failWrite discards the partial new file so the previous contents stay intact; the
            // exception is still rethrown.
            if (output != null) file.failWrite(output);
            throw failure;
        }
    }

    static synchronized String enqueue(Context context, String path, JSONObject payload)
            throws Exception {
        JSONArray events = read(context);
        // SOS events are recognised only by this exact path, the same test used throughout the
        // class.
        boolean sos = path.equals("/devices/sos");
        int sosCount = 0;
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("path").equals("/devices/sos")) sosCount++;
        }
        if (sos && sosCount >= 32) {
            throw new IOException("已有 32 条求助待发送，请先联网；仍可点击联系家人拨号。");
        }
        // Entries are appended in order, so with 256 entries whose first two are SOS the loop
        // evicts index 2, the oldest non-SOS event.
        if (events.length() >= 256) {
            int victim = -1;
            for (int i = 0; i < events.length(); i++) {
                if (!events.getJSONObject(i).getString("path").equals("/devices/sos")) {
                    victim = i;
                    break;
                }
            }
            if (victim < 0) {
                throw new IOException("待发送队列已满，请先联网。");
            }
            events.remove(victim);
        }
        // The same id goes into the payload as event_id and into the record, so contains and
        // remove can find the entry.
        String id = UUID.randomUUID().toString();
        payload.put("event_id", id);
        events.put(new JSONObject().put("id", id).put("path", path).put("payload", payload));
        // The id is returned only after the write succeeds; any earlier failure leaves the file
        // unchanged.
        write(context, events);
        return id;
    }

    static synchronized int count(Context context) {
        // -1 marks an unreadable file, as distinct from 0 for an empty queue.
        try { return read(context).length(); } catch (Exception ignored) { return -1; }
    }

    static synchronized void clear(Context context) { file(context).delete(); }

    static synchronized boolean contains(Context context, String id) throws Exception {
        JSONArray events = read(context);
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("id").equals(id)) return true;
        }
        return false;
    }

    /** 逐条上传，求助优先；服务器确认后才从队列删除。 */
    static void flush(Context context) throws Exception {
        // FLUSH_LOCK is taken before the class lock, and only the head read below holds
        // Outbox.class, so enqueue can run during an upload.
        synchronized (FLUSH_LOCK) {
            while (true) {
                JSONObject event;
                synchronized (Outbox.class) {
                    JSONArray events = read(context);
                    if (events.length() == 0) return;
                    // Picks the first SOS entry, or index 0 when there is none; with [location,
                    // location, sos], index 2 goes first.
                    int index = 0;
                    for (int i = 0; i < events.length(); i++) {
                        if (events.getJSONObject(i).getString("path").equals("/devices/sos"))
                            { index = i; break; }
                    }
                    event = events.getJSONObject(index);
                }
                try {
                    Api.device(context, "POST", event.getString("path"),
                            event.getJSONObject("payload"));
                } catch (Api.Failure failure) {
                    // Any other status, or any exception that is not Api.Failure, propagates and
                    // leaves the event queued for the next flush.
                    if (failure.status == 400 || failure.status == 422) {
                        // 格式问题不会因为重试而改变；删除这一条并继续后续上传，避免一条
                        // 损坏记录永久阻塞队列。
                        remove(context, event.getString("id"));
                        AppState.put(context, "upload_error",
                                "服务拒绝一条记录：" + failure.getMessage());
                        if (event.getString("path").equals("/devices/sos")) {
                            AppState.put(context, "sos_error",
                                    "求助未送达，服务拒绝记录：" + failure.getMessage()
                                            + "。请直接拨打家人电话。");
                        }
                        continue;
                    }
                    throw failure;
                }
                // Removal is by id rather than index, because enqueue may have evicted or added
                // entries since the head was read.
                remove(context, event.getString("id"));
                if (event.getString("path").equals("/devices/sos")) {
                    AppState.put(context, "sos_sent_at", AppState.now());
                    AppState.put(context, "sos_sent_id", event.getString("id"));
                } else {
                    // 服务器已确认该记录；清除旧的上传失败提示。
                    AppState.put(context, "upload_error", "");
                }
            }
        }
    }

    /**
     * Holds the same class lock as enqueue; does nothing and skips the write when the id is no
     * longer present.
     */
    private static synchronized void remove(Context context, String id) throws Exception {
        JSONArray events = read(context);
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("id").equals(id)) {
                events.remove(i);
                write(context, events);
                return;
            }
        }
    }
}
