/*
 * Replaces the built-in relay address with the cn.rendato.relay property when that property is
 * set, removing any trailing slashes.
 */
package cn.rendato.app;

/** 中转地址：内置地址可由设置 cn.rendato.relay 换成另一台中转，其他地址原样使用。 */
final class PeerRelayEndpoints {
    static String canonical(String url) {
        String relay = System.getProperty("cn.rendato.relay", "").trim();
        return "https://peer-relay.example".equals(url) && !relay.isEmpty()
                ? relay.replaceAll("/+$", "") : url;
    }
}
