/*
 * Checks PeerRelayApi against a StandInServer on loopback. A call the server refuses throws
 * PeerRelayApi.Failure carrying the HTTP status. A call to a closed server throws IOException, and
 * userMessage turns each into a message for the user. origin trims and checks a relay URL, and the
 * cn.rendato.relay system property takes precedence over the URL it is given.
 */
package cn.rendato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RelayApiTest {
    @Test public void aRefusedCallBecomesAFailureWithItsStatus() throws Exception {
        StandInServer relay = new StandInServer();
        // Port 0 lets the system pick a free port, and the returned URL carries it.
        String url = relay.start(0);
        String room = PeerRelayApi.call(url, "", "POST", "/v1/rooms", new JSONObject()
                .put("ownerId", PeerCrypto.id()).put("ownerPublicKey", "key").put("name", "奶奶")).getString("room");
        PeerRelayApi.Failure owner = assertThrows(PeerRelayApi.Failure.class, () -> PeerRelayApi.call(
                url, "wrong", "POST", "/v1/rooms/" + room + "/invites", new JSONObject()));
        assertEquals(403, owner.status);
        assertEquals("中转拒绝了这台手机的凭证，请重新绑定。", PeerRelayApi.userMessage(owner));
        PeerRelayApi.Failure missing = assertThrows(PeerRelayApi.Failure.class, () -> PeerRelayApi.call(
                url, "", "DELETE", "/v1/rooms/none/members/x", null));
        assertEquals(404, missing.status);
        relay.close();
        // After close nothing listens on the port, so the failure is an IOException rather than a
        // Failure with a status.
        IOException offline = assertThrows(IOException.class,
                () -> PeerRelayApi.call(url, "", "POST", "/v1/rooms", new JSONObject()));
        assertEquals("无法连接关爱中转，请检查网络后重试。", PeerRelayApi.userMessage(offline));
    }

    @Test public void originRefusesPlainHttpToAPublicHostAPathAndCredentials() {
        // The trailing slash is dropped, and plain http is accepted for the loopback address.
        assertEquals("http://127.0.0.1:8080", PeerRelayApi.origin("http://127.0.0.1:8080/"));
        assertEquals("https://relay.example.com", PeerRelayApi.origin(" https://relay.example.com "));
        assertThrows(IllegalArgumentException.class, () -> PeerRelayApi.origin("http://relay.example.com"));
        assertThrows(IllegalArgumentException.class, () -> PeerRelayApi.origin("https://relay.example.com/v1"));
        assertThrows(IllegalArgumentException.class, () -> PeerRelayApi.origin("https://a:b@relay.example.com"));
    }

    @Test public void canonicalFollowsTheSetting() {
        // While this setting is present, origin returns it without its slash and ignores its
        // argument, but canonical still returns an unrelated host unchanged.
        System.setProperty("cn.rendato.relay", "http://127.0.0.1:9/");
        assertEquals("http://127.0.0.1:9", PeerRelayApi.origin("https://peer-relay.example"));
        assertEquals("https://other.example", PeerRelayEndpoints.canonical("https://other.example"));
        // The property is JVM-wide, so it is cleared before other tests run.
        System.clearProperty("cn.rendato.relay");
        assertEquals("https://peer-relay.example", PeerRelayEndpoints.canonical("https://peer-relay.example"));
    }
}
