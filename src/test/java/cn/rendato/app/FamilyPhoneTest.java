/*
 * Drives the family app through its MainActivity screen under Robolectric, while an OtherPhone
 * plays the elder's phone. Both phones talk through a StandInServer relay that each test gets
 * fresh. setUp resets the one-per-process PeerController, creates the elder's room and invite,
 * builds the activity and fills in the name and invite fields. Every test therefore starts
 * unpaired, with a valid invite already typed in. Tests poll PeerStore state, the status text,
 * toasts and the elder's packets with await, which runs the main looper between checks.
 */
package cn.rendato.app;

import static cn.rendato.app.OtherPhone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** A family phone through its screen, with the elder's phone beside it. */
@RunWith(RobolectricTestRunner.class)
public class FamilyPhoneTest {
    /**
     * Closed in tearDown. The URL returned by start becomes the relay written into the elder's
     * room and invite.
     */
    private final StandInServer relay = new StandInServer();
    private MainActivity screen;
    private Application context;
    private OtherPhone elder;

    @Before public void setUp() throws Exception {
        // Must run before the activity is built. The controller is one per process, so without
        // this reset the previous test's controller would carry over.
        OtherPhone.resetController();
        elder = OtherPhone.elder(relay.start(0));
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        context = screen.getApplication();
        type(R.id.name, "女儿");
        type(R.id.code, elder.invite);
    }

    @After public void tearDown() throws Exception { relay.close(); }

    private void type(int field, String text) { ((EditText) screen.findViewById(field)).setText(text); }

    private void click(int button) { screen.findViewById(button).performClick(); }

    private JSONObject state() { return PeerStore.read(context); }

    private String status() { return ((TextView) screen.findViewById(R.id.status)).getText().toString(); }

    /**
     * await needs a non-null result, so the probe returns the text on an exact match with the
     * latest toast and null otherwise.
     */
    private String toast(String text) throws Exception {
        return await(() -> text.equals(ShadowToast.getTextOfLatestToast()) ? text : null);
    }

    /**
     * Only recorded_at varies between calls, so a test can send an older and a newer location and
     * check which one the family phone keeps.
     */
    private static JSONObject update(String recordedAt) throws Exception {
        return new JSONObject().put("name", "王奶奶").put("phone", "13800000000").put("battery", 80)
                .put("sentAt", System.currentTimeMillis())
                .put("location", new JSONObject().put("lat", 39.9).put("recorded_at", recordedAt));
    }

    /**
     * Sending the same eventId twice is how the tests check that duplicate alerts are dropped.
     */
    private static JSONObject alert(String eventId) throws Exception {
        return new JSONObject().put("alert", new JSONObject().put("eventId", eventId)
                .put("type", "sos").put("message", "家人按下 SOS，需要帮助").put("time", AppState.now()));
    }

    /**
     * The click starts the join. The elder's roster handler approves the pending member, which
     * sets elder.other, and the family state switches to family mode. Only after that can the
     * elder seal a welcome update to this phone. The status line showing the name and number
     * proves the update was opened.
     */
    private void join() throws Exception {
        click(R.id.join);
        await(() -> elder.other != null && "family".equals(state().optString("mode")));
        elder.send("welcome", update(AppState.now()), true);
        await(() -> status().contains("王奶奶 13800000000"));
    }

    private int notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().size();
    }

    @Test public void joinChecksTheInviteAndTheElder() throws Exception {
        type(R.id.code, "ELDERCARE1:abc");
        click(R.id.join);
        toast("请粘贴老人手机生成的完整邀请。");
        // The relay takes the forged join before the app refuses it, which spends that invite.
        JSONObject forged = PeerCrypto.decodeInvite(OtherPhone.elder(elder.relay).invite)
                .put("ownerPublicKey", PeerCrypto.identity().getString("publicKey"));
        // The forged invite is a genuine invite from a second elder room, except that its
        // ownerPublicKey is a stranger's. The join is refused for an identity mismatch and no
        // pairing is left ready.
        type(R.id.code, PeerCrypto.encodeInvite(forged));
        click(R.id.join);
        toast("邀请身份不匹配，已停止绑定。");
        assertFalse(PeerStore.ready(context));
        // The real invite still works after both refusals. The elder later finds an ack carrying a
        // packetId for its durable welcome.
        type(R.id.code, elder.invite);
        join();
        assertEquals("女儿", AppState.prefs(context).getString("guardian_name", ""));
        elder.received("ack", "packetId");
    }

    /**
     * After the welcome, only the update dated a minute ahead replaces the stored location, and
     * history holds a single entry.
     */
    @Test public void receivesNewerLocationsAndEachAlertOnce() throws Exception {
        join();
        Instant now = Instant.now();
        elder.send("data", update(now.minusSeconds(60).toString()), false);
        elder.send("data", update(now.plusSeconds(60).toString()), false);
        await(() -> now.plusSeconds(60).toString()
                .equals(state().getJSONObject("elder_location").getString("recorded_at")));
        assertEquals(1, state().getJSONArray("history").length());

        // The guardian flag is set before the alerts arrive. The duplicate sos-1 then gives one
        // stored alert and one notification, and the elder gets an ack whose status is received.
        AppState.flag(context, "guardian_enabled", true);
        elder.send("data", alert("sos-1"), true);
        elder.send("data", alert("sos-1"), true);
        await(() -> status().contains("家人按下 SOS，需要帮助"));
        assertEquals("received", elder.received("ack", "eventId").getString("status"));
        assertEquals(1, state().getJSONArray("alerts").length());
        assertEquals(1, notifications());
    }

    /**
     * The first handle click marks the alert handled and sends a handled status to the elder. A
     * second click finds nothing pending and shows a toast instead.
     */
    @Test public void handleMarksTheNewestAlertHandled() throws Exception {
        join();
        elder.send("data", alert("sos-1"), true);
        await(() -> state().getJSONArray("alerts").length() == 1);
        click(R.id.handle);
        await(() -> status().contains("已处理"));
        await(() -> elder.packets.toString().contains("\"status\":\"handled\""));
        click(R.id.handle);
        toast("没有待处理的提醒。");
    }

    /**
     * A 50 m radius is outside the 100–10000 m range and gets the warning toast. An 800 m radius
     * goes out as a zone command tagged gcj02.
     */
    @Test public void setZoneSendsOnlyAValidZone() throws Exception {
        join();
        type(R.id.lat, "39.9");
        type(R.id.lon, "116.4");
        type(R.id.radius, "50");
        click(R.id.zone);
        toast("安全范围需100–10000米，并使用当前高德坐标。");
        type(R.id.radius, "800");
        click(R.id.zone);
        JSONObject zone = elder.received("command", "zone").getJSONObject("zone");
        assertEquals(800, zone.getInt("radius"));
        assertEquals("gcj02", zone.getString("coord_type"));
    }

    /**
     * Backdating lastReceived by four minutes makes the elder look silent. After staleAlerted is
     * set, the extra half second gives time for a repeat notification, and a count of one shows
     * there is none.
     */
    @Test public void aSilentElderGivesOneStaleNotification() throws Exception {
        join();
        AppState.flag(context, "guardian_enabled", true);
        PeerStore.update(context, it -> it.put("lastReceived", System.currentTimeMillis() - 4 * 60000L));
        await(() -> state().optBoolean("staleAlerted"));
        Thread.sleep(500);
        assertEquals(1, notifications());
    }

    /**
     * The elder deletes this member through the relay with its own owner token. The family side
     * must mark itself revoked, turn the guardian flag off and say why on screen.
     */
    @Test public void revokedByTheElderStopsAndShowsWhy() throws Exception {
        join();
        AppState.flag(context, "guardian_enabled", true);
        PeerRelayApi.call(elder.relay, elder.token, "DELETE",
                "/v1/rooms/" + elder.room + "/members/" + elder.other, null);
        await(() -> state().optBoolean("revoked") && !AppState.flag(context, "guardian_enabled"));
        Thread.sleep(500);
        await(() -> status().contains("老人手机已撤销这台家人的绑定。"));
        assertFalse(PeerStore.ready(context));
    }

    /**
     * A queued outbox record is added first, so the test can see that clear empties the outbox
     * along with the peer state, role and guardian name.
     */
    @Test public void clearUnpairs() throws Exception {
        join();
        Outbox.enqueue(context, "/devices/location", new JSONObject());
        click(R.id.clear);
        await(() -> state().length() == 0 && !AppState.prefs(context).contains("role"));
        assertFalse(AppState.prefs(context).contains("guardian_name"));
        assertEquals(0, Outbox.count(context));
    }

    /**
     * Runs unpaired. The first click sets both the privacy and guardian flags and starts
     * GuardianService. The second click sends the service its stop action.
     */
    @Test public void guardianSwitchStartsAndStopsTheService() throws Exception {
        click(R.id.guardian);
        assertTrue(AppState.flag(context, "peer_privacy") && AppState.flag(context, "guardian_enabled"));
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(GuardianService.class.getName(), started.getComponent().getClassName());
        click(R.id.guardian);
        assertEquals("stop", shadowOf(context).getNextStartedService().getAction());
    }
}
