/*
 * Cryptography for pairing two phones through the relay. identity creates a P-256 key pair as
 * URL-safe Base64 DER. sharedKey turns the ECDH output into a packet key bound to the invite
 * secret, the room and both ids. proof and verifyProof let a joining phone show that it holds the
 * invite secret. seal and open wrap JSON payloads in AES-GCM envelopes whose header fields are
 * authenticated as associated data.
 */
package cn.rendato.app;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** 配对与数据包加密：P-256 密钥协商，HMAC-SHA256 派生与证明，AES-GCM 封装。 */
final class PeerCrypto {
    private static final String INVITE_PREFIX = "ELDERCARE2:";
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Uses the URL-safe alphabet without padding, so ids, keys and invites fit in JSON unchanged.
     * The matching URL decoder also accepts input without padding.
     */
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] utf8(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    private static byte[] decode(String text) { return Base64.getUrlDecoder().decode(text); }

    /**
     * The parts are packed into a JSON array before the MAC is computed, so field boundaries
     * cannot be confused: ("ab","c") and ("a","bc") give different MACs. The leading label keeps
     * key derivation apart from proofs.
     */
    private static byte[] hmac(byte[] key, String... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        JSONArray fields = new JSONArray();
        for (String part : parts) fields.put(part);
        return mac.doFinal(utf8(fields.toString()));
    }

    /** 24 个随机字节的 URL 安全文本，共 32 个字符。 */
    static String id() { return ENCODER.encodeToString(random(24)); }

    /**
     * 32 random bytes encode to 43 characters.
     */
    static String randomSecret() { return ENCODER.encodeToString(random(32)); }

    static String hash(String text) throws Exception {
        return ENCODER.encodeToString(MessageDigest.getInstance("SHA-256").digest(utf8(text)));
    }

    static JSONObject identity() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        return new JSONObject()
                .put("publicKey", ENCODER.encodeToString(pair.getPublic().getEncoded()))
                .put("privateKey", ENCODER.encodeToString(pair.getPrivate().getEncoded()));
    }

    /** 双方以各自私钥与对方公钥协商，再与邀请密钥、房间和双方编号绑定，得到同一把数据包密钥。 */
    static String sharedKey(String ownPrivate, String otherPublic, String secret, String room,
            String ownerId, String familyId) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("EC");
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        // Private keys are read as PKCS#8 and public keys as X.509, the encodings that identity
        // produces.
        agreement.init(factory.generatePrivate(new PKCS8EncodedKeySpec(decode(ownPrivate))));
        agreement.doPhase(factory.generatePublic(new X509EncodedKeySpec(decode(otherPublic))), true);
        // The raw ECDH secret is not used directly. Its HMAC under the invite secret gives 32
        // bytes, which serve as the AES-256 key for seal and open. Both phones must pass ownerId
        // and familyId in this fixed order, not their own id first.
        return ENCODER.encodeToString(hmac(utf8(secret), "key",
                ENCODER.encodeToString(agreement.generateSecret()), room, ownerId, familyId));
    }

    static String proof(String secret, String room, String inviteId, String peerId,
            String publicKey) throws Exception {
        return ENCODER.encodeToString(hmac(utf8(secret), "proof", room, inviteId, peerId, publicKey));
    }

    static boolean verifyProof(String secret, String room, String inviteId, String peerId,
            String publicKey, String proof) throws Exception {
        // Compares the UTF-8 bytes of both encodings in constant time. A null proof returns false
        // instead of throwing.
        return proof != null && MessageDigest.isEqual(
                utf8(proof(secret, room, inviteId, peerId, publicKey)), utf8(proof));
    }

    static String encodeInvite(JSONObject invite) {
        return INVITE_PREFIX + ENCODER.encodeToString(utf8(invite.toString()));
    }

    static JSONObject decodeInvite(String text) throws Exception {
        if (text == null || !text.startsWith(INVITE_PREFIX)) throw new Exception("邀请格式无效。");
        // Also throws on malformed Base64 or JSON, not only on a missing prefix.
        return new JSONObject(new String(decode(text.substring(INVITE_PREFIX.length())),
                StandardCharsets.UTF_8));
    }

    private static Cipher cipher(int mode, String key, byte[] iv, JSONObject envelope)
            throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(decode(key), "AES"), new GCMParameterSpec(128, iv));
        // Version, room, from, to, kind and id are bound as associated data. Changing any of these
        // header fields makes decryption fail, even though they travel in clear.
        cipher.updateAAD(utf8(new JSONArray().put(envelope.getInt("v"))
                .put(envelope.getString("room")).put(envelope.getString("from"))
                .put(envelope.getString("to")).put(envelope.getString("kind"))
                .put(envelope.getString("id")).toString()));
        return cipher;
    }

    static JSONObject seal(String key, String room, String from, String to, String kind,
            JSONObject payload) throws Exception {
        // Every packet gets a fresh 12-byte IV; GCM loses its guarantees if an IV repeats under
        // the same key.
        byte[] iv = random(12);
        JSONObject envelope = new JSONObject().put("v", 2).put("room", room).put("from", from)
                .put("to", to).put("kind", kind).put("id", id())
                .put("iv", ENCODER.encodeToString(iv));
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv, envelope)
                .doFinal(utf8(payload.toString()));
        return envelope.put("cipher", ENCODER.encodeToString(sealed));
    }

    /** 房间、发送方或接收方不符，或任何字段与密文被改动时抛出异常。 */
    static JSONObject open(String key, JSONObject envelope, String room, String from, String to)
            throws Exception {
        if (envelope.optInt("v") != 2 || !room.equals(envelope.optString("room"))
                || !from.equals(envelope.optString("from")) || !to.equals(envelope.optString("to")))
            throw new Exception("数据包不属于这对手机。");
        // doFinal checks the 128-bit tag and throws if the ciphertext, IV, key or any bound field
        // differs.
        byte[] plain = cipher(Cipher.DECRYPT_MODE, key, decode(envelope.getString("iv")), envelope)
                .doFinal(decode(envelope.getString("cipher")));
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }
}
