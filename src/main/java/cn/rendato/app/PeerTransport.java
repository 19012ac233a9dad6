/*
 * Carries encrypted envelopes between this device and up to three peers in one room. Each peer
 * gets a WebRTC data channel when one can be set up, and a bearer-authenticated WebSocket relay is
 * used as the fallback. Caller-facing methods check their input on the calling thread. Peer setup,
 * relay reconnects and every OkHttp or WebRTC callback are funnelled through one scheduler thread,
 * which owns the peer sessions, the relay generation counter and the timers. Offer, answer and ice
 * signals leave through the Listener and come back through receiveSignal. Generation numbers and
 * the per-session current() check make events from superseded sockets or disposed sessions no-ops.
 * Each peer's route is reported as DIRECT, RELAY or OFFLINE, but only when it changes.
 */
package cn.rendato.app;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class PeerTransport implements AutoCloseable {
    /**
     * MAX_PACKET_BYTES caps one serialized envelope, whether it goes out or comes in, on either
     * path. MAX_WS_BYTES caps a whole relay frame, which wraps an envelope in routing fields.
     */
    private static final int MAX_PACKET_BYTES = 16 * 1024, MAX_WS_BYTES = 64 * 1024;
    /**
     * Compared against both the data channel's bufferedAmount and the socket's queueSize, so a
     * stalled link makes a send return false instead of buffering more.
     */
    private static final long MAX_SOCKET_QUEUE = 256 * 1024;
    /**
     * ICE candidates that arrive before the remote description is applied are queued up to this
     * count; any beyond it are dropped.
     */
    private static final int MAX_PENDING_ICE = 128;
    /**
     * Every call into the Listener goes through callback(), so an exception thrown by an
     * implementation is swallowed and cannot break transport state.
     */
    public interface Listener {
        void onRelayState(boolean open, String message);
        void onRelayEvent(JSONObject payload);
        void onData(String peerId, JSONObject payload, String route);
        void onSignal(String peerId, JSONObject signal);
        void onRoute(String peerId, String route);
    }
    private final Context context;
    private final String room, selfId, bearer, socketUrl;
    private final Listener listener;
    private final OkHttpClient http;
    private final ScheduledThreadPoolExecutor worker;
    /**
     * Entries are added and replaced on the worker thread; removePeer also removes entries
     * directly from the caller's thread so that send stops using the session at once.
     */
    private final ConcurrentHashMap<String, Session> peers = new ConcurrentHashMap<>();
    /**
     * A peer in this set gets no signals, sends or new sessions until connectPeer clears it.
     */
    private final Set<String> removedPeers = ConcurrentHashMap.newKeySet();
    private volatile List<String> stunUrls = Collections.singletonList("stun:stun.l.google.com:19302");
    private PeerConnectionFactory factory;
    private volatile WebSocket socket;
    /**
     * These timers and counters are touched only from the worker thread, so they need no locking.
     */
    private ScheduledFuture<?> reconnect, handshakeDeadline;
    private int reconnectAttempt, generation;
    /**
     * Volatile because send, relayOnly and relaySend read these flags on caller threads.
     */
    private volatile boolean started, closed, authStopped, relayOpen, rtcUnavailable;
    /**
     * Per-peer WebRTC state. route starts empty, so the first setRoute call always notifies. The
     * fields that send reads from caller threads are guarded by the session's own monitor.
     */
    private static final class Session {
        final String id; PeerConnection connection; volatile DataChannel channel;
        final ArrayDeque<IceCandidate> pendingIce = new ArrayDeque<>();
        boolean remoteReady, initiator, failed, disposed;
        int retryAttempt; ScheduledFuture<?> retry, negotiationDeadline; String route = "";
        Session(String id) { this.id = id; }
    }
    public PeerTransport(Context context, String baseUrl, String room, String selfId, String bearer,
                         Listener listener) {
        // Rejects a null context or listener, invalid room or self ids, and a missing bearer
        // before anything is allocated.
        if (context == null || listener == null || !validId(room) || !validId(selfId)
                || bearer == null || bearer.isEmpty())
            throw new IllegalArgumentException("关爱连接配置不完整。");
        this.context = context.getApplicationContext();
        this.room = room; this.selfId = selfId; this.bearer = bearer; this.listener = listener;
        String source = baseUrl == null ? "" : baseUrl.trim();
        if (source.startsWith("wss://")) source = "https://" + source.substring(6);
        else if (source.startsWith("ws://")) source = "http://" + source.substring(5);
        HttpUrl base = HttpUrl.parse(PeerRelayEndpoints.canonical(source.replaceAll("/+$", "")));
        // The base must be a bare origin: no credentials, no query, no fragment, and a path that
        // is empty or "/".
        if (base == null || !base.username().isEmpty() || !base.password().isEmpty()
                || base.query() != null || base.fragment() != null
                || !(base.encodedPath().equals("/") || base.encodedPath().isEmpty()))
            throw new IllegalArgumentException("关爱中转地址无效。");
        String host = base.host();
        boolean plaintextLan = host.equals("localhost") || host.equals("127.0.0.1")
                || host.equals("10.0.2.2") || host.matches("10\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")
                || host.matches("192\\.168\\.\\d{1,3}\\.\\d{1,3}")
                || host.matches("172\\.(1[6-9]|2[0-9]|3[01])\\.\\d{1,3}\\.\\d{1,3}");
        if (!base.isHttps() && !plaintextLan)
            throw new IllegalArgumentException("公网关爱中转必须使用 HTTPS。");
        socketUrl = base.newBuilder().addPathSegment("v1").addPathSegment("rooms").addPathSegment(room)
                .addPathSegment("socket").build().toString();
        // One thread, so all dispatched and scheduled work runs in sequence, and worker-only
        // fields need no further locking.
        worker = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "care-peer-transport"); t.setDaemon(true); return t;
        });
        // Cancelled timers leave the queue at once, and delayed tasks still pending at shutdown
        // are dropped.
        worker.setRemoveOnCancelPolicy(true);
        worker.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        // The read timeout is disabled for the long-lived socket, and the 20-second pings detect
        // dead links. Because redirects are not followed, a redirect response fails the upgrade.
        http = new OkHttpClient.Builder()
                .dns(PeerRelayApi.TIMED_DNS)
                .connectTimeout(8, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS).retryOnConnectionFailure(true)
                .followRedirects(false).followSslRedirects(false).build();
    }
    /**
     * Accepts at most 8 entries, each starting with stun: or stuns: and no longer than 256
     * characters; one bad entry rejects the whole list. createPeer reads the list, so only
     * sessions created after this call use it.
     */
    public void setStunUrls(List<String> urls) {
        if (urls == null || urls.size() > 8)
            throw new IllegalArgumentException("STUN 配置无效。");
        ArrayList<String> copy = new ArrayList<>();
        for (String url : urls) {
            if (url == null || url.length() > 256
                    || (!url.startsWith("stun:") && !url.startsWith("stuns:")))
                throw new IllegalArgumentException("只接受 STUN 地址。");
            copy.add(url);
        }
        stunUrls = Collections.unmodifiableList(copy);
    }
    /**
     * Runs only once, and never after close. It shares the object monitor with close, so the two
     * cannot interleave.
     */
    public synchronized void start() {
        if (started || closed) return; started = true;
        dispatch(() -> { initializeRtc(); openRelay(); });
    }
    /**
     * A live, healthy session is left as it is. A failed or disposed one is replaced; an initiator
     * then sends a fresh offer, while a non-initiator only creates the session and waits for the
     * remote offer.
     */
    public void connectPeer(String peerId, boolean initiator) {
        if (!validPeer(peerId)) return; removedPeers.remove(peerId);
        dispatch(() -> {
            Session session = peers.get(peerId);
            if (session == null || session.failed || session.disposed) {
                // Carries the old backoff counter forward so repeated failures keep lengthening
                // the retry delay; for example, a carried value of 3 makes the next retry wait 8
                // seconds.
                int carriedRetry = session == null ? 0 : session.retryAttempt;
                if (session != null) disposePeer(session);
                session = createPeer(peerId); if (session != null && initiator) {
                    session.retryAttempt = carriedRetry; makeOffer(session);
                }
            }
        });
    }
    /**
     * The removal mark and the map removal happen on the caller's thread. Disposal and the OFFLINE
     * notice follow on the worker, and the notice is sent even if no session existed.
     */
    public void removePeer(String peerId) {
        if (!validPeer(peerId)) return; removedPeers.add(peerId);
        Session session = peers.remove(peerId);
        dispatch(() -> {
            if (session != null) disposePeer(session);
            notifyRoute(peerId, "OFFLINE");
        });
    }
    /**
     * The signal is copied before it is queued, so later changes by the caller cannot affect the
     * work on the worker thread.
     */
    public void receiveSignal(String peerId, JSONObject signal) {
        if (!validPeer(peerId) || removedPeers.contains(peerId) || signal == null) return;
        JSONObject safe = copy(signal); if (safe == null) return;
        dispatch(() -> {
            String type = safe.optString("type"); Session session = peers.get(peerId);
            // A new offer for a failed session starts over with a fresh connection.
            if (session != null && session.failed && type.equals("offer")) { disposePeer(session); session = null; }
            // Only an offer or an ice signal may create a session; an answer with no session is
            // dropped.
            if (session == null && (type.equals("offer") || type.equals("ice")))
                session = createPeer(peerId);
            if (session == null) return;
            // Missing fields, such as a candidate without sdpMLineIndex, make a get call throw;
            // any exception here marks the session failed.
            try {
                if (type.equals("ice")) {
                    String candidate = safe.getString("candidate");
                    // Oversized candidates are dropped silently without failing the session.
                    if (candidate.length() > 4096) return;
                    // A JSON null sdpMid becomes a Java null; any other value is read as a string.
                    IceCandidate ice = new IceCandidate(safe.isNull("sdpMid") ? null : safe.optString("sdpMid"),
                            safe.getInt("sdpMLineIndex"), candidate);
                    // Candidates are applied directly once the remote description is set; until
                    // then they wait in the capped queue.
                    if (session.remoteReady) session.connection.addIceCandidate(ice);
                    else if (session.pendingIce.size() < MAX_PENDING_ICE) session.pendingIce.add(ice);
                } else if (type.equals("offer") || type.equals("answer")) {
                    // SDP text over 48 KiB is ignored.
                    String sdp = safe.getString("sdp"); if (sdp.length() > 48 * 1024) return;
                    SessionDescription description = new SessionDescription(
                            type.equals("offer") ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER, sdp);
                    final Session active = session;
                    // The result arrives on a WebRTC thread, so the follow-up is re-dispatched,
                    // and current() discards it if the session was replaced in between.
                    session.connection.setRemoteDescription(new DescriptionObserver() {
                        @Override public void onSetSuccess() {
                            dispatch(() -> {
                                if (!current(active)) return;
                                active.remoteReady = true;
                                // Queued candidates are applied in arrival order, right after the
                                // remote description and before any answer is created.
                                while (!active.pendingIce.isEmpty())
                                    active.connection.addIceCandidate(active.pendingIce.remove());
                                if (type.equals("offer")) makeAnswer(active);
                            });
                        }
                        @Override public void onSetFailure(String error) { peerFailed(active); }
                    }, description);
                }
            } catch (Exception error) { peerFailed(session); }
        });
    }
    /**
     * Returns true if the envelope was accepted by at least one path. For non-signal envelopes the
     * direct channel is tried first. A non-durable send uses the relay only if the direct send
     * fails. A durable send always also goes through the relay, and its result reflects only the
     * relay: with the channel open and durable set, the envelope is sent both ways.
     */
    public boolean send(String peerId, JSONObject envelope, boolean durable) {
        if (envelope == null) return false;
        // If copying fails, copy returns null, and outgoing() rejects null.
        JSONObject safe = copy(envelope);
        if (!outgoing(peerId, safe) || closed || authStopped) return false;
        // Signal-kind envelopes never use the data channel; they go only as non-durable relay
        // messages.
        if (safe.optString("kind").equals("signal")) {
            if (durable) return false;
            return relayOnly(peerId, safe, false);
        }
        byte[] bytes = safe.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_PACKET_BYTES) return false;
        Session session = peers.get(peerId); boolean direct = false;
        // Holding the session monitor keeps disposePeer from closing the channel between the open
        // check and the send. A runtime exception during the send counts as not delivered.
        if (session != null) synchronized (session) {
            if (directOpen(session)) try {
                // The direct path is skipped once 256 KiB is already buffered, and the envelope
                // falls back to the relay.
                direct = session.channel.bufferedAmount() < MAX_SOCKET_QUEUE
                        && session.channel.send(new DataChannel.Buffer(
                                ByteBuffer.wrap(bytes), true));
            } catch (RuntimeException ignored) { direct = false; }
        }
        if (durable) return relayOnly(peerId, safe, true);
        return direct || relayOnly(peerId, safe, false);
    }
    public boolean relayOnly(String peerId, JSONObject envelope, boolean durable) {
        // Signals are never sent as durable relay messages.
        if (envelope == null) return false;
        JSONObject safe = copy(envelope);
        // Unlike send, this method is public, so it repeats the envelope and size checks itself.
        if (closed || authStopped || !relayOpen || !outgoing(peerId, safe)) return false;
        if (durable && safe.optString("kind").equals("signal")) return false;
        String text = safe.toString();
        if (text.getBytes(StandardCharsets.UTF_8).length > MAX_PACKET_BYTES) return false;
        try {
            // The relay frame has the shape
            // {"type":"send","to":peer,"envelope":{...},"durable":flag}; the envelope is re-parsed
            // from text so the frame holds its own copy.
            return relaySend(new JSONObject().put("type", "send").put("to", peerId)
                    .put("envelope", new JSONObject(text)).put("durable", durable).toString());
        } catch (JSONException error) { return false; }
    }
    /**
     * Acknowledges a relay message id. An invalid id, or a relay that is not open, drops the
     * receipt silently.
     */
    public void relayReceipt(String id) {
        if (!validId(id)) return;
        try { relaySend(new JSONObject().put("type", "receipt").put("id", id).toString()); }
        catch (JSONException ignored) {}
    }
    /**
     * socket is read once into a local, so a concurrent close or disconnect that nulls the field
     * cannot break the check-then-send. The result is false when the queue already holds 256 KiB
     * or when send refuses the frame.
     */
    private boolean relaySend(String text) {
        WebSocket current = socket;
        return !closed && !authStopped && relayOpen && current != null
                && current.queueSize() < MAX_SOCKET_QUEUE && current.send(text);
    }
    /**
     * Only checks addressing on the envelope: version 2, this room, from self to the target, a
     * valid id, and non-empty iv and cipher. The encrypted content is never read.
     */
    private boolean outgoing(String peerId, JSONObject envelope) {
        return validPeer(peerId) && !removedPeers.contains(peerId) && envelope != null && envelope.optInt("v") == 2
                && room.equals(envelope.optString("room")) && selfId.equals(envelope.optString("from"))
                && peerId.equals(envelope.optString("to")) && validId(envelope.optString("id"))
                && !envelope.optString("iv").isEmpty() && !envelope.optString("cipher").isEmpty();
    }
    /**
     * The inbound mirror of outgoing(), with from and to swapped; it is applied to envelopes from
     * both the relay and the data channel.
     */
    private boolean incoming(String peerId, JSONObject envelope) {
        return validPeer(peerId) && !removedPeers.contains(peerId) && envelope != null && envelope.optInt("v") == 2
                && room.equals(envelope.optString("room")) && peerId.equals(envelope.optString("from"))
                && selfId.equals(envelope.optString("to")) && validId(envelope.optString("id"))
                && !envelope.optString("iv").isEmpty() && !envelope.optString("cipher").isEmpty();
    }
    /**
     * Accepts 1 to 128 ASCII letters, digits, underscores or hyphens; null and empty strings fail.
     */
    private static boolean validId(String value) { return value != null && value.matches("[A-Za-z0-9_-]{1,128}"); }
    private boolean validPeer(String peerId) { return validId(peerId) && !peerId.equals(selfId); }
    /**
     * Deep copy made by serializing and re-parsing; returns null if parsing throws JSONException.
     */
    private JSONObject copy(JSONObject value) { try { return new JSONObject(value.toString()); } catch (JSONException e) { return null; } }
    /**
     * Work is dropped if close has happened, whether before submission or before the task runs. A
     * rejection after shutdown is ignored.
     */
    private void dispatch(Runnable work) {
        if (closed) return;
        try { worker.execute(() -> { if (!closed) work.run(); }); } catch (RejectedExecutionException ignored) {}
    }
    private void callback(Runnable work) { try { work.run(); } catch (RuntimeException ignored) {} }
    /**
     * The factory is set up at most once. A failure sets rtcUnavailable permanently, so later
     * sessions skip WebRTC and report the relay route instead of retrying setup. LS_NONE turns off
     * native WebRTC debug logging.
     */
    private void initializeRtc() {
        if (factory != null || rtcUnavailable || closed) return;
        try {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                    .setEnableInternalTracer(false).createInitializationOptions());
            Logging.enableLogToDebugOutput(Logging.Severity.LS_NONE);
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        } catch (RuntimeException | LinkageError error) {
            rtcUnavailable = true;
            callback(() -> listener.onRelayState(false, "这台设备暂不支持直连，仍会尝试加密中转。"));
        }
    }
    /**
     * Each attempt bumps generation and captures it as epoch. Callbacks from older sockets compare
     * against it and do nothing. A pending reconnect is cancelled first so attempts do not
     * overlap.
     */
    private void openRelay() {
        if (closed || authStopped) return;
        if (reconnect != null) { reconnect.cancel(false); reconnect = null; }
        final int epoch = ++generation; relayOpen = false;
        callback(() -> listener.onRelayState(false, "正在连接加密中转…"));
        Request request = new Request.Builder().url(socketUrl).header("Authorization", "Bearer " + bearer)
                .header("ngrok-skip-browser-warning", "1").build();
        // These listener methods run on OkHttp threads, so state changes are moved onto the
        // worker.
        socket = http.newWebSocket(request, new WebSocketListener() {
            @Override public void onOpen(WebSocket webSocket, Response response) {
                dispatch(() -> {
                    // A socket that opens after being superseded, for example after the handshake
                    // deadline fired, is cancelled rather than used.
                    if (epoch != generation) { webSocket.cancel(); return; }
                    cancelHandshakeDeadline();
                    // A successful open resets the reconnect backoff and re-evaluates every peer's
                    // route; for example, a peer shown as OFFLINE moves to RELAY.
                    relayOpen = true; reconnectAttempt = 0; callback(() -> listener.onRelayState(true, "加密中转已连接")); refreshRoutes();
                });
            }
            @Override public void onMessage(WebSocket webSocket, String text) {
                // Size is checked on the OkHttp thread. An oversized frame closes the socket with
                // 1009 and is not delivered.
                if (text.getBytes(StandardCharsets.UTF_8).length > MAX_WS_BYTES) { webSocket.close(1009, "Message too large"); return; }
                dispatch(() -> { if (epoch == generation) relayEvent(text); });
            }
            @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
                if (bytes.size() > MAX_WS_BYTES) { webSocket.close(1009, "Message too large"); return; }
                // Binary frames are decoded as UTF-8 and then handled the same way as text frames.
                onMessage(webSocket, bytes.utf8());
            }
            // Answers the server's close with the same code to finish the close handshake.
            @Override public void onClosing(WebSocket webSocket, int code, String reason) { webSocket.close(code, reason); }
            @Override public void onClosed(WebSocket webSocket, int code, String reason) {
                // Close codes 4001, 4003, 4401 and 4403 stop the relay for good; any other code
                // leads to a reconnect.
                dispatch(() -> disconnected(epoch, code == 4001 || code == 4003 || code == 4401 || code == 4403, "加密中转连接已断开"));
            }
            @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                // A 401 or 403 response to the upgrade stops reconnecting. With no response, as on
                // network errors, the code is 0 and a retry follows.
                int code = response == null ? 0 : response.code();
                dispatch(() -> disconnected(epoch, code == 401 || code == 403,
                        code == 401 || code == 403 ? "绑定凭证已失效，请重新连接家人。" : "暂时无法连接加密中转，将自动重试。"));
            }
        });
        // If the socket is not open after 20 seconds, disconnected runs before the cancel, so the
        // epoch is already stale when the cancelled socket reports its own failure.
        handshakeDeadline = worker.schedule(() -> {
            if (epoch != generation || closed || relayOpen) return;
            WebSocket websocket = socket;
            disconnected(epoch, false, "加密中转连接超时，将自动重试。");
            if (websocket != null) websocket.cancel();
        }, 20, TimeUnit.SECONDS);
    }
    private void cancelHandshakeDeadline() {
        if (handshakeDeadline != null) { handshakeDeadline.cancel(false); handshakeDeadline = null; }
    }
    /**
     * Acts once per epoch: bumping generation turns the duplicate onClosed, onFailure or deadline
     * calls into no-ops. An auth stop disposes every session and never schedules a reconnect.
     */
    private void disconnected(int epoch, boolean authStop, String message) {
        if (epoch != generation || closed) return; ++generation; relayOpen = false; socket = null;
        cancelHandshakeDeadline();
        if (authStop) {
            authStopped = true;
            for (Session peer : peers.values()) { disposePeer(peer); notifyRoute(peer.id, "OFFLINE"); }
            peers.clear();
        }
        callback(() -> listener.onRelayState(false, message)); refreshRoutes();
        if (authStop) return;
        // The delay doubles per attempt up to a 30-second cap: attempts 0 through 5 wait 1, 2, 4,
        // 8, 16 and 30 seconds, and every later attempt waits 30.
        long delay = Math.min(30, 1L << Math.min(reconnectAttempt++, 5));
        reconnect = worker.schedule(this::openRelay, delay, TimeUnit.SECONDS);
    }
    /**
     * Only "message" events are checked with incoming() and delivered as data. Every other event
     * type goes to onRelayEvent unchanged. Unparseable text is reported while keeping the current
     * relayOpen state.
     */
    private void relayEvent(String text) {
        try {
            JSONObject event = new JSONObject(text); String type = event.optString("type");
            if (type.equals("message")) {
                String from = event.optString("from"); JSONObject envelope = event.optJSONObject("envelope");
                if (incoming(from, envelope)) callback(() -> listener.onData(from, envelope, "RELAY"));
            } else {
                callback(() -> listener.onRelayEvent(event));
                if (type.equals("revoked")) {
                    // Revocation stops the relay like an auth stop, but also cancels the socket
                    // itself. Bumping generation keeps that socket's close callbacks from
                    // scheduling a reconnect.
                    authStopped = true; relayOpen = false; ++generation;
                    WebSocket current = socket; socket = null; if (current != null) current.cancel();
                    for (Session peer : peers.values()) { disposePeer(peer); notifyRoute(peer.id, "OFFLINE"); }
                    peers.clear(); callback(() -> listener.onRelayState(false, "这台手机的家人绑定已被解除。"));
                }
            }
        } catch (JSONException ignored) { callback(() -> listener.onRelayState(relayOpen, "中转返回了无法识别的消息。")); }
    }
    /**
     * Returns null when closed, auth-stopped, the peer is removed, or three sessions already
     * exist; in those cases no route is reported.
     */
    private Session createPeer(String peerId) {
        if (closed || authStopped || !validPeer(peerId) || removedPeers.contains(peerId) || peers.size() >= 3) return null;
        initializeRtc();
        // Without WebRTC, the peer is reported as RELAY while the relay is open and as OFFLINE
        // otherwise, and no session is stored.
        if (factory == null) { notifyRoute(peerId, relayOpen ? "RELAY" : "OFFLINE"); return null; }
        Session session = new Session(peerId);
        ArrayList<PeerConnection.IceServer> servers = new ArrayList<>();
        for (String url : stunUrls) servers.add(PeerConnection.IceServer.builder(url).createIceServer());
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(servers);
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        try {
            session.connection = factory.createPeerConnection(config, new PeerObserver(session));
            if (session.connection == null) throw new IllegalStateException();
            // The session enters the map before any observer callback can pass current(). Its
            // first route is RELAY or OFFLINE, and it becomes DIRECT only once the channel opens.
            peers.put(peerId, session); setRoute(session, relayOpen ? "RELAY" : "OFFLINE"); return session;
        } catch (RuntimeException | LinkageError error) {
            disposePeer(session); notifyRoute(peerId, relayOpen ? "RELAY" : "OFFLINE"); return null;
        }
    }
    /**
     * Only sessions marked as initiator schedule retries after a failure.
     */
    private void makeOffer(Session peer) {
        peer.initiator = true;
        if (peer.negotiationDeadline != null) peer.negotiationDeadline.cancel(false);
        // If the channel is not open with ICE connected within 20 seconds, the session fails. A
        // DIRECT route cancels this deadline.
        peer.negotiationDeadline = worker.schedule(() -> {
            if (current(peer) && !directOpen(peer)) peerFailed(peer);
        }, 20, TimeUnit.SECONDS);
        // An ordered channel is created before the offer, so the offer describes it. The answering
        // side receives the channel through onDataChannel.
        DataChannel.Init init = new DataChannel.Init(); init.ordered = true;
        attachChannel(peer, peer.connection.createDataChannel("care-v2", init));
        peer.connection.createOffer(new DescriptionObserver() {
            @Override public void onCreateSuccess(SessionDescription description) { setLocal(peer, description, "offer"); }
            @Override public void onCreateFailure(String error) { peerFailed(peer); }
        }, new MediaConstraints());
    }
    /**
     * Called only after the remote offer has been applied, in the onSetSuccess handler in
     * receiveSignal.
     */
    private void makeAnswer(Session peer) {
        peer.connection.createAnswer(new DescriptionObserver() {
            @Override public void onCreateSuccess(SessionDescription description) { setLocal(peer, description, "answer"); }
            @Override public void onCreateFailure(String error) { peerFailed(peer); }
        }, new MediaConstraints());
    }
    /**
     * The created description arrives on a WebRTC thread, so it is re-dispatched and checked
     * before being applied. The {"type","sdp"} signal is handed to the Listener only after the
     * local description is set.
     */
    private void setLocal(Session peer, SessionDescription description, String type) {
        dispatch(() -> {
            if (!current(peer)) return;
            peer.connection.setLocalDescription(new DescriptionObserver() {
                @Override public void onSetSuccess() {
                    dispatch(() -> {
                        if (!current(peer)) return;
                        try {
                            JSONObject signal = new JSONObject().put("type", type).put("sdp", description.description);
                            callback(() -> listener.onSignal(peer.id, signal));
                        } catch (JSONException ignored) {}
                    });
                }
                @Override public void onSetFailure(String error) { peerFailed(peer); }
            }, description);
        });
    }
    /**
     * True only while the transport is open, the session is not disposed, and the session is still
     * the map entry for its id; a replaced session fails this check.
     */
    private boolean current(Session peer) { return !closed && !peer.disposed && peers.get(peer.id) == peer; }
    /**
     * May be called from WebRTC threads, so it dispatches. It marks the session failed, drops its
     * route to RELAY or OFFLINE, and asks for a retry.
     */
    private void peerFailed(Session peer) { dispatch(() -> { if (current(peer)) { peer.failed = true; setRoute(peer, relayOpen ? "RELAY" : "OFFLINE"); schedulePeerRetry(peer); } }); }
    /**
     * Keeps at most one pending retry per session, and only for failed initiator sessions while
     * the relay is not auth-stopped. The delays follow the same 1-to-30-second doubling as relay
     * reconnects.
     */
    private void schedulePeerRetry(Session peer) {
        if (!current(peer) || !peer.failed || !peer.initiator || authStopped || (peer.retry != null && !peer.retry.isDone())) return;
        long delay = Math.min(30, 1L << Math.min(peer.retryAttempt++, 5));
        peer.retry = worker.schedule(() -> {
            peer.retry = null; if (!current(peer)) return;
            // With the relay open, connectPeer replaces the failed session and sends a new offer.
            // Otherwise the retry is rescheduled with the next longer delay.
            if (relayOpen) connectPeer(peer.id, true); else schedulePeerRetry(peer);
        }, delay, TimeUnit.SECONDS);
    }
    /**
     * Direct delivery needs both an OPEN channel and ICE in CONNECTED or COMPLETED. A native
     * object that was closed or disposed may throw, which is treated as not open.
     */
    private boolean directOpen(Session peer) {
        synchronized (peer) {
            try {
                if (peer.disposed || peer.connection == null || peer.channel == null
                        || peer.channel.state() != DataChannel.State.OPEN) return false;
                PeerConnection.IceConnectionState state = peer.connection.iceConnectionState();
                return state == PeerConnection.IceConnectionState.CONNECTED
                        || state == PeerConnection.IceConnectionState.COMPLETED;
            } catch (RuntimeException closedOrDisposed) { return false; }
        }
    }
    /**
     * A null channel fails the session. A channel with a foreign label is closed and ignored. A
     * channel that arrives after disposal is discarded. A different earlier channel is detached
     * and released before the new one takes its place.
     */
    private void attachChannel(Session peer, DataChannel channel) {
        if (channel == null) { peerFailed(peer); return; }
        if (!channel.label().equals("care-v2")) { channel.close(); channel.dispose(); return; }
        synchronized (peer) {
            if (peer.disposed) { channel.close(); channel.dispose(); return; }
            if (peer.channel != null && peer.channel != channel) {
                peer.channel.unregisterObserver(); peer.channel.close(); peer.channel.dispose();
            }
            peer.channel = channel;
        }
        channel.registerObserver(new DataChannel.Observer() {
            @Override public void onBufferedAmountChange(long previous) {}
            @Override public void onStateChange() {
                dispatch(() -> {
                    if (current(peer)) {
                        // A CLOSED channel marks the session failed; a retry is scheduled only if
                        // the session is the initiator.
                        if (peer.channel != null && peer.channel.state() == DataChannel.State.CLOSED) {
                            peer.failed = true; schedulePeerRetry(peer);
                        }
                        setRoute(peer, directOpen(peer) ? "DIRECT" : relayOpen ? "RELAY" : "OFFLINE");
                    }
                });
            }
            @Override public void onMessage(DataChannel.Buffer buffer) {
                // Oversized packets are dropped before copying. The bytes are copied out during
                // the callback, so the queued work does not read the native buffer later.
                ByteBuffer data = buffer.data; if (data.remaining() > MAX_PACKET_BYTES) return;
                byte[] bytes = new byte[data.remaining()]; data.get(bytes);
                dispatch(() -> {
                    if (!current(peer)) return;
                    try {
                        JSONObject packet = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                        if (incoming(peer.id, packet)) callback(() -> listener.onData(peer.id, packet, "DIRECT"));
                    } catch (JSONException ignored) {}
                });
            }
        });
        // A channel from onDataChannel may already be open, so the route is checked right away
        // instead of waiting for a state change.
        if (directOpen(peer)) setRoute(peer, "DIRECT");
    }
    /**
     * Recomputes each session's route from current channel, ICE and relay state; setRoute notifies
     * only where the route changed.
     */
    private void refreshRoutes() { for (Session peer : peers.values()) setRoute(peer, directOpen(peer) ? "DIRECT" : relayOpen ? "RELAY" : "OFFLINE"); }
    private void notifyRoute(String id, String route) { callback(() -> listener.onRoute(id, route)); }
    /**
     * A DIRECT route resets the retry backoff and cancels the negotiation deadline.
     */
    private void setRoute(Session peer, String route) {
        if (route.equals("DIRECT")) {
            peer.retryAttempt = 0;
            if (peer.negotiationDeadline != null) { peer.negotiationDeadline.cancel(false); peer.negotiationDeadline = null; }
        }
        if (!route.equals(peer.route)) { peer.route = route; notifyRoute(peer.id, route); }
    }
    /**
     * The two-argument remove takes out only this exact session, so disposing a stale session
     * never evicts its replacement. The disposed flag makes repeat calls no-ops, and the monitor
     * keeps send and directOpen from touching native objects while they are released.
     */
    private void disposePeer(Session peer) {
        peers.remove(peer.id, peer);
        synchronized (peer) {
            if (peer.disposed) return; peer.disposed = true;
            if (peer.retry != null) { peer.retry.cancel(false); peer.retry = null; }
            if (peer.negotiationDeadline != null) { peer.negotiationDeadline.cancel(false); peer.negotiationDeadline = null; }
            if (peer.channel != null) { peer.channel.unregisterObserver(); peer.channel.close(); peer.channel.dispose(); peer.channel = null; }
            if (peer.connection != null) { peer.connection.close(); peer.connection.dispose(); peer.connection = null; }
            peer.pendingIce.clear();
        }
    }
    /**
     * Only the flags and the socket change on the caller's thread. Teardown is queued with
     * worker.execute directly, because dispatch would drop it now that closed is set. The finally
     * block shuts down the OkHttp executor and the worker even if disposal throws.
     */
    @Override public synchronized void close() {
        if (closed) return; closed = true; relayOpen = false; WebSocket current = socket; socket = null;
        if (current != null) current.cancel();
        try { worker.execute(() -> {
            try {
                cancelHandshakeDeadline();
                if (reconnect != null) reconnect.cancel(false); for (Session peer : peers.values()) { disposePeer(peer); notifyRoute(peer.id, "OFFLINE"); }
                peers.clear(); if (factory != null) { factory.dispose(); factory = null; }
                callback(() -> listener.onRelayState(false, "关爱连接已关闭"));
            } finally { http.connectionPool().evictAll(); http.dispatcher().executorService().shutdown(); worker.shutdown(); }
        }); } catch (RejectedExecutionException ignored) {}
    }
    /**
     * Bound to one session. Callbacks arrive on WebRTC threads and are re-dispatched, and
     * current() makes events from a replaced or disposed session no-ops.
     */
    private final class PeerObserver implements PeerConnection.Observer {
        private final Session peer; PeerObserver(Session peer) { this.peer = peer; }
        @Override public void onIceCandidate(IceCandidate candidate) {
            dispatch(() -> {
                if (!current(peer)) return;
                try {
                    // Uses the same field names that receiveSignal reads back, and writes a
                    // missing sdpMid as JSON null.
                    JSONObject signal = new JSONObject().put("type", "ice").put("candidate", candidate.sdp)
                            .put("sdpMid", candidate.sdpMid == null ? JSONObject.NULL : candidate.sdpMid)
                            .put("sdpMLineIndex", candidate.sdpMLineIndex);
                    callback(() -> listener.onSignal(peer.id, signal));
                } catch (JSONException ignored) {}
            });
        }
        @Override public void onDataChannel(DataChannel channel) {
            // A channel offered to a stale session is closed and released immediately.
            dispatch(() -> { if (current(peer)) attachChannel(peer, channel); else { channel.close(); channel.dispose(); } });
        }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            dispatch(() -> {
                if (!current(peer)) return;
                // FAILED and CLOSED mark the session failed; any other state, such as
                // DISCONNECTED, only updates the route.
                if (state == PeerConnection.IceConnectionState.FAILED || state == PeerConnection.IceConnectionState.CLOSED) { peer.failed = true; schedulePeerRetry(peer); }
                setRoute(peer, directOpen(peer) ? "DIRECT" : relayOpen ? "RELAY" : "OFFLINE");
            });
        }
        @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) {
            dispatch(() -> {
                if (!current(peer)) return;
                if (state == PeerConnection.PeerConnectionState.FAILED || state == PeerConnection.PeerConnectionState.CLOSED) { peer.failed = true; schedulePeerRetry(peer); }
                setRoute(peer, directOpen(peer) ? "DIRECT" : relayOpen ? "RELAY" : "OFFLINE");
            });
        }
        @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onRemoveStream(MediaStream stream) {}
        @Override public void onRenegotiationNeeded() {}
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
    }
    /**
     * Empty defaults let each caller override only the create or set pair it needs; a result that
     * is not overridden is ignored.
     */
    private abstract static class DescriptionObserver implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription description) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) {}
        @Override public void onSetFailure(String error) {}
    }
}
