package cn.rendato.app;

import static cn.rendato.app.OtherPhone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The elder's phone through its screen, with family phones beside it. */
@RunWith(RobolectricTestRunner.class)
public class ElderPhoneTest {
    private final StandInServer relay = new StandInServer();
    private ActivityController<MainActivity> controller;
    private MainActivity screen;
    private Context context;

    @Before public void setUp() throws Exception {
        // Reset first, so no controller state carries over from an earlier test.
        OtherPhone.resetController();
        // The returned address takes the place of the built-in relay through
        // PeerRelayEndpoints.canonical.
        System.setProperty("cn.rendato.relay", relay.start(0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen = controller.get();
        context = screen.getApplicationContext();
        type(R.id.name, "王奶奶");
        type(R.id.phone, "13800000000");
        click(R.id.create);
        // Create runs on the worker thread, so the test waits for the relay status instead of
        // checking at once.
        await(() -> "online".equals(AppState.prefs(context).getString("peer_relay", "")));
    }

    @After public void tearDown() throws Exception { relay.close(); }

    private void type(int field, String text) { ((EditText) screen.findViewById(field)).setText(text); }

    private void click(int button) { screen.findViewById(button).performClick(); }

    private JSONObject state() { return PeerStore.read(context); }

    private String status() { return ((TextView) screen.findViewById(R.id.status)).getText().toString(); }

    private String invite() throws Exception {
        // Clearing the field first means await can only return the new invite, never one left from
        // an earlier call.
        type(R.id.code, "");
        click(R.id.invite);
        return await(() -> {
            String text = ((EditText) screen.findViewById(R.id.code)).getText().toString();
            return text.startsWith("ELDERCARE2:") ? text : null;
        });
    }

    private OtherPhone pair() throws Exception {
        OtherPhone family = OtherPhone.family(invite());
        // Pairing counts as done once the family phone receives the elder's welcome packet.
        family.received("welcome", "name");
        return family;
    }

    @Test public void createInviteTakeInAndPause() throws Exception {
        // A stale invite is planted here; the assertion below checks that making a new invite
        // removes it.
        PeerStore.update(context, it -> it.put("invites", new JSONObject().put("old",
                new JSONObject().put("secret", "s").put("expiresAt", 1))));
        String invite = invite();
        assertFalse(state().getJSONObject("invites").has("old"));
        OtherPhone family = OtherPhone.family(invite);
        JSONObject welcome = family.received("welcome", "name");
        assertEquals("王奶奶", welcome.getString("name"));
        assertEquals("13800000000", welcome.getString("phone"));
        assertTrue(PeerStore.peers(state()).getJSONObject(family.selfId).getBoolean("active"));
        await(() -> status().contains(family.selfId + " RELAY"));

        try {
            // The relay itself refuses a reused invite, with a status that userMessage maps to the
            // used-or-expired text.
            OtherPhone.family(invite);
            fail("the relay took a used invite");
        } catch (PeerRelayApi.Failure e) {
            assertEquals("邀请已经使用或已过期，请在老人手机生成新邀请。", PeerRelayApi.userMessage(e));
        }
        pair();
        // The elder's phone refuses an invite that it has seen used, whatever the relay says.
        String used = invite();
        // The invite is marked consumed only in local state, so this tests the elder's own check.
        // The relay still accepts the invite, but the elder records an error and does not add the
        // peer.
        PeerStore.update(context, it -> it.getJSONObject("invites")
                .getJSONObject(PeerCrypto.decodeInvite(used).getString("inviteId")).put("consumedBy", "other"));
        OtherPhone second = OtherPhone.family(used);
        await(() -> AppState.prefs(context).getString("peer_error", "").contains("此邀请已经使用"));
        assertFalse(PeerStore.peers(state()).has(second.selfId));

        // With no guardian or tracking running, stopping the activity stops the connection, which
        // shows up as the paused route text.
        controller.stop();
        await(() -> "已暂停连接".equals(AppState.prefs(context).getString("peer_route", "")));
    }

    @Test public void aFourthFamilyPhoneIsRefused() throws Exception {
        // Three paired phones reach the limit, so the fourth pairing attempt is refused by the
        // elder phone.
        for (int i = 0; i < 3; i++) pair();
        OtherPhone fourth = OtherPhone.family(invite());
        await(() -> AppState.prefs(context).getString("peer_error", "").contains("最多支持3位家人"));
        assertEquals(3, PeerStore.peers(state()).length());
        assertFalse(PeerStore.peers(state()).has(fourth.selfId));
    }

    @Test public void sosGoesLocalStoredReceivedHandled() throws Exception {
        click(R.id.sos);
        // With no family paired, SOS stays local. After pairing it is delivered and then moves to
        // stored, received and handled as the family sends acks.
        await(() -> "local".equals(state().optString("sosState")));
        OtherPhone family = pair();
        // An unhandled alert from before the phone was taken in reaches it too.
        JSONObject alert = family.received("data", "alert").getJSONObject("alert");
        assertEquals(state().getString("lastSos"), alert.getString("eventId"));
        await(() -> "stored".equals(state().optString("sosState")));
        family.send("ack", new JSONObject().put("eventId", alert.getString("eventId"))
                .put("status", "received"), true);
        await(() -> "received".equals(state().optString("sosState")));
        family.send("ack", new JSONObject().put("eventId", alert.getString("eventId"))
                .put("status", "handled"), true);
        await(() -> status().contains("SOS：handled"));

        // Filling ownAlerts with 32 pending SOS entries makes the next press fail with the
        // full-queue toast.
        PeerStore.update(context, it -> {
            for (int i = 0; i < 32; i++)
                PeerStore.array(it, "ownAlerts").put(new JSONObject().put("type", "sos"));
        });
        click(R.id.sos);
        await(() -> "待确认求助已满，请直接联系家人。".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void profileReachesFamilyAndRevokeStopsIt() throws Exception {
        OtherPhone family = pair();
        type(R.id.name, "李奶奶");
        click(R.id.profile);
        assertEquals("李奶奶", family.received("profile", "name").getString("name"));

        type(R.id.peer, family.selfId);
        click(R.id.revoke);
        // Revocation counts as complete when the family phone reports its binding removed and no
        // revoke is left pending.
        await(() -> family.states.contains("这台手机的家人绑定已被解除。"));
        assertFalse(PeerStore.peers(state()).has(family.selfId));
        assertEquals(0, state().getJSONObject("pendingRevokes").length());
    }

    @Test public void locationKeepsHistoryRaisesAlertsAndReachesFamily() throws Exception {
        OtherPhone family = pair();
        PeerStore.update(context, it -> it.put("zone", new JSONObject().put("lat", 39.9)
                .put("lon", 116.4).put("radius", 500).put("coord_type", "gcj02")));
        PeerController elder = PeerController.get(context);
        // Each row holds latitude, battery and accuracy. The four fixes must give exactly three
        // alerts in the order battery, geofence, battery, leave one history entry, and deliver a
        // first location of 39.9 to the family side.
        double[][] fixes = {{39.9, 15, 30}, {39.95, 18, 1000}, {39.95, 35, 30}, {39.95, 10, 30}};
        for (double[] fix : fixes) elder.sendLocation(new JSONObject().put("lat", fix[0])
                .put("lon", 116.4).put("battery", (int) fix[1]).put("accuracy", fix[2])
                .put("coord_type", "gcj02").put("recorded_at", AppState.now()));
        await(() -> state().getJSONArray("ownAlerts").length() == 3);
        JSONArray alerts = state().getJSONArray("ownAlerts");
        assertEquals("battery", alerts.getJSONObject(0).getString("type"));
        assertEquals("geofence", alerts.getJSONObject(1).getString("type"));
        assertEquals("battery", alerts.getJSONObject(2).getString("type"));
        assertEquals(1, state().getJSONArray("history").length());
        assertEquals(39.9, family.received("data", "location").getJSONObject("location").getDouble("lat"), 0);

        // heartbeat(true) must reach the family as a status packet with tracking set.
        elder.heartbeat(true);
        assertTrue(family.received("status", "tracking").getBoolean("tracking"));
    }

    @Test public void aZoneFromFamilyIsAppliedAndAnswered() throws Exception {
        OtherPhone family = pair();
        JSONObject zone = new JSONObject().put("lat", 39.9).put("lon", 116.4).put("radius", 50)
                .put("coord_type", "gcj02");
        family.send("command", new JSONObject().put("action", "zone").put("zone", zone), true);
        // The zone with radius 50 is only acknowledged and not stored. zone.put changes the same
        // object and returns it, so the second command carries radius 800; that zone is applied
        // and echoed back in a status packet.
        family.received("ack", "packetId");
        assertFalse(state().has("zone"));
        family.send("command", new JSONObject().put("action", "zone").put("zone", zone.put("radius", 800)), true);
        assertEquals(800, family.received("status", "zone").getJSONObject("zone").getInt("radius"));
        assertEquals(800, state().getJSONObject("zone").getInt("radius"));
    }
}
