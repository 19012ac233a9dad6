/*
 * A second phone for tests, built on the app's real PeerTransport, PeerCrypto and PeerRelayApi
 * against a relay. elder() creates a room and one invite, then approves pending members from
 * roster events and derives the shared key for each. family() joins a room from invite text. Relay
 * events, opened data packets and state messages are collected in lists that tests poll with
 * await.
 */
package cn.rendato.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** The other phone of a pair, driven through PeerTransport and PeerCrypto as a second phone would. */
final class OtherPhone implements PeerTransport.Listener {
    /**
     * Copy-on-write lists, so tests can iterate them while listener callbacks keep adding entries.
     */
    final List<JSONObject> events = new CopyOnWriteArrayList<>(), packets = new CopyOnWriteArrayList<>();
    final List<String> states = new CopyOnWriteArrayList<>();
    /**
     * On an elder, other and key stay null until a pending member appears in a roster. secret is
     * set only by elder(), and that is what turns approval on.
     */
    String relay, room, selfId = PeerCrypto.id(), token, other, key, secret, invite;
    JSONObject identity = PeerCrypto.identity();
    PeerTransport transport;

    /**
     * Left empty so a test can use a phone purely as the listener for a PeerTransport it builds
     * itself.
     */
    OtherPhone() throws Exception {}

    /** Joins the room of an invite text as a family phone. */
    static OtherPhone family(String text) throws Exception {
        // The invite supplies the relay, room, owner id and owner key. The shared key is derived
        // before joining, with the owner id passed ahead of this phone's id.
        JSONObject invite = PeerCrypto.decodeInvite(text);
        OtherPhone phone = new OtherPhone();
        phone.relay = invite.getString("relay");
        phone.room = invite.getString("room");
        phone.other = invite.getString("ownerId");
        String publicKey = phone.identity.getString("publicKey"), secret = invite.getString("secret");
        phone.key = PeerCrypto.sharedKey(phone.identity.getString("privateKey"),
                invite.getString("ownerPublicKey"), secret, phone.room, phone.other, phone.selfId);
        // Joins with an empty bearer token. The proof ties the invite secret to the room, invite
        // id, this phone's id and its public key. The relay's answer carries this member's own
        // token.
        phone.token = PeerRelayApi.call(phone.relay, "", "POST", "/v1/rooms/" + phone.room + "/join",
                new JSONObject().put("inviteId", invite.getString("inviteId"))
                        .put("token", invite.getString("token")).put("peerId", phone.selfId)
                        .put("publicKey", publicKey).put("name", "女儿").put("proof", PeerCrypto.proof(
                                secret, phone.room, invite.getString("inviteId"), phone.selfId, publicKey)))
                .getString("token");
        return phone.connect();
    }

    /** Creates a room and one invite (in .invite) as the elder's phone; approves who joins. */
    static OtherPhone elder(String relay) throws Exception {
        OtherPhone phone = new OtherPhone();
        phone.relay = relay;
        // Creating a room returns its id and the owner's token, which later authorizes the invite
        // and approve calls.
        JSONObject room = PeerRelayApi.call(relay, "", "POST", "/v1/rooms", new JSONObject()
                .put("ownerId", phone.selfId).put("ownerPublicKey", phone.identity.getString("publicKey"))
                .put("name", "奶奶"));
        phone.room = room.getString("room");
        phone.token = room.getString("token");
        phone.secret = PeerCrypto.randomSecret();
        String inviteId = PeerCrypto.id(), token = PeerCrypto.randomSecret();
        // The relay gets only a hash of the invite token. The plain token and the secret travel in
        // the invite text alone.
        PeerRelayApi.call(relay, phone.token, "POST", "/v1/rooms/" + phone.room + "/invites",
                new JSONObject().put("inviteId", inviteId).put("tokenHash", PeerCrypto.hash(token)));
        phone.invite = PeerCrypto.encodeInvite(new JSONObject().put("v", 2).put("relay", relay)
                .put("room", phone.room).put("ownerId", phone.selfId)
                .put("ownerPublicKey", phone.identity.getString("publicKey"))
                .put("inviteId", inviteId).put("token", token).put("secret", phone.secret));
        return phone.connect();
    }

    /**
     * Called last, after the relay, room, id and token are all set, because the transport is built
     * from them.
     */
    private OtherPhone connect() {
        transport = new PeerTransport(RuntimeEnvironment.getApplication(), relay, room, selfId, token, this);
        transport.start();
        return this;
    }

    boolean send(String kind, JSONObject payload, boolean durable) throws Exception {
        // Seals the payload for other under the shared key, with this kind bound into the
        // envelope.
        return transport.send(other, PeerCrypto.seal(key, room, selfId, other, kind, payload), durable);
    }

    /** The payload of the first packet of that kind whose payload has that field, once it came. */
    JSONObject received(String kind, String field) throws Exception {
        // Scans every packet on each poll, so the earliest match in arrival order wins.
        return await(() -> {
            for (JSONObject packet : packets)
                if (packet.getString("kind").equals(kind) && packet.getJSONObject("payload").has(field))
                    return packet.getJSONObject("payload");
            return null;
        });
    }

    @Override public void onRelayEvent(JSONObject event) {
        events.add(event);
        try {
            // Only an elder approves members, and only on roster events. Each pending member in
            // turn becomes other, so with several pending members the last one listed is kept.
            if (secret == null || !event.optString("type").equals("roster")) return;
            for (int i = 0; i < event.getJSONArray("members").length(); i++) {
                JSONObject member = event.getJSONArray("members").getJSONObject(i);
                if (!member.getString("status").equals("pending")) continue;
                other = member.getString("peerId");
                // Same id order as family(), owner first and then the member, so both sides derive
                // the same key.
                key = PeerCrypto.sharedKey(identity.getString("privateKey"), member.getString("publicKey"),
                        secret, room, selfId, other);
                PeerRelayApi.call(relay, token, "POST", "/v1/rooms/" + room + "/approve",
                        new JSONObject().put("peerId", other));
            }
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Override public void onData(String peerId, JSONObject envelope, String route) {
        try {
            // Stores kind and id next to the opened payload. The data is opened with peerId as
            // sender and selfId as recipient, and any failure is rethrown unchecked.
            packets.add(new JSONObject().put("kind", envelope.getString("kind")).put("id", envelope.getString("id"))
                    .put("payload", PeerCrypto.open(key, envelope, room, peerId, selfId)));
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Override public void onRelayState(boolean open, String message) { states.add(message); }

    @Override public void onSignal(String peerId, JSONObject signal) {}

    @Override public void onRoute(String peerId, String route) {}

    /** Waits up to 25 s for a result that is neither null nor false, running the main looper. */
    static <T> T await(Callable<T> probe) throws Exception {
        Exception last = null;
        for (long end = System.currentTimeMillis() + 25000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                T result = probe.call();
                if (result != null && !Boolean.FALSE.equals(result)) return result;
            } catch (Exception e) { last = e; }
        }
        throw new AssertionError("timed out", last);
    }

    /** PeerController is one per process; each test starts from a new one. */
    static void resetController() throws Exception {
        // Reads the private static instance by reflection, stops any live controller, then clears
        // the field so the next use builds a new one.
        Field field = PeerController.class.getDeclaredField("instance");
        field.setAccessible(true);
        if (field.get(null) != null) ((PeerController) field.get(null)).stop();
        field.set(null, null);
    }
}
