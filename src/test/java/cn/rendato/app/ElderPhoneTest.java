package cn.rendato.app;

import static cn.rendato.app.OtherPhone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The elder's phone through its screen, with a family phone beside it. */
@RunWith(RobolectricTestRunner.class)
public class ElderPhoneTest {
    private final StandInServer relay = new StandInServer();
    private MainActivity screen;
    private Context context;

    @Before public void setUp() throws Exception {
        OtherPhone.resetController();
        System.setProperty("cn.rendato.relay", relay.start(0));
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        context = screen.getApplicationContext();
    }

    @After public void tearDown() throws Exception { relay.close(); }

    private void type(int field, String text) { ((EditText) screen.findViewById(field)).setText(text); }

    private void click(int button) { screen.findViewById(button).performClick(); }

    /** Creates the room and pairs one family phone through an invite. */
    private OtherPhone paired() throws Exception {
        type(R.id.name, "王奶奶");
        type(R.id.phone, "13800000000");
        click(R.id.create);
        await(() -> "online".equals(AppState.prefs(context).getString("peer_relay", "")));
        click(R.id.invite);
        String invite = await(() -> {
            String text = ((EditText) screen.findViewById(R.id.code)).getText().toString();
            return text.startsWith("ELDERCARE2:") ? text : null;
        });
        OtherPhone family = OtherPhone.family(invite);
        family.received("welcome", "name");
        return family;
    }

    @Test public void createInviteAndTakeInAFamilyPhone() throws Exception {
        OtherPhone family = paired();
        JSONObject welcome = family.received("welcome", "name");
        assertEquals("王奶奶", welcome.getString("name"));
        assertEquals("13800000000", welcome.getString("phone"));
        JSONObject peer = PeerStore.peers(PeerStore.read(context)).getJSONObject(family.selfId);
        assertTrue(peer.getBoolean("active"));
        await(() -> ((TextView) screen.findViewById(R.id.status)).getText().toString().contains(family.selfId));
    }
}
