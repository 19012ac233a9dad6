/*
 * Small helpers shared by the screen and the services. Every setting and status string lives in
 * one private SharedPreferences file and is written with apply, so writes finish asynchronously.
 * signal tells MainActivity to redraw. The class also reads the battery level, builds error text
 * that hides the relay token kept by PeerStore, and builds notifications for the alert and
 * reminder channels.
 */
package cn.rendato.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import java.time.Instant;

/** 应用的设置与状态提示，保存在同一个 SharedPreferences 文件中。 */
final class AppState {
    /** 状态变化的广播，界面收到后重新显示。 */
    static final String SIGNAL = "cn.rendato.app.SIGNAL";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_state", Context.MODE_PRIVATE);
    }

    static boolean flag(Context context, String key) { return prefs(context).getBoolean(key, false); }

    static void flag(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    static void signal(Context context) {
        // setPackage keeps the broadcast inside this app, which matches the non-exported receiver
        // registered in MainActivity.onStart.
        context.sendBroadcast(new Intent(SIGNAL).setPackage(context.getPackageName()));
    }

    static String now() { return Instant.now().toString(); }

    /** 电量百分比，未知时为 -1。 */
    static int battery(Context context) {
        BatteryManager manager = context.getSystemService(BatteryManager.class);
        int level = manager == null ? -1
                : manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // Any value outside 0..100, such as an error value from the property, becomes -1.
        return level >= 0 && level <= 100 ? level : -1;
    }

    /** 可显示的错误文字：不为空，并遮住中转凭证。 */
    static String safeMessage(Context context, String text) {
        String message = text == null || text.trim().isEmpty() ? "发生未知错误，请稍后重试。" : text;
        String token = PeerStore.read(context).optString("token");
        // Every occurrence of the stored relay token is replaced, so a message that echoes a
        // request never shows it. When no pairing is stored, the message comes back unchanged.
        return token.isEmpty() ? message : message.replace(token, "***");
    }

    /** 点击打开主界面；target 为服务时另带一个向它发送 "stop" 的操作。 */
    static Notification notification(Context context, String channel, String title, String text,
            Class<?> target) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        boolean alerts = channel.equals("alerts");
        // The platform allows an existing channel id to be registered again, so this runs on every
        // call. Only the id "alerts" gets high importance; any other id gets low.
        manager.createNotificationChannel(new NotificationChannel(channel,
                alerts ? "紧急提醒" : "家人提醒",
                alerts ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW));
        Notification.Builder builder = new Notification.Builder(context, channel)
                .setSmallIcon(alerts ? android.R.drawable.stat_sys_warning
                        : android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text).setOngoing(target != null)
                .setContentIntent(PendingIntent.getActivity(context, 0,
                        new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        // Only notifications tied to a service are ongoing and get a Stop action. Request code 1
        // keeps its PendingIntent apart from the content intent, which uses 0.
        if (target != null) {
            builder.addAction(new Notification.Action.Builder(null, "停止",
                    PendingIntent.getService(context, 1, new Intent(context, target)
                            .setAction("stop"), PendingIntent.FLAG_IMMUTABLE)).build());
        }
        return builder.build();
    }
}
