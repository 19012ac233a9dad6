/*
 * Tests PeerTransport's checks on its relay and STUN settings, and how it reacts to a relay that
 * refuses it compared with one that cannot be reached. OtherPhone serves as the listener that
 * collects the state messages.
 */
package cn.rendato.app;

import static cn.rendato.app.OtherPhone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PeerTransportTest {
    private static final String ROOM = "room-0123456789abcdef", SELF = "self-0123456789abcdef";
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * A public relay over plain HTTP is refused at construction, while a private-network address
     * over HTTP is accepted. setStunUrls takes stun and stuns entries but refuses a turn entry and
     * a list of nine.
     */
    @Test public void refusesAPublicPlainHttpRelayAndABadStunList() throws Exception {
        OtherPhone phone = new OtherPhone();
        IllegalArgumentException plain = assertThrows(IllegalArgumentException.class,
                () -> new PeerTransport(context, "http://relay.example.com", ROOM, SELF, "t", phone));
        assertEquals("公网关爱中转必须使用 HTTPS。", plain.getMessage());
        PeerTransport transport = new PeerTransport(context, "http://10.0.0.8:8080", ROOM, SELF, "t", phone);
        transport.setStunUrls(List.of("stun:stun.example.com:3478", "stuns:stun.example.com"));
        assertThrows(IllegalArgumentException.class, () -> transport.setStunUrls(List.of("turn:relay.example.com")));
        assertThrows(IllegalArgumentException.class,
                () -> transport.setStunUrls(Collections.nCopies(9, "stun:stun.example.com")));
        transport.close();
    }

    /**
     * One transport uses a wrong token on a real room and must give up once the relay refuses it.
     * The other points where no relay answers and must keep retrying. Two connecting messages show
     * a retry happened, and after 1.5 s more the refused transport still has only one.
     */
    @Test public void stopsForGoodOnlyWhenTheRelayRefusesItsCredentials() throws Exception {
        StandInServer relay = new StandInServer();
        String url = relay.start(0);
        // A real room is created so that the refused transport fails only on its token.
        String room = PeerRelayApi.call(url, "", "POST", "/v1/rooms", new JSONObject()
                .put("ownerId", SELF).put("ownerPublicKey", "key").put("name", "奶奶")).getString("room");
        OtherPhone refused = new OtherPhone(), unreachable = new OtherPhone();
        new PeerTransport(context, url, room, SELF, "wrong", refused).start();
        new PeerTransport(context, "http://127.0.0.1:9", ROOM, SELF, "t", unreachable).start();
        await(() -> refused.states.contains("绑定凭证已失效，请重新连接家人。"));
        await(() -> Collections.frequency(unreachable.states, "正在连接加密中转…") >= 2);
        Thread.sleep(1500);
        assertEquals(1, Collections.frequency(refused.states, "正在连接加密中转…"));
        relay.close();
    }
}
