/*
 * HTTP client for the care relay. origin checks and normalises a base address. call sends one JSON
 * request and turns a non-2xx reply into a Failure that carries the status. userMessage turns
 * failures into text for the screen. All requests share one OkHttp client with bounded DNS,
 * connect and read times, and no redirects.
 */
package cn.rendato.app;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** 关爱中转的 REST 客户端：每次一个 JSON 请求。 */
final class PeerRelayApi {
    /**
     * userMessage maps statuses only for this subclass.
     */
    static final class Failure extends Api.Failure {
        Failure(int status, String message) { super(status, message); }
    }

    /** 系统解析器没有时限，这里最多等 5 秒。 */
    static final Dns TIMED_DNS = host -> {
        FutureTask<List<InetAddress>> lookup = new FutureTask<>(() -> Dns.SYSTEM.lookup(host));
        // The lookup runs on a daemon thread, so a stuck resolver cannot keep the process alive.
        // After a timeout the thread keeps running and its result is dropped.
        Thread thread = new Thread(lookup, "care-dns");
        thread.setDaemon(true);
        thread.start();
        try {
            return lookup.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            UnknownHostException failure = new UnknownHostException(host);
            failure.initCause(e);
            throw failure;
        }
    };

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().dns(TIMED_DNS)
            .connectTimeout(8, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false).build();

    /** "scheme://host[:port]"；与 PeerTransport 一样拒绝凭证、查询、片段、路径和公网明文 HTTP。 */
    static String origin(String url) {
        HttpUrl base = HttpUrl.parse(PeerRelayEndpoints.canonical(url == null ? "" : url.trim()));
        if (base == null || !base.username().isEmpty() || !base.password().isEmpty()
                || base.query() != null || base.fragment() != null
                || !base.encodedPath().equals("/"))
            throw new IllegalArgumentException("关爱中转地址无效。");
        // Plain HTTP is accepted only for loopback, the emulator host and private IPv4 ranges. A
        // 192.168 address passes, while a public host name is refused.
        if (!base.isHttps() && !base.host().matches("localhost|127\\.0\\.0\\.1|10\\.0\\.2\\.2"
                + "|10(\\.\\d{1,3}){3}|192\\.168(\\.\\d{1,3}){2}|172\\.(1[6-9]|2[0-9]|3[01])(\\.\\d{1,3}){2}"))
            throw new IllegalArgumentException("公网关爱中转必须使用 HTTPS。");
        return base.toString().replaceAll("/$", "");
    }

    static JSONObject call(String origin, String bearer, String method, String path,
            JSONObject body) throws Exception {
        Request.Builder request = new Request.Builder().url(origin + path)
                .method(method, body == null ? null : RequestBody.create(body.toString(), JSON));
        if (!bearer.isEmpty()) request.header("Authorization", "Bearer " + bearer);
        try (Response response = HTTP.newCall(request.build()).execute()) {
            String text = response.body().string();
            if (!response.isSuccessful()) {
                // A JSON error body supplies its "error" field. Otherwise the raw text becomes the
                // message, or "HTTP <code>" when the body is empty.
                JSONObject error = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
                throw new Failure(response.code(), error.optString("error",
                        text.isEmpty() ? "HTTP " + response.code() : text));
            }
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        }
    }

    static String userMessage(Exception e) {
        if (e instanceof Failure) {
            int status = ((Failure) e).status;
            if (status == 401 || status == 403) return "中转拒绝了这台手机的凭证，请重新绑定。";
            if (status == 404) return "中转找不到这个关爱房间或家人。";
            if (status == 409 || status == 410) return "邀请已经使用或已过期，请在老人手机生成新邀请。";
            if (status >= 500) return "关爱中转暂时故障，请稍后重试。";
            return "关爱中转拒绝了请求：" + e.getMessage();
        }
        // Any other IOException, including the DNS timeout, counts as no connection. Every other
        // exception keeps its own message.
        if (e instanceof IOException) return "无法连接关爱中转，请检查网络后重试。";
        return e.getMessage();
    }
}
