package standin;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the relay server and the device server, which can't be had here: one loopback
 * HTTP and WebSocket server on OkHttp's MockWebServer, state in memory, written from what the
 * app sends and reads. Relay: rooms, invites, join, approve, revoke and the room socket that
 * carries rosters, messages, stored notices and receipts. Devices: POST /devices/&lt;kind&gt;
 * keeps each event once by its event_id.
 */
public final class StandInServer extends Dispatcher {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
    private final MockWebServer server = new MockWebServer();
    private final Map<String, Room> rooms = new HashMap<>();
    /** Device events by event_id, in the order they arrived: {path, payload}. */
    public final Map<String, JSONObject> deviceEvents = new LinkedHashMap<>();

    private static final class Member {
        String token, status = "pending";
        JSONObject request, answer;
    }

    private static final class Room {
        String ownerId, ownerPublicKey, ownerToken;
        final Map<String, JSONObject> invites = new HashMap<>();
        final Map<String, Member> members = new LinkedHashMap<>();
        final Map<String, WebSocket> sockets = new HashMap<>();
        final List<JSONObject> kept = new ArrayList<>();
    }

    public static void main(String[] args) throws Exception {
        String url = new StandInServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in relay and device server at " + url);
        Thread.currentThread().join();
    }

    public String start(int port) throws Exception {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return "http://127.0.0.1:" + server.getPort();
    }

    public void close() throws Exception { server.shutdown(); }

    private static String random() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return ENCODER.encodeToString(bytes);
    }

    private static MockResponse reply(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status).setBody(body.toString());
    }

    private static MockResponse error(int status, String message) throws Exception {
        return reply(status, new JSONObject().put("error", message));
    }

    @Override public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            String[] path = request.getRequestUrl().encodedPath().split("/");
            String text = request.getBody().readUtf8();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String bearer = String.valueOf(request.getHeader("Authorization")).replaceFirst("^Bearer ", "");
            if (path.length == 3 && path[1].equals("devices")) {
                if (!body.has("event_id")) return error(422, "event_id missing");
                if (!deviceEvents.containsKey(body.getString("event_id")))
                    deviceEvents.put(body.getString("event_id"), new JSONObject()
                            .put("path", "/devices/" + path[2]).put("payload", body));
                return reply(200, new JSONObject().put("ok", true));
            }
            if (path.length == 3 && path[2].equals("rooms")) {
                Room room = new Room();
                String id = random();
                room.ownerId = body.getString("ownerId");
                room.ownerPublicKey = body.getString("ownerPublicKey");
                room.ownerToken = random();
                rooms.put(id, room);
                return reply(200, new JSONObject().put("room", id).put("token", room.ownerToken));
            }
            Room room = path.length > 4 ? rooms.get(path[3]) : null;
            if (room == null) return error(404, "no such room");
            String action = path[4];
            if (action.equals("socket")) {
                String peerId = who(room, bearer);
                if (peerId == null) return error(401, "bearer refused");
                return new MockResponse().withWebSocketUpgrade(new Socket(room, peerId));
            }
            if (action.equals("join")) return join(room, body);
            if (!bearer.equals(room.ownerToken)) return error(403, "owner only");
            if (action.equals("invites")) {
                long expiresAt = System.currentTimeMillis() + 15 * 60000L;
                room.invites.put(body.getString("inviteId"), new JSONObject()
                        .put("tokenHash", body.getString("tokenHash")).put("expiresAt", expiresAt));
                return reply(200, new JSONObject().put("expiresAt", expiresAt));
            }
            Member member = room.members.get(action.equals("approve") ? body.optString("peerId")
                    : path.length > 5 ? path[5] : "");
            if (member == null) return error(404, "no such member");
            if (action.equals("approve")) {
                member.status = "active";
            } else {
                room.members.values().remove(member);
                WebSocket socket = room.sockets.remove(member.request.getString("peerId"));
                if (socket != null) socket.send(new JSONObject().put("type", "revoked").toString());
            }
            roster(room);
            return reply(200, new JSONObject());
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e.getMessage()));
        }
    }

    private MockResponse join(Room room, JSONObject body) throws Exception {
        JSONObject invite = room.invites.get(body.optString("inviteId"));
        if (invite == null) return error(404, "no such invite");
        if (invite.getLong("expiresAt") < System.currentTimeMillis()) return error(410, "invite expired");
        String hash = ENCODER.encodeToString(MessageDigest
                .getInstance("SHA-256").digest(body.getString("token").getBytes(StandardCharsets.UTF_8)));
        if (!hash.equals(invite.getString("tokenHash"))) return error(403, "invite token refused");
        // An invite is one phone's: another phone that comes with it is refused.
        if (!invite.optString("peerId", body.getString("peerId")).equals(body.getString("peerId")))
            return error(409, "invite already used");
        Member member = room.members.get(body.getString("peerId"));
        if (member != null) {
            // The same request again gets the same answer; another one for this phone is refused.
            return member.request.toString().equals(body.toString()) ? reply(200, member.answer) : error(409, "already joined");
        }
        member = new Member();
        member.request = body;
        member.token = random();
        member.answer = new JSONObject().put("ownerId", room.ownerId)
                .put("ownerPublicKey", room.ownerPublicKey).put("token", member.token);
        room.members.put(body.getString("peerId"), member);
        invite.put("peerId", body.getString("peerId"));
        roster(room);
        return reply(200, member.answer);
    }

    private static String who(Room room, String bearer) throws Exception {
        if (bearer.equals(room.ownerToken)) return room.ownerId;
        for (Member member : room.members.values())
            if (bearer.equals(member.token)) return member.request.getString("peerId");
        return null;
    }

    /** Every connected phone of the room gets the member list. */
    private static void roster(Room room) throws Exception {
        JSONArray members = new JSONArray();
        for (Member member : room.members.values()) {
            JSONObject entry = new JSONObject().put("status", member.status);
            for (String key : new String[] {"peerId", "publicKey", "name", "inviteId", "proof"})
                entry.put(key, member.request.opt(key));
            members.put(entry);
        }
        String roster = new JSONObject().put("type", "roster").put("ownerId", room.ownerId)
                .put("ownerPublicKey", room.ownerPublicKey).put("members", members).toString();
        for (WebSocket socket : room.sockets.values()) socket.send(roster);
    }

    private final class Socket extends WebSocketListener {
        private final Room room;
        private final String peerId;

        Socket(Room room, String peerId) { this.room = room; this.peerId = peerId; }

        @Override public void onOpen(WebSocket socket, Response response) {
            synchronized (StandInServer.this) {
                try {
                    room.sockets.put(peerId, socket);
                    roster(room);
                    for (JSONObject kept : room.kept)
                        if (kept.getString("to").equals(peerId)) socket.send(message(kept));
                } catch (Exception ignored) {}
            }
        }

        @Override public void onMessage(WebSocket socket, String text) {
            synchronized (StandInServer.this) {
                try {
                    JSONObject event = new JSONObject(text);
                    if (event.optString("type").equals("send")) {
                        String to = event.getString("to");
                        if (!to.equals(room.ownerId) && !room.members.containsKey(to)) return;
                        JSONObject packet = new JSONObject().put("from", peerId).put("to", to)
                                .put("envelope", event.getJSONObject("envelope"));
                        WebSocket target = room.sockets.get(to);
                        if (target != null) target.send(message(packet));
                        if (event.optBoolean("durable")) {
                            String id = packet.getJSONObject("envelope").getString("id");
                            if (find(id, to) == null) room.kept.add(packet);
                            socket.send(new JSONObject().put("type", "stored").put("id", id).toString());
                        }
                    } else if (event.optString("type").equals("receipt")) {
                        JSONObject kept = find(event.getString("id"), peerId);
                        if (kept == null) return;
                        room.kept.remove(kept);
                        WebSocket sender = room.sockets.get(kept.getString("from"));
                        if (sender != null) sender.send(new JSONObject().put("type", "receipt")
                                .put("id", event.getString("id")).put("from", peerId).toString());
                    }
                } catch (Exception ignored) {}
            }
        }

        @Override public void onClosing(WebSocket socket, int code, String reason) { gone(socket); }

        @Override public void onFailure(WebSocket socket, Throwable error, Response response) { gone(socket); }

        private void gone(WebSocket socket) {
            synchronized (StandInServer.this) { room.sockets.remove(peerId, socket); }
        }

        private JSONObject find(String id, String to) throws Exception {
            for (JSONObject kept : room.kept)
                if (kept.getJSONObject("envelope").getString("id").equals(id)
                        && kept.getString("to").equals(to)) return kept;
            return null;
        }

        private String message(JSONObject packet) throws Exception {
            return new JSONObject().put("type", "message").put("from", packet.getString("from"))
                    .put("envelope", packet.getJSONObject("envelope")).toString();
        }
    }
}
