/*
 * Runs a foreground service that keeps the shared peer client going on a paired device other than
 * the elder's own phone, while peer privacy is on. onCreate checks those conditions, posts the
 * notification, sets guardian_running and starts PeerController. If any of those steps fails, it
 * records guardian_error, clears guardian_enabled and stops. A "stop" action clears
 * guardian_enabled and stops the service. onDestroy clears guardian_running and stops the peer
 * client only when neither the resident UI nor location tracking still needs it.
 */
package cn.rendato.app;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class GuardianService extends Service {
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private PowerManager.WakeLock wakeLock;
    private volatile boolean closing = false;

    @Override public void onCreate() {
        super.onCreate();
        // Only runs while peer privacy is enabled on a paired device that is not
        // the elder's own phone; otherwise the service stops itself right away.
        if (!AppState.flag(this, "peer_privacy")
                || !PeerStore.ready(this)
                || PeerStore.elder(this)) {
            stopSelf();
            return;
        }
        try {
            Notification n = AppState.notification(this, "guardian",
                    "老人关爱 · 家人提醒已开启",
                    "持续接收加密位置与求助，点击查看或停止。",
                    GuardianService.class);
            // On API 34 and later the foreground call passes an explicit special-use service type;
            // older releases use the two-argument form.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(20, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(20, n);
            }
            AppState.flag(this, "guardian_running", true);
            PeerController.get(this).start();
        } catch (Exception e) {
            AppState.put(this, "guardian_error", "提醒启动失败：" + e.getMessage());
            AppState.flag(this, "guardian_enabled", false);
            stopSelf();
        }
        // Reached on both success and failure, so observers re-read the flags; the early-stop
        // branch above returns before signalling.
        AppState.signal(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through to START_STICKY.
        if (intent != null && "stop".equals(intent.getAction())) {
            AppState.flag(this, "guardian_enabled", false);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Sticky so the system recreates the service after killing it; only the stop path returns
        // START_NOT_STICKY.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        closing = true;
        worker.shutdownNow();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        AppState.flag(this, "guardian_running", false);
        // 常驻 UI 或位置上报仍在使用时保留共享对等客户端。
        if (PeerStore.ready(this)
                && !AppState.flag(this, "peer_ui_active")
                && !AppState.flag(this, "tracking_running")) {
            PeerController.get(this).stop();
        }
        AppState.signal(this);
        // Removes the notification as well as leaving foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
