/*
 * Robolectric tests of PeerStore, the stored pairing state that reads as one JSON object, and of
 * AppState.safeMessage. update takes a function that edits the state, and its changes are kept
 * only when that function returns normally.
 */
package cn.rendato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PeerStoreTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test public void anUpdateThatThrowsLeavesTheStateAsItWas() throws Exception {
        PeerStore.update(context, it -> it.put("name", "王奶奶"));
        Exception refused = assertThrows(Exception.class, () -> PeerStore.update(context, it -> {
            it.put("name", "李奶奶");
            throw new Exception("refused");
        }));
        assertEquals("refused", refused.getMessage());
        // The name set before the throw was not saved; read still returns the earlier value.
        assertEquals("王奶奶", PeerStore.read(context).getString("name"));
    }

    /**
     * ready needs mode, relay, room, selfId and token, with no revoked flag. elder also needs mode
     * elder. revoked turns both false.
     */
    @Test public void readyNeedsAWholePairingThatIsNotRevoked() throws Exception {
        assertFalse(PeerStore.ready(context));
        PeerStore.update(context, it -> it.put("mode", "family").put("relay", "https://relay.example.com")
                .put("room", "room").put("selfId", "self"));
        assertFalse(PeerStore.ready(context));
        PeerStore.update(context, it -> it.put("token", "t"));
        assertTrue(PeerStore.ready(context));
        assertFalse(PeerStore.elder(context));
        PeerStore.update(context, it -> it.put("mode", "elder"));
        assertTrue(PeerStore.elder(context));
        PeerStore.update(context, it -> it.put("revoked", true));
        assertFalse(PeerStore.ready(context));
        assertFalse(PeerStore.elder(context));
        PeerStore.clear(context);
        assertEquals(0, PeerStore.read(context).length());
    }

    @Test public void listsAndSeenPacketsStayBoundedAndLive() throws Exception {
        JSONObject state = new JSONObject();
        // After 600 ids the newest is still seen and the first is not, so the seen list keeps
        // fewer than 600 entries.
        for (int i = 0; i < 600; i++) PeerStore.remember(state, "packet-" + i);
        assertTrue(PeerStore.seen(state, "packet-599"));
        assertFalse(PeerStore.seen(state, "packet-0"));
        // array and peers hand back the live objects inside state, so edits to them show up in
        // state. bound keeps the last n items, so 0 to 4 cut to 3 leaves 2, 3, 4.
        JSONArray alerts = PeerStore.array(state, "alerts");
        for (int i = 0; i < 5; i++) alerts.put(i);
        PeerStore.bound(alerts, 3);
        assertEquals("[2,3,4]", state.getJSONArray("alerts").toString());
        PeerStore.peers(state).put("peer", true);
        assertTrue(state.getJSONObject("peers").getBoolean("peer"));
    }

    @Test public void safeMessageMasksTheBearerAndIsNeverEmpty() throws Exception {
        PeerStore.update(context, it -> it.put("token", "bearer-secret"));
        // The stored token is masked as *** wherever it appears, and a blank message comes back as
        // non-empty text.
        assertEquals("凭证 *** 无效", AppState.safeMessage(context, "凭证 bearer-secret 无效"));
        assertFalse(AppState.safeMessage(context, " ").trim().isEmpty());
    }
}
