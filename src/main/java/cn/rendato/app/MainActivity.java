/*
 * The single screen that drives pairing and care actions. Each button runs its PeerController call
 * on one background thread, shows any failure as a toast with the token masked, and then redraws.
 * The status text is rebuilt from AppState preferences and the PeerStore JSON whenever an
 * AppState.SIGNAL broadcast arrives, the screen starts, or an action finishes. Starting the screen
 * marks the UI active and starts the peer connection.
 */
package cn.rendato.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 主界面：创建、邀请、加入、求助与撤销，以及家人提醒的开关和当前状态。 */
public final class MainActivity extends Activity {
    /**
     * Works like Runnable but may throw, so button can turn any failure into a toast.
     */
    interface Action { void run() throws Exception; }

    /**
     * With one thread, taps run in order and never overlap; a second tap waits until the first
     * finishes.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { show(); }
    };
    private EditText name, phone, code, peer, lat, lon, radius;
    private Switch guardian;
    private TextView status;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_main);
        name = findViewById(R.id.name);
        phone = findViewById(R.id.phone);
        code = findViewById(R.id.code);
        peer = findViewById(R.id.peer);
        lat = findViewById(R.id.lat);
        lon = findViewById(R.id.lon);
        radius = findViewById(R.id.radius);
        guardian = findViewById(R.id.guardian);
        status = findViewById(R.id.status);
        PeerController peers = PeerController.get(this);
        button(R.id.create, () -> peers.create(text(name), text(phone)));
        button(R.id.invite, () -> {
            String invite = peers.invite();
            // The invite is produced on the worker thread, so the field has to be written on the
            // UI thread.
            runOnUiThread(() -> code.setText(invite));
        });
        button(R.id.join, () -> peers.join(text(code), text(name)));
        button(R.id.profile, () -> peers.profile(text(name), text(phone)));
        button(R.id.sos, peers::sos);
        button(R.id.handle, () -> peers.handle(newestUnhandled()));
        button(R.id.zone, () -> peers.setZone(number(lat), number(lon), number(radius)));
        button(R.id.revoke, () -> peers.revoke(text(peer)));
        // Clear does not go through the worker. It takes show as a callback instead.
        findViewById(R.id.clear).setOnClickListener(view -> peers.clear(this::show));
        guardian.setOnClickListener(view -> {
            Intent service = new Intent(this, GuardianService.class);
            // Turning the switch on sets the privacy and enabled flags before the foreground
            // service starts. Turning it off sends a stop action to the same service rather than
            // stopping the service directly.
            if (guardian.isChecked()) {
                AppState.flag(this, "peer_privacy", true);
                AppState.flag(this, "guardian_enabled", true);
                startForegroundService(service);
            } else {
                startService(service.setAction("stop"));
            }
        });
        // Notification permission is asked for at runtime only on API 33 and later.
        if (Build.VERSION.SDK_INT >= 33)
            requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 1);
    }

    @Override protected void onStart() {
        super.onStart();
        registerReceiver(receiver, new IntentFilter(AppState.SIGNAL), Context.RECEIVER_NOT_EXPORTED);
        AppState.flag(this, "peer_ui_active", true);
        PeerController.get(this).start();
        show();
    }

    @Override protected void onStop() {
        // The receiver is unregistered first, so a late signal cannot redraw a stopped screen.
        unregisterReceiver(receiver);
        AppState.flag(this, "peer_ui_active", false);
        // 家人提醒或位置上报仍在运行时保留连接，与 GuardianService.onDestroy 相同。
        if (!AppState.flag(this, "guardian_running") && !AppState.flag(this, "tracking_running"))
            PeerController.get(this).stop();
        super.onStop();
    }

    @Override protected void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    private void button(int id, Action action) {
        // The click handler only queues work. The action, the error mapping and the final redraw
        // all run on the worker, and UI work is posted back to the UI thread.
        findViewById(id).setOnClickListener(view -> worker.execute(() -> {
            try {
                action.run();
            } catch (Exception e) {
                String message = AppState.safeMessage(this, PeerRelayApi.userMessage(e));
                runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
            }
            // The redraw runs after both success and failure, so the status shows whatever state
            // the action left.
            runOnUiThread(this::show);
        }));
    }

    private static String text(EditText field) { return field.getText().toString().trim(); }

    private static double number(EditText field) {
        // Empty or non-numeric input becomes NaN instead of an error, and NaN is passed on to
        // setZone.
        try { return Double.parseDouble(text(field)); } catch (NumberFormatException e) { return Double.NaN; }
    }

    private String newestUnhandled() throws Exception {
        JSONArray alerts = PeerStore.read(this).optJSONArray("alerts");
        // Walks from the end, so the last unhandled alert in the array wins. For example, [A
        // handled, B open, C open] returns C's eventId. A missing array, or one with nothing open,
        // throws, and button shows that as a toast.
        for (int i = alerts == null ? -1 : alerts.length() - 1; i >= 0; i--)
            if (!alerts.getJSONObject(i).optBoolean("handled"))
                return alerts.getJSONObject(i).getString("eventId");
        throw new Exception("没有待处理的提醒。");
    }

    private void show() {
        JSONObject state = PeerStore.read(this);
        String relay = AppState.prefs(this).getString("peer_relay", "");
        StringBuilder text = new StringBuilder("角色：")
                .append(AppState.prefs(this).getString("role", "未绑定"))
                .append("\n中转：").append(relay);
        for (String key : new String[] {"peer_error", "peer_route", "guardian_error"}) {
            String value = AppState.prefs(this).getString(key, "");
            // The route text is hidden while the relay reads online, so at that time only the
            // error strings appear.
            if (key.equals("peer_route") && relay.equals("online")) continue;
            if (!value.isEmpty()) text.append("\n").append(value);
        }
        JSONObject peers = state.optJSONObject("peers");
        if ("elder".equals(state.optString("mode"))) {
            // Each peer line prints name, id and route in that order; ElderPhoneTest matches this
            // as "<id> RELAY".
            if (peers != null) for (Iterator<String> it = peers.keys(); it.hasNext();) {
                String id = it.next();
                text.append("\n家人 ").append(peers.optJSONObject(id).optString("name"))
                        .append(" ").append(id).append(" ")
                        .append(peers.optJSONObject(id).optString("route"));
            }
            text.append("\nSOS：").append(state.optString("sosState"));
        } else if ("family".equals(state.optString("mode"))) {
            text.append("\n老人：").append(state.optString("elder_name")).append(" ")
                    .append(state.optString("elder_phone"))
                    .append("\n电量：").append(state.optString("elder_battery"))
                    .append("\n位置：").append(state.optString("elder_location"))
                    .append("\n安全范围：").append(state.optString("elder_zone"));
            JSONArray alerts = state.optJSONArray("alerts");
            if (alerts != null) for (int i = 0; i < alerts.length(); i++) {
                JSONObject alert = alerts.optJSONObject(i);
                text.append("\n").append(alert.optString("message")).append(" ")
                        .append(alert.optString("time"))
                        .append(alert.optBoolean("handled") ? " 已处理" : " 未处理");
            }
        }
        status.setText(text);
        // The switch is reset from the stored flag on every redraw, so it follows guardian_enabled
        // rather than the last tap.
        guardian.setChecked(AppState.flag(this, "guardian_enabled"));
    }
}
