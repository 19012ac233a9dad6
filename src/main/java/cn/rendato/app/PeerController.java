/*
 * Pairs this device with others through a relay and carries encrypted messages between them, in
 * either elder mode (owns the room and admits up to 3 family peers through invites) or family mode
 * (joins a room from an invite string). A single process-wide instance owns one single-threaded
 * scheduled worker. Transport setup, sends and every transport callback run on that worker in
 * order. Persistent state is one JSON document, read with PeerStore.read and changed through
 * PeerStore.update. Outgoing packets pass through sendTo, which seals them with the peer's key,
 * queues most of them in the outbox and tries the transport. Relay "stored"/"receipt" events and
 * peer acks later remove those outbox entries. create or join must succeed before start can build
 * a transport.
 */
package cn.rendato.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every PeerTransport.Listener callback below only re-posts its work onto worker, so callback
 * handling never overlaps another worker task.
 */
final class PeerController implements PeerTransport.Listener {
    /**
     * Built once from the application context, so the singleton never keeps an Activity alive.
     */
    private static PeerController instance;
    private final Context context;
    /**
     * One thread, so tasks run one at a time in submission order. Public methods such as create,
     * invite, revoke, sos and handle run on the caller's thread, so they can interleave with
     * worker tasks.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Written on worker and read from callers' threads (revoke, sendTo), hence volatile. Most
     * readers copy it into a local before the null check.
     */
    private volatile PeerTransport transport;
    /**
     * Set and cleared inside the synchronized start/stop/clear. The periodic task reads it to
     * decide whether to flush and check staleness.
     */
    private boolean started = false;

    static synchronized PeerController get(Context context) {
        if (instance == null) instance = new PeerController(context.getApplicationContext());
        return instance;
    }

    private PeerController(Context value) {
        context = value;
        // Fixed delay: each run starts 15 s after the previous one ends, with the first run 5 s
        // after construction. flush and checkStale catch their own exceptions, so one failure does
        // not cancel later runs.
        worker.scheduleWithFixedDelay(() -> { if (started) { flush(); checkStale(); } },
                5, 15, TimeUnit.SECONDS);
    }

    /**
     * Reads the stored document on every call. Objects taken from an earlier read go stale after
     * any later PeerStore.update.
     */
    private JSONObject state() { return PeerStore.read(context); }

    /**
     * Removes every field from the document while keeping the same object, so it can be refilled
     * inside an update lambda.
     */
    private void empty(JSONObject state) {
        ArrayList<String> keys = new ArrayList<>();
        // Copies the keys first, because removing entries while walking the live keys() iterator
        // would break the iteration.
        for (Iterator<String> it = state.keys(); it.hasNext();) keys.add(it.next());
        for (String key : keys) state.remove(key);
    }

    /**
     * Builds a relay path under the stored room. For example, room "r0123456789abcdef" with suffix
     * "/invites" gives "/v1/rooms/r0123456789abcdef/invites".
     */
    private String path(JSONObject state, String suffix) {
        return "/v1/rooms/" + state.optString("room") + suffix;
    }

    /**
     * Stores a user-facing message built from the exception under "peer_error" and signals the UI.
     * It is used as the common sink for worker-task failures.
     */
    private void problem(Exception e) {
        AppState.put(context, "peer_error", AppState.safeMessage(context,
                PeerRelayApi.userMessage(e)));
        AppState.signal(context);
    }

    synchronized void start() {
        // Calling it again while running, or before PeerStore.ready holds, does nothing.
        if (started || !PeerStore.ready(context)) return;
        started = true;
        // The transport is built on worker, so it is ordered after any pending stop or clear. If
        // relay, room, selfId or token is missing, or construction fails, started is reset so a
        // later start can try again.
        worker.execute(() -> {
            try {
                JSONObject state = state();
                transport = new PeerTransport(context, state.getString("relay"),
                        state.getString("room"), state.getString("selfId"),
                        state.getString("token"), this);
                transport.start();
            } catch (Exception e) {
                started = false;
                problem(e);
            }
        });
    }

    /**
     * Clearing started at once stops the periodic flush. The close is queued behind work already
     * on worker, so earlier sends finish first.
     */
    synchronized void stop() {
        started = false;
        worker.execute(() -> {
            if (transport != null) { transport.close(); transport = null; }
            AppState.put(context, "peer_route", "已暂停连接");
            AppState.signal(context);
        });
    }

    /**
     * Wipes AppState prefs, the peer store and the Outbox on worker, after every earlier queued
     * task. done is then posted to the main thread.
     */
    synchronized void clear(Runnable done) {
        started = false;
        worker.execute(() -> {
            if (transport != null) { transport.close(); transport = null; }
            AppState.prefs(context).edit().clear().commit();
            PeerStore.clear(context);
            Outbox.clear(context);
            new Handler(Looper.getMainLooper()).post(done);
        });
    }

    /**
     * Makes this device the room owner. The relay call comes before any local write, so a failed
     * call leaves the device unbound.
     */
    void create(String elderName, String emergencyPhone) throws Exception {
        if (PeerStore.ready(context)) throw new Exception("本机已有绑定，请先解除后再更换身份。");
        String origin = PeerRelayApi.origin("https://peer-relay.example");
        JSONObject identity = PeerCrypto.identity();
        String selfId = PeerCrypto.id();
        // Registers the room with no bearer token. The relay response supplies the room id and the
        // token used by later calls.
        JSONObject response = PeerRelayApi.call(origin, "", "POST", "/v1/rooms", new JSONObject()
                .put("ownerId", selfId)
                .put("ownerPublicKey", identity.getString("publicKey"))
                .put("name", elderName));
        PeerStore.update(context, state -> {
            // Clears leftovers such as pendingJoin, revokedPeers, invites and outbox before
            // writing the new elder identity.
            empty(state);
            state.put("mode", "elder").put("selfId", selfId).put("ownerId", selfId)
                    .put("relay", origin).put("room", response.getString("room"))
                    .put("token", response.getString("token")).put("identity", identity)
                    .put("name", elderName).put("phone", emergencyPhone)
                    .put("peers", new JSONObject());
        });
        // Mirrors role, name and phone into AppState prefs. The peer store still holds the same
        // values.
        AppState.prefs(context).edit().putString("role", "elder").putString("elder_name", elderName)
                .putString("emergency_phone", emergencyPhone).commit();
        start();
    }

    /**
     * Elder-only. Registers a one-time invite with the relay and returns the encoded invite for a
     * family phone to paste into join.
     */
    String invite() throws Exception {
        JSONObject state = state();
        if (!"elder".equals(state.optString("mode"))) throw new Exception("请在老人手机生成邀请。");
        // The relay only receives the hash of token. secret never goes to the relay: it travels
        // only inside the invite and later feeds the join proof and the shared-key derivation.
        String inviteId = PeerCrypto.id(), token = PeerCrypto.randomSecret();
        String secret = PeerCrypto.randomSecret();
        JSONObject response = PeerRelayApi.call(state.getString("relay"), state.getString("token"),
                "POST", path(state, "/invites"), new JSONObject()
                        .put("inviteId", inviteId).put("tokenHash", PeerCrypto.hash(token)));
        // Falls back to 15 minutes from now when the relay omits expiresAt. For example, now =
        // 1,000,000 ms gives 1,900,000.
        long expiry = response.optLong("expiresAt", System.currentTimeMillis() + 15 * 60000L);
        // Expired invites are pruned on every new invite, so the map only grows with live ones.
        // Keys are collected first and removed afterwards.
        PeerStore.update(context, it -> {
            JSONObject invites = it.optJSONObject("invites"); if (invites == null) invites = new JSONObject();
            Iterator<String> keys = invites.keys(); ArrayList<String> expired = new ArrayList<>();
            while (keys.hasNext()) { String k = keys.next(); if (invites.getJSONObject(k).optLong("expiresAt") < System.currentTimeMillis()) expired.add(k); }
            for (String k : expired) invites.remove(k);
            invites.put(inviteId, new JSONObject().put("secret", secret).put("expiresAt", expiry));
            it.put("invites", invites);
        });
        // Version 2 payload, which join checks. It carries everything the family side needs to
        // derive the same shared key as roster does on the elder side.
        return PeerCrypto.encodeInvite(new JSONObject().put("v", 2)
                .put("relay", PeerRelayApi.origin(state.getString("relay")))
                .put("room", state.getString("room")).put("ownerId", state.getString("selfId"))
                .put("ownerPublicKey", state.getJSONObject("identity").getString("publicKey"))
                .put("inviteId", inviteId).put("token", token).put("secret", secret));
    }

    void join(String text, String guardianName) throws Exception {
        if (PeerStore.ready(context)) throw new Exception("本机已有绑定，请先解除旧绑定。");
        String encoded = text.trim();
        // Cheap checks before decoding: the text must carry the "ELDERCARE2:" prefix and be at
        // most 4096 characters after trimming.
        if (!encoded.startsWith("ELDERCARE2:") || encoded.length() > 4096)
            throw new Exception("请粘贴老人手机生成的完整邀请。");
        JSONObject invite = PeerCrypto.decodeInvite(encoded);
        if (invite.getInt("v") != 2) throw new Exception("邀请版本不兼容。");
        String relay = PeerRelayApi.origin(invite.getString("relay"));
        String room = invite.getString("room"), owner = invite.getString("ownerId");
        String inviteId = invite.getString("inviteId");
        // Each id must be 16–80 characters from [A-Za-z0-9_-]. A 15-character room is rejected,
        // and each id stays a single path segment when concatenated into the join URL.
        if (!room.matches("[a-zA-Z0-9_-]{16,80}") || !owner.matches("[a-zA-Z0-9_-]{16,80}")
                || !inviteId.matches("[a-zA-Z0-9_-]{16,80}"))
            throw new Exception("邀请格式无效。");
        // The hash of the exact invite text identifies a retry. Pasting the same invite again
        // reuses the saved identity, selfId and signed request instead of making a new peer.
        String digest = PeerCrypto.hash(encoded);
        JSONObject pending = state().optJSONObject("pendingJoin");
        if (pending == null || !digest.equals(pending.optString("fingerprint"))) {
            JSONObject identity = PeerCrypto.identity(); String selfId = PeerCrypto.id();
            String publicKey = identity.getString("publicKey");
            // The argument order (room, owner, member id) matches the elder's sharedKey call in
            // roster. That call passes its own selfId as owner and the joining peerId, so both
            // sides derive the same key.
            String key = PeerCrypto.sharedKey(identity.getString("privateKey"),
                    invite.getString("ownerPublicKey"), invite.getString("secret"),
                    room, owner, selfId);
            JSONObject request = new JSONObject().put("inviteId", inviteId).put("token", invite.getString("token"))
                    .put("peerId", selfId).put("publicKey", publicKey).put("name", guardianName)
                    .put("proof", PeerCrypto.proof(invite.getString("secret"), room, inviteId, selfId, publicKey));
            pending = new JSONObject().put("fingerprint", digest).put("identity", identity).put("selfId", selfId)
                    .put("key", key).put("request", request);
            // Saved before the network call, so a failed or interrupted join keeps the same peer
            // identity for the next attempt.
            JSONObject saved = pending; PeerStore.update(context, it -> it.put("pendingJoin", saved));
        }
        JSONObject identity = pending.getJSONObject("identity"); String selfId = pending.getString("selfId");
        String key = pending.getString("key");
        // The join request carries no bearer token. The invite token and the proof are inside the
        // request body.
        JSONObject response = PeerRelayApi.call(relay, "", "POST", "/v1/rooms/" + room + "/join", pending.getJSONObject("request"));
        // The relay's echo of the owner id and public key must equal the invite's. Otherwise the
        // join stops before anything is stored.
        if (!owner.equals(response.getString("ownerId"))
                || !invite.getString("ownerPublicKey").equals(response.getString("ownerPublicKey")))
            throw new Exception("邀请身份不匹配，已停止绑定。");
        // Replaces the whole document. This also drops pendingJoin, because the join is now
        // complete.
        PeerStore.update(context, state -> {
            empty(state);
            // The owner starts inactive. onData switches it to active when the first welcome,
            // data, status or profile packet arrives from the owner.
            state.put("mode", "family").put("selfId", selfId).put("ownerId", owner)
                    .put("relay", relay).put("room", room).put("token", response.getString("token"))
                    .put("identity", identity).put("name", guardianName)
                    .put("peers", new JSONObject().put(owner, new JSONObject()
                            .put("publicKey", invite.getString("ownerPublicKey")).put("key", key)
                            .put("name", "家人").put("active", false)));
        });
        AppState.prefs(context).edit().putString("role", "family").putString("guardian_name", guardianName).commit();
        start();
    }

    /**
     * Stores and mirrors the new profile right away. The durable broadcast to active peers runs
     * later on worker.
     */
    void profile(String name, String phone) throws Exception {
        PeerStore.update(context, state -> state.put("name", name).put("phone", phone));
        AppState.prefs(context).edit().putString("elder_name", name)
                .putString("emergency_phone", phone).commit();
        broadcast("profile", new JSONObject().put("name", name).put("phone", phone)
                .put("sentAt", System.currentTimeMillis()), true);
    }

    void revoke(String peerId) throws Exception {
        // Local revocation comes first. Adding to revokedPeers makes roster skip this peer from
        // now on, pendingRevokes keeps the relay deletion retryable, and queued outbox packets to
        // the peer are dropped.
        PeerStore.update(context, state -> {
            PeerStore.peers(state).remove(peerId);
            JSONObject revoked = state.optJSONObject("revokedPeers");
            if (revoked == null) revoked = new JSONObject();
            revoked.put(peerId, true);
            state.put("revokedPeers", revoked);
            JSONObject pending = state.optJSONObject("pendingRevokes");
            if (pending == null) pending = new JSONObject();
            pending.put(peerId, true);
            state.put("pendingRevokes", pending);
            JSONArray outbox = PeerStore.array(state, "outbox");
            // Walks backwards so removing index i does not shift the entries still to be checked.
            for (int i = outbox.length() - 1; i >= 0; i--)
                if (peerId.equals(outbox.getJSONObject(i).optString("to")))
                    outbox.remove(i);
        });
        PeerTransport current = transport;
        if (current != null) current.removePeer(peerId);
        // If the relay DELETE fails, the exception reaches the caller. The peer stays in
        // pendingRevokes, so retryRevokes tries again when the relay comes online or sends a
        // roster.
        completeRevoke(peerId);
        AppState.signal(context);
    }

    /**
     * A 404 from the relay counts as success, since the member is already gone. Only after the
     * relay call does the peer leave pendingRevokes.
     */
    private void completeRevoke(String peerId) throws Exception {
        JSONObject state = state();
        try {
            PeerRelayApi.call(state.getString("relay"), state.getString("token"),
                    "DELETE", path(state, "/members/" + peerId), null);
        } catch (PeerRelayApi.Failure e) {
            if (e.status != 404) throw e;
        }
        PeerStore.update(context, it -> {
            JSONObject pending = it.optJSONObject("pendingRevokes");
            if (pending != null) pending.remove(peerId);
        });
    }

    /**
     * Retries each pending relay deletion. A failure is reported and the remaining ids are still
     * attempted.
     */
    private void retryRevokes() {
        JSONObject pending = state().optJSONObject("pendingRevokes");
        if (pending == null) return;
        ArrayList<String> ids = new ArrayList<>();
        for (Iterator<String> it = pending.keys(); it.hasNext();) ids.add(it.next());
        for (String id : ids) {
            try { completeRevoke(id); } catch (Exception e) { problem(e); }
        }
    }

    void sendLocation(JSONObject location) {
        worker.execute(() -> {
            try {
                // Stores the latest fix and heartbeat, and appends to the 7-day history at most
                // once every 5 minutes.
                PeerStore.update(context, state -> {
                    state.put("location", location).put("heartbeat", System.currentTimeMillis());
                    JSONArray history = PeerStore.array(state, "history");
                    long now = System.currentTimeMillis();
                    // Example: last entry saved at 10:00:00. A fix at 10:04:59 only replaces
                    // "location", while one at 10:05:00 appends. The copy through toString keeps
                    // the history entry apart from the caller's object.
                    if (history.length() == 0
                            || now - history.getJSONObject(history.length() - 1)
                                    .optLong("savedAt") >= 5 * 60000L)
                        history.put(new JSONObject(location.toString()).put("savedAt", now));
                    // 2016 = 7 days × 288 five-minute slots. Entries beyond that count, or older
                    // than 7 days, are removed from the front (oldest first).
                    while (history.length() > 0 && (history.length() > 2016
                            || history.getJSONObject(0).optLong("savedAt")
                                    < now - 7L * 24 * 60 * 60 * 1000))
                        history.remove(0);
                });
                // Low-battery and geofence alerts go out before the snapshot.
                monitor(location);
                // Non-durable, so in sendTo this snapshot replaces any older non-durable packet
                // still queued for the same peer.
                broadcastNow("data", snapshot(), false);
            } catch (Exception e) { problem(e); }
        });
    }

    void heartbeat(boolean tracking) {
        worker.execute(() -> {
            try {
                // Battery comes from AppState at the time of the call, not from the caller.
                PeerStore.update(context, state -> state.put("tracking", tracking)
                        .put("battery", AppState.battery(context))
                        .put("heartbeat", System.currentTimeMillis()));
                broadcastNow("status", snapshot(), false);
            } catch (Exception e) { problem(e); }
        });
    }

    /**
     * The payload of welcome, data and status packets. When the store has no tracking value, it
     * falls back to the "tracking_running" AppState flag. location and zone are included only when
     * stored.
     */
    private JSONObject snapshot() throws Exception {
        JSONObject state = state();
        JSONObject value = new JSONObject().put("name", state.optString("name", "家人"))
                .put("phone", state.optString("phone"))
                .put("tracking", state.optBoolean("tracking", AppState.flag(context, "tracking_running")))
                .put("battery", AppState.battery(context)).put("sentAt", System.currentTimeMillis());
        if (state.has("location")) value.put("location", state.getJSONObject("location"));
        if (state.has("zone")) value.put("zone", state.getJSONObject("zone"));
        return value;
    }

    void sos() throws Exception {
        JSONObject state = state();
        // Runs on the caller's thread. The eventId becomes the alert's stable key, so sendTo
        // reuses one sealed envelope per peer for retries and roster replays.
        JSONObject alert = new JSONObject().put("eventId", PeerCrypto.id())
                .put("type", "sos").put("message", "家人按下 SOS，需要帮助")
                .put("time", AppState.now());
        if (state.has("location")) alert.put("location", state.getJSONObject("location"));
        PeerStore.update(context, it -> {
            JSONArray active = PeerStore.array(it, "ownAlerts");
            // Counts stored SOS alerts that no peer has marked "handled". With 32 of them pending,
            // the lambda throws instead of appending.
            int pendingSos = 0;
            for (int index = 0; index < active.length(); index++) {
                JSONObject old = active.getJSONObject(index);
                if (!"sos".equals(old.optString("type"))) continue;
                JSONObject receipts = old.optJSONObject("receipts");
                boolean done = false;
                if (receipts != null) for (Iterator<String> keys = receipts.keys(); keys.hasNext();)
                    if ("handled".equals(receipts.optString(keys.next()))) done = true;
                if (!done) pendingSos++;
            }
            if (pendingSos >= 32)
                throw new Exception("待确认求助已满，请直接联系家人。");
            active.put(alert);
            // Keeps ownAlerts to at most 128 entries through PeerStore.bound.
            PeerStore.bound(active, 128);
            // sosState starts at "local". A relay "stored" event moves it to "stored", and peer
            // acks move it to "received" or "handled".
            it.put("lastSos", alert.getString("eventId")).put("sosState", "local");
        });
        broadcast("data", new JSONObject().put("alert", alert), true);
        AppState.signal(context);
    }

    /**
     * Family side. Sends a durable "handled" ack to the owner, keyed "handled-<eventId>", then
     * marks the matching copies in the local alerts list.
     */
    void handle(String eventId) throws Exception {
        JSONObject state = state();
        String owner = state.getString("ownerId");
        sendTo(owner, "ack", new JSONObject().put("eventId", eventId)
                .put("status", "handled"), true);
        PeerStore.update(context, it -> {
            JSONArray alerts = PeerStore.array(it, "alerts");
            for (int i = 0; i < alerts.length(); i++)
                if (eventId.equals(alerts.getJSONObject(i).optString("eventId")))
                    alerts.getJSONObject(i).put("handled", true);
        });
        AppState.signal(context);
    }

    void setZone(double lat, double lon, double radius) throws Exception {
        // Example: radius 50 or lat 91 is rejected here. The elder repeats these checks in onData
        // before accepting a zone.
        if (!Double.isFinite(lat) || !Double.isFinite(lon) || !Double.isFinite(radius)
                || lat < -90 || lat > 90 || lon < -180 || lon > 180
                || radius < 100 || radius > 10000)
            throw new Exception("安全范围需100–10000米，并使用当前高德坐标。");
        // Goes to the owner as a durable command. The zone is always tagged gcj02, the only
        // coordinate type that monitor compares.
        sendTo(state().getString("ownerId"), "command", new JSONObject().put("action", "zone")
                .put("zone", new JSONObject().put("lat", lat).put("lon", lon)
                        .put("radius", radius).put("coord_type", "gcj02")), true);
    }

    private void monitor(JSONObject location) throws Exception {
        // A missing battery value reads as -1 and skips the low-battery check.
        JSONObject state = state(); int battery = location.optInt("battery", -1);
        boolean low = state.optBoolean("lowBattery");
        // Hysteresis: the alert fires once at 20 % or less and re-arms only at 30 % or more. So 20
        // alerts, 25 stays quiet, and 30 clears the flag.
        if (battery >= 0 && battery <= 20 && !low) {
            PeerStore.update(context, it -> it.put("lowBattery", true));
            alert("battery", "家人手机电量低于20%");
        } else if (battery >= 30 && low)
            PeerStore.update(context, it -> it.put("lowBattery", false));
        JSONObject zone = state.optJSONObject("zone");
        // Geofencing needs a stored zone and a fix in the same gcj02 frame. Any other coordinate
        // type is ignored.
        if (zone == null || !"gcj02".equals(location.optString("coord_type"))) return;
        // Haversine distance in metres between the location and the zone centre.
        double radians = Math.PI / 180;
        double dlat = (location.optDouble("lat") - zone.optDouble("lat")) * radians;
        double dlon = (location.optDouble("lon") - zone.optDouble("lon")) * radians;
        double a = Math.sin(dlat / 2) * Math.sin(dlat / 2)
                + Math.cos(zone.optDouble("lat") * radians)
                * Math.cos(location.optDouble("lat") * radians)
                * Math.sin(dlon / 2) * Math.sin(dlon / 2);
        double distance = 6371000.0 * 2 * Math.atan2(Math.sqrt(a),
                Math.sqrt(Math.max(0, 1 - a)));
        // A fix without accuracy is treated as 1000 m off, so it passes the next check only for
        // zones of at least 1000 m radius.
        double accuracy = location.optDouble("accuracy", 1000);
        double radius = zone.optDouble("radius");
        boolean outside = state.optBoolean("outside");
        // Fixes less precise than max(radius, 100) m are ignored. With radius 500, an accuracy of
        // 600 is skipped.
        if (accuracy > Math.max(radius, 100)) return;
        // The geofence state changes only when the whole accuracy circle is clearly outside or
        // inside. With radius 500 and accuracy 50, the alert fires past 580 m and clears below 420
        // m. Fixes in between change nothing.
        if (!outside && distance - accuracy > radius + 30) {
            PeerStore.update(context, it -> it.put("outside", true));
            alert("geofence", "家人可能已离开安全范围，请确认位置精度和安全情况");
        } else if (outside && distance + accuracy < radius - 30) {
            PeerStore.update(context, it -> it.put("outside", false));
        }
    }

    /**
     * Local alerts go into ownAlerts, so roster can replay them to peers that connect later. They
     * are then sent durably to every active peer.
     */
    private void alert(String type, String message) throws Exception {
        JSONObject alert = new JSONObject().put("eventId", PeerCrypto.id())
                .put("type", type).put("message", message).put("time", AppState.now());
        PeerStore.update(context, it -> {
            JSONArray active = PeerStore.array(it, "ownAlerts"); active.put(alert);
            PeerStore.bound(active, 128);
        });
        broadcastNow("data", new JSONObject().put("alert", alert), true);
    }

    /**
     * Async wrapper for callers off the worker thread. Failures go to problem instead of back to
     * the caller.
     */
    private void broadcast(String kind, JSONObject payload, boolean durable) {
        worker.execute(() -> {
            try { broadcastNow(kind, payload, durable); } catch (Exception e) { problem(e); }
        });
    }

    /**
     * Peers not yet active (added by roster but not approved and connected) receive nothing.
     */
    private void broadcastNow(String kind, JSONObject payload, boolean durable) throws Exception {
        JSONObject state = state(); JSONObject peers = PeerStore.peers(state);
        for (Iterator<String> it = peers.keys(); it.hasNext();) {
            String id = it.next();
            if (peers.getJSONObject(id).optBoolean("active"))
                sendTo(id, kind, payload, durable);
        }
    }

    private void sendTo(String target, String kind, JSONObject payload,
            boolean durable) throws Exception {
        JSONObject state = state(); JSONObject peer = PeerStore.peers(state).optJSONObject(target);
        if (peer == null) throw new Exception("家人尚未完成绑定。");
        // && binds tighter than ||, so signals and non-durable acks take this path. They are
        // sealed and sent directly, never queued. Signals use relayOnly. When transport is null,
        // they are dropped.
        if (kind.equals("signal") || kind.equals("ack") && !durable) {
            JSONObject envelope = PeerCrypto.seal(peer.getString("key"),
                    state.getString("room"), state.getString("selfId"),
                    target, kind, payload);
            PeerTransport current = transport;
            if (current != null) {
                if (kind.equals("signal")) current.relayOnly(target, envelope, false);
                else current.send(target, envelope, false);
            }
            return;
        }
        // The lambda cannot assign a local variable, so the sealed envelope comes out through this
        // one-slot array.
        final JSONObject[] holder = new JSONObject[1];
        JSONObject ownAlert = payload.optJSONObject("alert");
        // Durable packets with a stable key reuse their sealed envelope so retries keep the same id.
        String packetKey = "";
        if (durable) {
            // Examples: an alert uses its eventId; a handled ack uses "handled-e1"; a received ack
            // uses "received-p9". Non-durable packets and other kinds keep an empty key and are
            // sealed fresh each time.
            if (ownAlert != null) packetKey = ownAlert.optString("eventId");
            else if (kind.equals("welcome")) packetKey = "welcome";
            else if (kind.equals("ack")) packetKey = "handled".equals(payload.optString("status"))
                    ? "handled-" + payload.optString("eventId") : "received-" + payload.optString("packetId");
        }
        final String stableKey = packetKey;
        PeerStore.update(context, it -> {
            JSONObject entry = PeerStore.peers(it).optJSONObject(target);
            // Re-checks inside the update that the peer is still bound with the same key. A revoke
            // between the earlier read and this update makes the send fail.
            if (entry == null || !entry.getString("key").equals(peer.getString("key")))
                throw new Exception("家人绑定已撤销。");
            JSONObject sent = it.optJSONObject("sentPackets");
            if (sent == null) sent = new JSONObject();
            // For example "peerA|data|e1". The same target, kind and stable key always map back to
            // the cached envelope.
            String sentKey = target + "|" + kind + "|" + stableKey;
            JSONObject envelope = !stableKey.isEmpty() ? sent.optJSONObject(sentKey) : null;
            if (envelope == null) {
                envelope = PeerCrypto.seal(entry.getString("key"),
                        it.getString("room"), it.getString("selfId"),
                        target, kind, payload);
                if (!stableKey.isEmpty()) {
                    // Once the cache holds more than 512 entries, the first key the iterator
                    // yields is dropped before the new one is added.
                    if (sent.length() > 512) {
                        Iterator<String> first = sent.keys();
                        if (first.hasNext()) sent.remove(first.next());
                    }
                    sent.put(sentKey, envelope); it.put("sentPackets", sent);
                }
            }
            JSONArray outbox = PeerStore.array(it, "outbox");
            boolean queued = false;
            // If an entry with the same envelope id is already queued, it is not added again. A
            // new non-durable packet also evicts older non-durable entries for the same target, so
            // only the latest snapshot waits.
            for (int i = outbox.length() - 1; i >= 0; i--) {
                JSONObject old = outbox.getJSONObject(i);
                if (envelope.getString("id").equals(old.getJSONObject("envelope").optString("id")))
                    queued = true;
                else if (!durable && target.equals(old.optString("to"))
                        && !old.optBoolean("durable"))
                    outbox.remove(i);
            }
            if (!queued) {
                // A full outbox (192 entries) rejects new packets instead of growing.
                if (outbox.length() >= 192)
                    throw new Exception("待发送记录过多，请检查网络。");
                outbox.put(new JSONObject().put("to", target)
                        .put("envelope", envelope).put("durable", durable)
                        .put("created", System.currentTimeMillis()));
            }
            holder[0] = envelope;
        });
        PeerTransport current = transport;
        // The packet is persisted before the attempt. With no transport, it waits in the outbox
        // for flush.
        if (current != null) current.send(target, holder[0], durable);
    }

    /**
     * Resends every outbox entry each period and on reconnect. Entries leave only through relay
     * stored/receipt events, peer acks, revoke or a non-durable replacement.
     */
    private void flush() {
        try {
            JSONArray outbox = state().optJSONArray("outbox"); if (transport == null || outbox == null) return;
            for (int i = 0; i < outbox.length(); i++) {
                JSONObject entry = outbox.getJSONObject(i);
                transport.send(entry.getString("to"), entry.getJSONObject("envelope"),
                        entry.optBoolean("durable"));
            }
        } catch (Exception e) { problem(e); }
    }

    private void removeOut(String id) throws Exception {
        PeerStore.update(context, it -> {
            JSONArray outbox = PeerStore.array(it, "outbox");
            for (int i = outbox.length() - 1; i >= 0; i--)
                if (id.equals(outbox.getJSONObject(i).getJSONObject("envelope").optString("id")))
                    outbox.remove(i);
        });
    }

    /**
     * Once this device is revoked, relay errors never overwrite the revocation message in
     * "peer_error". On reconnect, pending revokes are retried before the outbox is flushed.
     */
    @Override public void onRelayState(boolean online, String error) {
        worker.execute(() -> { AppState.put(context, "peer_relay", online ? "online" : "offline");
            if (!state().optBoolean("revoked")) AppState.put(context, "peer_error", online ? "" : error);
            if (online) { retryRevokes(); flush(); } AppState.signal(context); });
    }

    /**
     * Records the transport's current route for a known peer. Unknown peer ids are ignored.
     */
    @Override public void onRoute(String peerId, String route) {
        worker.execute(() -> {
            try { PeerStore.update(context, it -> {
                JSONObject peer = PeerStore.peers(it).optJSONObject(peerId);
                if (peer != null) peer.put("route", route);
            }); AppState.signal(context); } catch (Exception e) { problem(e); }
        });
    }

    @Override public void onRelayEvent(JSONObject event) {
        worker.execute(() -> {
            try {
                String type = event.optString("type");
                // Pending revokes are retried before roster processing, then queued packets are
                // flushed to the peers it just activated.
                if (type.equals("roster")) { retryRevokes(); roster(event); flush(); }
                else if (type.equals("stored")) {
                    // The relay has stored packet id. If that packet carried the current SOS
                    // alert, sosState moves from "local" to "stored" and never backwards.
                    String id = event.optString("id"); JSONObject state = state();
                    JSONArray outbox = state.optJSONArray("outbox");
                    if (outbox != null) for (int i = 0; i < outbox.length(); i++) {
                        JSONObject entry = outbox.getJSONObject(i);
                        JSONObject envelope = entry.getJSONObject("envelope");
                        if (!id.equals(envelope.optString("id"))) continue;
                        JSONObject peer = PeerStore.peers(state).optJSONObject(entry.optString("to"));
                        if (peer == null) continue;
                        try {
                            // Our own outgoing envelope, so the sender is selfId and the recipient
                            // is the entry's target. This is the opposite order from onData.
                            // Envelopes that cannot be opened are skipped.
                            JSONObject payload = PeerCrypto.open(peer.getString("key"), envelope,
                                    state.getString("room"), state.getString("selfId"),
                                    entry.getString("to"));
                            if (payload.optJSONObject("alert") != null
                                    && payload.getJSONObject("alert").optString("eventId")
                                    .equals(state.optString("lastSos")))
                                PeerStore.update(context, it -> {
                                    if ("local".equals(it.optString("sosState")))
                                        it.put("sosState", "stored");
                                });
                        } catch (Exception ignored) {}
                    }
                    // The packet leaves the outbox whether or not the check above succeeded.
                    removeOut(id);
                } else if (type.equals("receipt")) {
                    // A receipt clears only the entry that matches both the packet id and the peer
                    // that sent the receipt.
                    String packet = event.optString("id"), target = event.optString("from");
                    PeerStore.update(context, it -> {
                        JSONArray outbox = PeerStore.array(it, "outbox");
                        for (int i = outbox.length() - 1; i >= 0; i--)
                            if (target.equals(outbox.getJSONObject(i).optString("to"))
                                    && packet.equals(outbox.getJSONObject(i)
                                    .getJSONObject("envelope").optString("id")))
                                outbox.remove(i);
                    });
                } else if (type.equals("revoked")) {
                    // This family device was revoked by the elder. It stops the transport, sets
                    // "revoked" (which keeps onRelayState from overwriting the message), and turns
                    // the guardian flag and service off.
                    stop();
                    PeerStore.update(context, it -> it.put("revoked", true));
                    AppState.flag(context, "guardian_enabled", false);
                    context.stopService(new Intent(context, GuardianService.class));
                    AppState.put(context, "peer_error", "老人手机已撤销这台家人的绑定。");
                }
                AppState.signal(context);
            } catch (Exception e) { problem(e); }
        });
    }

    private void roster(JSONObject event) throws Exception {
        JSONObject state = state();
        // A roster for a different owner is rejected before anything else is processed.
        if (!state.optString("ownerId").equals(event.optString("ownerId")))
            throw new Exception("连接身份发生变化，已忽略。");
        JSONArray members = event.optJSONArray("members"); if (members == null) return;
        if ("elder".equals(state.optString("mode"))) {
            // Elder side: the relay must echo this device's own public key as the owner key.
            if (!state.getJSONObject("identity").getString("publicKey").equals(event.optString("ownerPublicKey")))
                throw new Exception("老人身份不匹配。");
            for (int i = 0; i < members.length(); i++) {
                JSONObject member = members.getJSONObject(i);
                String peerId = member.getString("peerId");
                String key = member.getString("publicKey");
                // Re-reads the store for each member, because earlier iterations may have added
                // peers or consumed invites.
                JSONObject latest = state();
                JSONObject revoked = latest.optJSONObject("revokedPeers");
                // Revoked peers are never re-admitted. A known peer id listed with a different
                // public key is skipped.
                if (revoked != null && revoked.optBoolean(peerId)) continue;
                JSONObject existing = PeerStore.peers(latest).optJSONObject(peerId);
                if (existing != null && !key.equals(existing.optString("publicKey"))) continue;
                if (existing == null) {
                    JSONObject invites = state.optJSONObject("invites");
                    JSONObject invite = invites == null ? null : invites.optJSONObject(member.optString("inviteId"));
                    // A new member needs an unexpired invite and a proof made with that invite's
                    // secret over room, inviteId, peerId and key.
                    if (invite == null || invite.optLong("expiresAt") < System.currentTimeMillis()) continue;
                    if (!PeerCrypto.verifyProof(invite.getString("secret"), state.getString("room"),
                            member.getString("inviteId"), peerId, key, member.optString("proof"))) continue;
                    // Same derivation as join on the family side, with the roles swapped: the
                    // elder's private key and the member's public key.
                    String sharedSecret = PeerCrypto.sharedKey(state.getJSONObject("identity")
                            .getString("privateKey"), key, invite.getString("secret"),
                            state.getString("room"), state.getString("selfId"), peerId);
                    PeerStore.update(context, it -> {
                        JSONObject peers = PeerStore.peers(it);
                        // At most 3 peers are kept, and a fourth new member makes the update
                        // throw.
                        if (peers.length() >= 3)
                            throw new Exception("最多支持3位家人，请先撤销旧手机。");
                        JSONObject storedInvite = it.getJSONObject("invites").getJSONObject(member.getString("inviteId"));
                        String consumed = storedInvite.optString("consumedBy");
                        // Invites are single-use. consumedBy records the first peer, so the same
                        // peer showing up in a later roster still passes while another peer is
                        // refused.
                        if (!consumed.isEmpty() && !consumed.equals(peerId))
                            throw new Exception("此邀请已经使用，请生成新邀请。");
                        storedInvite.put("consumedBy", peerId);
                        peers.put(peerId, new JSONObject().put("key", sharedSecret)
                            .put("publicKey", key).put("name", member.optString("name", "家人"))
                            .put("active", false));
                    });
                }
                // Members the relay lists as pending are approved through the relay API with the
                // room token.
                if ("pending".equals(member.optString("status")))
                    PeerRelayApi.call(state.getString("relay"), state.getString("token"), "POST",
                            path(state, "/approve"), new JSONObject().put("peerId", peerId));
                PeerStore.update(context, it -> PeerStore.peers(it).getJSONObject(peerId).put("active", true));
                if (transport != null) transport.connectPeer(peerId, true);
                // The welcome is keyed "welcome", so repeated rosters reuse one envelope per peer
                // and the outbox does not fill with copies.
                sendTo(peerId, "welcome", snapshot(), true);
                JSONArray alerts = state().optJSONArray("ownAlerts");
                // Replays stored alerts younger than 7 days that this peer has not marked handled.
                // An unparseable time counts as not expired.
                if (alerts != null) for (int alertIndex = 0; alertIndex < alerts.length(); alertIndex++) {
                    JSONObject alert = alerts.getJSONObject(alertIndex);
                    boolean expired = false;
                    try { expired = Instant.parse(alert.optString("time")).toEpochMilli()
                            < System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000; }
                    catch (Exception ignored) {}
                    JSONObject receipts = alert.optJSONObject("receipts");
                    if (!expired && (receipts == null || !"handled".equals(receipts.optString(peerId))))
                        sendTo(peerId, "data", new JSONObject().put("alert", alert), true);
                }
            }
        } else {
            // Family side: the echoed owner key must equal the public key stored from the invite.
            if (!PeerStore.peers(state).getJSONObject(state.getString("ownerId"))
                    .getString("publicKey").equals(event.optString("ownerPublicKey")))
                throw new Exception("老人身份不匹配。");
            // This side connects to the owner only when the roster lists its own membership as
            // active.
            for (int i = 0; i < members.length(); i++) {
                if (state.getString("selfId").equals(members.getJSONObject(i).optString("peerId"))
                        && "active".equals(members.getJSONObject(i).optString("status")) && transport != null)
                    transport.connectPeer(state.getString("ownerId"), false);
            }
        }
    }

    /**
     * Transport signalling for a peer is sealed and relayed right away. It is never queued.
     */
    @Override public void onSignal(String peerId, JSONObject signal) {
        worker.execute(() -> {
            try { sendTo(peerId, "signal", signal, false); } catch (Exception e) { problem(e); }
        });
    }

    @Override public void onData(String peerId, JSONObject envelope, String route) {
        worker.execute(() -> {
            try {
                // Ignored until the device is bound. The packet is read from the state loaded
                // here.
                if (!PeerStore.ready(context)) return; JSONObject state = state();
                JSONObject peer = PeerStore.peers(state).optJSONObject(peerId);
                // The elder drops packets from peers that roster has not yet activated.
                if (peer == null || ("elder".equals(state.optString("mode")) && !peer.optBoolean("active"))) return;
                // Sender is peerId and recipient is selfId, the mirror of how sendTo seals.
                JSONObject payload = PeerCrypto.open(peer.getString("key"), envelope,
                        state.getString("room"), peerId, state.getString("selfId"));
                String packetId = envelope.getString("id");
                String type = envelope.getString("kind");
                // Signals go straight to the transport, with no dedupe, receipt or ack.
                if (type.equals("signal")) { if (transport != null) transport.receiveSignal(peerId, payload); return; }
                // The elder accepts only commands and acks. Family devices never act on commands.
                if ("elder".equals(state.optString("mode")) && !type.equals("command") && !type.equals("ack")) return;
                if ("family".equals(state.optString("mode")) && type.equals("command")) return;
                // Duplicates skip every state change below but still get the receipt and ack, so
                // the sender can clear its outbox.
                boolean duplicate = PeerStore.seen(state, packetId);
                final boolean[] addedRemoteAlert = new boolean[1];
                if (!duplicate) PeerStore.update(context, it -> {
                    PeerStore.remember(it, packetId);
                    JSONObject entry = PeerStore.peers(it).getJSONObject(peerId);
                    entry.put("route", route).put("lastReceived", System.currentTimeMillis());
                    if (type.equals("welcome") || type.equals("data") || type.equals("status")
                            || type.equals("profile")) {
                        if ("family".equals(it.optString("mode"))) {
                            entry.put("active", true);
                            // Only a newer sentAt updates the profile fields, and at most 5
                            // minutes into the future. With a stored 1000, an incoming 900 is
                            // ignored.
                            long sent = payload.optLong("sentAt", 0);
                            if (sent > it.optLong("lastRemoteSent", 0)
                                    && sent <= System.currentTimeMillis() + 5 * 60000L) {
                                it.put("lastRemoteSent", sent);
                                for (String field : new String[] {"name", "phone", "tracking", "battery", "zone"})
                                    if (payload.has(field))
                                        it.put("elder_" + field, payload.get(field));
                                // A snapshot sent less than 3 minutes ago restarts the silence
                                // timer that checkStale watches and re-arms its notification.
                                if ((type.equals("status") || type.equals("data") || type.equals("welcome"))
                                        && System.currentTimeMillis() - sent < 3 * 60000L)
                                    it.put("lastReceived", System.currentTimeMillis())
                                            .put("staleAlerted", false);
                            }
                        JSONObject location = payload.optJSONObject("location");
                        if (location != null) {
                            long incoming = 0, current = 0;
                            // Locations are ordered by recorded_at. An unparseable incoming time
                            // stays 0 and is never stored.
                            try { incoming = Instant.parse(location.optString("recorded_at")).toEpochMilli();
                            JSONObject old = it.optJSONObject("elder_location");
                            if (old != null) current = Instant.parse(old.optString("recorded_at")).toEpochMilli(); }
                            catch (Exception ignored) {}
                            if (incoming > current
                                    && incoming <= System.currentTimeMillis() + 5 * 60000L) {
                                it.put("elder_location", location);
                                // Same 5-minute sampling and 7-day / 2016-entry trimming as
                                // sendLocation, applied to the elder's trail on this device.
                                JSONArray trail = PeerStore.array(it, "history");
                                long rememberedAt = System.currentTimeMillis();
                                if (trail.length() == 0 || rememberedAt - trail.getJSONObject(trail.length() - 1)
                                        .optLong("savedAt") >= 5 * 60000L)
                                    trail.put(new JSONObject(location.toString()).put("savedAt", rememberedAt));
                                while (trail.length() > 0 && (trail.length() > 2016
                                        || trail.getJSONObject(0).optLong("savedAt")
                                                < rememberedAt - 7L * 24 * 60 * 60 * 1000))
                                    trail.remove(0);
                            }
                        }
                        JSONObject alert = payload.optJSONObject("alert");
                        if (alert != null) {
                            JSONArray alerts = PeerStore.array(it, "alerts");
                            boolean alreadyKnown = false;
                            for (int a = 0; a < alerts.length(); a++)
                                if (alert.optString("eventId")
                                        .equals(alerts.getJSONObject(a).optString("eventId")))
                                    alreadyKnown = true;
                            // Alerts are deduplicated by eventId. The flag lets the code after the
                            // update notify only for alerts seen for the first time.
                            if (!alreadyKnown) { alerts.put(alert); PeerStore.bound(alerts, 128); addedRemoteAlert[0] = true; }
                        }
                        }
                    } else if (type.equals("command") && "elder".equals(it.optString("mode"))
                            && "zone".equals(payload.optString("action"))) {
                        JSONObject zone = payload.getJSONObject("zone");
                        double radius = zone.getDouble("radius");
                        // Validated again here, since the command comes from a peer. Accepting a
                        // new zone resets "outside", so the next fix is judged from inside.
                        if (radius >= 100 && radius <= 10000
                                && Math.abs(zone.getDouble("lat")) <= 90
                                && Math.abs(zone.getDouble("lon")) <= 180
                                && "gcj02".equals(zone.getString("coord_type")))
                            it.put("zone", zone).put("outside", false);
                    } else if (type.equals("ack")) {
                        String eventId = payload.optString("eventId");
                        String status = payload.optString("status");
                        JSONArray alerts = PeerStore.array(it, "ownAlerts");
                        for (int i = 0; i < alerts.length(); i++)
                            if (eventId.equals(alerts.getJSONObject(i).optString("eventId"))) {
                                JSONObject alert = alerts.getJSONObject(i);
                                JSONObject receipts = alert.optJSONObject("receipts");
                                if (receipts == null) receipts = new JSONObject();
                                // A "handled" receipt is final: a later "received" from the same
                                // peer does not downgrade it.
                                if (!"handled".equals(receipts.optString(peerId)))
                                    receipts.put(peerId, status);
                                alert.put("receipts", receipts);
                            }
                        // sosState tracks only the latest SOS and never leaves "handled".
                        if (!eventId.isEmpty() && eventId.equals(it.optString("lastSos"))
                                && (status.equals("received") || status.equals("handled"))
                                && !"handled".equals(it.optString("sosState")))
                            it.put("sosState", status);
                        // The ack's packetId clears the acked packet to this peer from the outbox.
                        String packet = payload.optString("packetId");
                        JSONArray outbox = PeerStore.array(it, "outbox");
                        for (int i = outbox.length() - 1; i >= 0; i--)
                            if (peerId.equals(outbox.getJSONObject(i).optString("to"))
                                    && packet.equals(outbox.getJSONObject(i)
                                            .getJSONObject("envelope").optString("id"))) outbox.remove(i);
                    }
                });
                // With && binding tighter, an ack counts only when it names an event or reports
                // handled. Interactive packets also get a relay receipt, which clears them from
                // the relay.
                boolean interactive = type.equals("welcome") || type.equals("profile")
                        || type.equals("ack") && (!payload.optString("eventId").isEmpty()
                                || "handled".equals(payload.optString("status")))
                        || type.equals("command") || payload.optJSONObject("alert") != null;
                if (transport != null && interactive) transport.relayReceipt(packetId);
                // Only family devices notify, and only for alerts added by this packet.
                if (addedRemoteAlert[0] && payload.optJSONObject("alert") != null
                        && "family".equals(state().optString("mode")))
                    notifyAlert(payload.getJSONObject("alert"));
                // Acks are never acked, so no loop forms. An ack is durable only when the packet
                // carried an alert; it is then keyed "received-<packetId>".
                if (!type.equals("ack")) {
                    JSONObject ownAlert = payload.optJSONObject("alert");
                    sendTo(peerId, "ack", new JSONObject().put("packetId", packetId)
                            .put("eventId", ownAlert == null ? "" : ownAlert.optString("eventId"))
                            .put("status", "received"), ownAlert != null);
                }
                // After a new command such as a zone change, the elder broadcasts fresh status, so
                // the family side sees the zone.
                if (!duplicate && type.equals("command") && PeerStore.elder(context))
                    broadcastNow("status", snapshot(), false);
                AppState.signal(context);
            } catch (Exception e) { problem(e); }
        });
    }

    /**
     * Does nothing while the "guardian_enabled" flag is off. Notification failures are ignored.
     */
    private void notifyAlert(JSONObject alert) {
        if (!AppState.flag(context, "guardian_enabled")) return;
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Notification id = |hash % 100000| + 2000, so it falls in 2000–101999. For a hash of
            // -123456789: % 100000 gives -56789, abs gives 56789, and the id is 58789. The same
            // eventId reuses the same notification.
            manager.notify(Math.abs(alert.optString("eventId").hashCode() % 100_000) + 2000,
                    AppState.notification(context, "alerts", "老人关爱 · 请留意家人",
                            alert.optString("message", "收到紧急提醒"), null));
        } catch (Exception ignored) {}
    }

    private void checkStale() {
        // Family devices only. This notifies once per silence longer than 3 minutes.
        if (PeerStore.elder(context)) return;
        try {
            JSONObject state = state(); long seen = state.optLong("lastReceived");
            // Example: seen = now − 200,000 ms exceeds 180,000, so the notification fires once and
            // "staleAlerted" blocks repeats until onData resets it.
            if (seen <= 0 || System.currentTimeMillis() - seen <= 3 * 60000L
                    || state.optBoolean("staleAlerted")) return;
            PeerStore.update(context, it -> it.put("staleAlerted", true));
            // "stale-<seen>" gives each silence period its own notification id.
            notifyAlert(new JSONObject().put("eventId", "stale-" + seen)
                    .put("message", "超过3分钟未收到老人更新，连接可能中断，请电话确认。"));
            AppState.signal(context);
        } catch (Exception e) { problem(e); }
    }
}
