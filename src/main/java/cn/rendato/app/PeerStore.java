/*
 * Keeps all pairing state in one JSON file in internal storage. read returns a new object each
 * time. update does a read-modify-write under one lock and replaces the file atomically. The other
 * helpers work on a state object inside an update: they create the peers map and arrays on demand,
 * cap array sizes, and track the packet ids already seen.
 */
package cn.rendato.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 配对状态：内部存储中的一个 JSON 对象，整体原子写入。 */
final class PeerStore {
    interface Change { void apply(JSONObject state) throws Exception; }

    /** 保证同一时间只有一个线程读改写状态。 */
    private static final Object LOCK = new Object();

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "peer-state.json"));
    }

    static JSONObject read(Context context) {
        synchronized (LOCK) {
            AtomicFile file = file(context);
            // A missing or corrupt file reads as empty state instead of failing, so callers see an
            // unpaired phone.
            if (!file.getBaseFile().exists()) return new JSONObject();
            try (FileInputStream input = file.openRead()) {
                return new JSONObject(new String(Api.readBytes(input), StandardCharsets.UTF_8));
            } catch (Exception unreadable) {
                return new JSONObject();
            }
        }
    }

    /** 修改抛出异常时不写入，状态保持原样。 */
    static void update(Context context, Change change) throws Exception {
        synchronized (LOCK) {
            // read takes the same lock again; Java monitors are reentrant, so this does not
            // deadlock.
            JSONObject state = read(context);
            change.apply(state);
            AtomicFile file = file(context);
            // AtomicFile writes to a new file and only makes it current on finishWrite. failWrite
            // discards it and keeps the old content.
            FileOutputStream output = file.startWrite();
            try {
                output.write(state.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(output);
            } catch (Exception failure) {
                file.failWrite(output);
                throw failure;
            }
        }
    }

    static boolean ready(Context context) { return ready(read(context)); }

    private static boolean ready(JSONObject state) {
        String mode = state.optString("mode");
        return (mode.equals("elder") || mode.equals("family")) && !state.optBoolean("revoked")
                && !state.optString("relay").isEmpty() && !state.optString("room").isEmpty()
                && !state.optString("selfId").isEmpty() && !state.optString("token").isEmpty();
    }

    static boolean elder(Context context) {
        JSONObject state = read(context);
        return ready(state) && "elder".equals(state.optString("mode"));
    }

    static void clear(Context context) {
        // Taking the lock makes any update in progress finish first; its file is then deleted.
        synchronized (LOCK) { file(context).delete(); }
    }

    static JSONObject peers(JSONObject state) throws JSONException {
        JSONObject peers = state.optJSONObject("peers");
        if (peers == null) state.put("peers", peers = new JSONObject());
        return peers;
    }

    static JSONArray array(JSONObject state, String key) throws JSONException {
        JSONArray array = state.optJSONArray(key);
        if (array == null) state.put(key, array = new JSONArray());
        return array;
    }

    /** 超出上限时先丢弃最早的条目。 */
    static void bound(JSONArray array, int max) {
        while (array.length() > max) array.remove(0);
    }

    static boolean seen(JSONObject state, String packetId) {
        JSONArray seen = state.optJSONArray("seenPackets");
        if (seen != null) for (int i = 0; i < seen.length(); i++)
            if (packetId.equals(seen.optString(i))) return true;
        return false;
    }

    static void remember(JSONObject state, String packetId) throws JSONException {
        JSONArray seen = array(state, "seenPackets");
        seen.put(packetId);
        // Only the newest 512 ids are kept. An id that has dropped out of that window is no longer
        // found by seen.
        bound(seen, 512);
    }
}
