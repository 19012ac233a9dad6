/*
 * Plain JUnit tests for two pure helpers. LocationKeyConfig chooses between a runtime and a
 * packaged location key, and LocationStatus classifies location errors and builds the status
 * title.
 */
package cn.rendato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

/** LocationKeyConfig and LocationStatus. */
public class LocationTest {
    /**
     * The runtime key wins only when the packaged key's SHA-256 matches the given digest, compared
     * without regard to case. The runtime key is trimmed, and an empty one falls back to the
     * packaged key. A different or one-digit-short digest also keeps the packaged key. With no
     * packaged key and no digest, the runtime key is used.
     */
    @Test public void theRuntimeKeyOnlyWhenThePackagedKeyDigestMatches() throws Exception {
        // %064x writes the unsigned BigInteger as 64 hex digits, so a digest that starts with zero
        // bytes keeps its full length.
        String digest = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
                .digest("packaged".getBytes(StandardCharsets.UTF_8))));
        assertEquals("runtime", LocationKeyConfig.resolve(" runtime ", "packaged", digest));
        assertEquals("runtime", LocationKeyConfig.resolve("runtime", "packaged", digest.toUpperCase()));
        assertEquals("packaged", LocationKeyConfig.resolve("runtime", "packaged", "0".repeat(64)));
        assertEquals("packaged", LocationKeyConfig.resolve("runtime", "packaged", digest.substring(1)));
        assertEquals("packaged", LocationKeyConfig.resolve("", "packaged", digest));
        assertEquals("runtime", LocationKeyConfig.resolve("runtime", null, null));
    }

    /**
     * Code 7 counts as an authorization failure on its own, and code 10 counts with an auth
     * message, while code 4 with a network message does not. error picks its text from the detail
     * strings before the code, and an unknown code is shown with its number.
     */
    @Test public void authorizationFailuresAreToldApartFromPassingFaults() {
        assertTrue(LocationStatus.authorizationFailure(7, null, null));
        assertTrue(LocationStatus.authorizationFailure(10, "auth fail", null));
        assertFalse(LocationStatus.authorizationFailure(4, "network", null));
        assertTrue(LocationStatus.error(10, null, "userkey_plat_nomatch").contains("平台类型不匹配"));
        assertTrue(LocationStatus.error(10, "INVALID_USER_SCODE", null).contains("签名不匹配"));
        assertTrue(LocationStatus.error(12, "INVALID_USER_KEY", null).startsWith("高德定位授权未通过"));
        assertTrue(LocationStatus.error(12, null, null).startsWith("手机未允许定位"));
        assertTrue(LocationStatus.error(4, null, null).startsWith("暂时无法连接高德定位服务"));
        assertTrue(LocationStatus.error(14, null, null).startsWith("暂未收到有效定位信号"));
        assertTrue(LocationStatus.error(99, null, null).contains("错误 99"));
    }

    /**
     * A false first flag always gives the paused title. Otherwise a false second flag gives the
     * waiting title, a non-empty error gives the not-updated title, and an empty error gives the
     * guarding title.
     */
    @Test public void theTitleShowsTheCurrentState() {
        assertEquals("○ 定位已暂停", LocationStatus.title(false, true, null));
        assertEquals("○ 定位暂未更新", LocationStatus.title(true, true, "错误"));
        assertEquals("● 定位守护中", LocationStatus.title(true, true, ""));
        assertEquals("○ 正在获取位置", LocationStatus.title(true, false, null));
    }
}
