/*
 * Plain JUnit tests of PeerCrypto: key agreement, sealed packets, invite proofs and invite text.
 * The room and peer ids come from PeerCrypto.id, so every test instance gets fresh ones.
 */
package cn.rendato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class PeerCryptoTest {
    private final String room = PeerCrypto.id(), owner = PeerCrypto.id(), family = PeerCrypto.id();

    /**
     * Either side's private key combined with the other side's public key gives the same key. A
     * stranger's private key gives a different key.
     */
    @Test public void aSealedPacketOpensForItsOwnPairAndKeyOnly() throws Exception {
        JSONObject elder = PeerCrypto.identity(), phone = PeerCrypto.identity();
        String secret = PeerCrypto.randomSecret();
        String key = PeerCrypto.sharedKey(elder.getString("privateKey"), phone.getString("publicKey"),
                secret, room, owner, family);
        assertEquals(key, PeerCrypto.sharedKey(phone.getString("privateKey"), elder.getString("publicKey"),
                secret, room, owner, family));
        String other = PeerCrypto.sharedKey(PeerCrypto.identity().getString("privateKey"),
                elder.getString("publicKey"), secret, room, owner, family);
        assertNotEquals(key, other);

        // The envelope must open only with the same key, the same sender and recipient order, an
        // unchanged kind and unchanged cipher text. Swapping the ids, relabelling the kind or
        // changing the cipher text must each throw.
        JSONObject envelope = PeerCrypto.seal(key, room, owner, family, "data", new JSONObject().put("battery", 80));
        assertEquals(80, PeerCrypto.open(key, envelope, room, owner, family).getInt("battery"));
        assertThrows(Exception.class, () -> PeerCrypto.open(other, envelope, room, owner, family));
        assertThrows(Exception.class, () -> PeerCrypto.open(key, envelope, room, family, owner));
        JSONObject kind = new JSONObject(envelope.toString()).put("kind", "command");
        assertThrows(Exception.class, () -> PeerCrypto.open(key, kind, room, owner, family));
        String cipher = envelope.getString("cipher");
        // Switching the first character between A and B always changes it, whatever it was.
        JSONObject changed = new JSONObject(envelope.toString()).put("cipher",
                (cipher.charAt(0) == 'A' ? "B" : "A") + cipher.substring(1));
        assertThrows(Exception.class, () -> PeerCrypto.open(key, changed, room, owner, family));
    }

    /**
     * The proof must fail for a different secret, a different member id, a different public key,
     * or an empty proof.
     */
    @Test public void aProofVerifiesForItsOwnInputsOnly() throws Exception {
        String secret = PeerCrypto.randomSecret(), invite = PeerCrypto.id();
        String proof = PeerCrypto.proof(secret, room, invite, family, "key");
        assertTrue(PeerCrypto.verifyProof(secret, room, invite, family, "key", proof));
        assertFalse(PeerCrypto.verifyProof(PeerCrypto.randomSecret(), room, invite, family, "key", proof));
        assertFalse(PeerCrypto.verifyProof(secret, room, invite, owner, "key", proof));
        assertFalse(PeerCrypto.verifyProof(secret, room, invite, family, "other", proof));
        assertFalse(PeerCrypto.verifyProof(secret, room, invite, family, "key", ""));
    }

    /**
     * Ids are 16 to 80 letters, digits, underscores or dashes. The invite survives a round trip
     * through ELDERCARE2 text with its non-ASCII value intact. The same body under the ELDERCARE1
     * prefix is refused, as is a malformed body.
     */
    @Test public void anInviteGoesThroughWholeAndAForeignTextIsRefused() throws Exception {
        assertTrue(room.matches("[a-zA-Z0-9_-]{16,80}"));
        JSONObject invite = new JSONObject().put("v", 2).put("room", room).put("secret", "秘密");
        String text = PeerCrypto.encodeInvite(invite);
        assertTrue(text.startsWith("ELDERCARE2:"));
        assertEquals(invite.toString(), PeerCrypto.decodeInvite(text).toString());
        // substring(11) drops the 11-character ELDERCARE2: prefix and keeps the body.
        assertThrows(Exception.class, () -> PeerCrypto.decodeInvite("ELDERCARE1:" + text.substring(11)));
        assertThrows(Exception.class, () -> PeerCrypto.decodeInvite("ELDERCARE2:!!"));
    }
}
