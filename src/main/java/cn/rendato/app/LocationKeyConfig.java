/*
 * Chooses between a runtime map key and the key built into the package, using the generation
 * digest as a check that the runtime key belongs with the packaged one.
 */
package cn.rendato.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** 仅当包内 Key 的 SHA-256 摘要与给定摘要一致时才采用运行时 Key，否则使用包内 Key。 */
final class LocationKeyConfig {
    static String resolve(String key, String packageKey, String generation) {
        // Null becomes empty and whitespace is trimmed before any test.
        String runtime = key == null ? "" : key.trim();
        String packaged = packageKey == null ? "" : packageKey.trim();
        if (packaged.isEmpty()) return runtime;        // 未打包 Key 时直接使用运行时 Key。
        // A missing runtime key, or a generation not exactly 64 characters long (the length of a
        // SHA-256 hex digest), keeps the packaged key without hashing.
        if (runtime.isEmpty() || generation == null || generation.length() != 64) return packaged;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(packaged.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(64);
            for (byte value : digest) {
                // Two lowercase hex digits per byte, high nibble first; masking with 0xff stops
                // sign extension, so byte -93 (0xA3) gives "a3".
                hex.append(Character.forDigit((value & 0xff) >>> 4, 16))
                        .append(Character.forDigit(value & 0x0f, 16));
            }
            // Case is ignored, so an uppercase generation string also matches.
            return hex.toString().equalsIgnoreCase(generation) ? runtime : packaged;
        } catch (Exception ignored) {
            // 摘要计算失败时落回包内 Key。
            return packaged;
        }
    }
}
