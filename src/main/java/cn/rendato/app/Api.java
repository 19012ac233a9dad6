/*
 * Talks to the device service. The service origin comes from the cn.rendato.device system
 * property, and the request goes through the relay client with an empty bearer, so no
 * Authorization header is sent.
 */
package cn.rendato.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/** 设备服务的客户端；服务地址取自设置 cn.rendato.device。 */
final class Api {
    /**
     * Keeps the HTTP status of a non-2xx reply. PeerRelayApi.Failure extends this class.
     */
    static class Failure extends Exception {
        public final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static byte[] readBytes(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Loops until read returns -1 at end of stream. The stream is not closed here, so the
        // caller still owns it.
        for (int read; (read = input.read(buffer)) >= 0;) bytes.write(buffer, 0, read);
        return bytes.toByteArray();
    }

    /** 与中转同样的 JSON 请求；2xx 以外的回复抛出 Failure，网络故障原样抛出。 */
    static JSONObject device(Context context, String method, String path, JSONObject body)
            throws Exception {
        return PeerRelayApi.call(System.getProperty("cn.rendato.device", "https://device.example"),
                "", method, path, body);
    }
}
