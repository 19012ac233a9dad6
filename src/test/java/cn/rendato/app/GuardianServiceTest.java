/*
 * Checks that GuardianService runs only on a paired family phone with peer privacy on. Once
 * running, it must hold a foreground notification whose action stops it. pair writes a pairing
 * straight into PeerStore, so no relay is involved in setting up the cases.
 */
package cn.rendato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GuardianServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception { OtherPhone.resetController(); }

    /**
     * Writes all the fields PeerStore.ready checks for, so only mode differs between cases.
     */
    private void pair(String mode) throws Exception {
        PeerStore.update(context, it -> it.put("mode", mode).put("relay", "http://127.0.0.1:9")
                .put("room", "room-0123456789abcdef").put("selfId", "self-0123456789abcdef").put("token", "t"));
    }

    /**
     * Builds and creates a fresh service. The result is true when the service stopped itself
     * during onCreate, which means it refused to run.
     */
    private boolean refused() {
        return shadowOf(Robolectric.buildService(GuardianService.class).create().get()).isStoppedBySelf();
    }

    /**
     * Each step changes one condition: first unpaired, then paired as the elder, then paired as
     * family but with privacy off.
     */
    @Test public void refusesToRunUnpairedOnTheElderPhoneOrWithPrivacyOff() throws Exception {
        AppState.flag(context, "peer_privacy", true);
        assertTrue(refused());
        pair("elder");
        assertTrue(refused());
        pair("family");
        AppState.flag(context, "peer_privacy", false);
        assertTrue(refused());
    }

    @Test public void keepsTheConnectionInTheForegroundUntilItsStopAction() throws Exception {
        pair("family");
        AppState.flag(context, "peer_privacy", true);
        AppState.flag(context, "guardian_enabled", true);
        ServiceController<GuardianService> controller = Robolectric.buildService(GuardianService.class).create();
        GuardianService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("老人关爱 · 家人提醒已开启", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("stop", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        assertTrue(AppState.flag(context, "guardian_running"));

        // The stop action clears the guardian flag and stops the service without a restart.
        // guardian_running stays set until the service is destroyed.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent("stop"), 0, 1));
        assertFalse(AppState.flag(context, "guardian_enabled"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertFalse(AppState.flag(context, "guardian_running"));
    }
}
