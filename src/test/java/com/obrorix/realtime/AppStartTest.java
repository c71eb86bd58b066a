/*
 * Boots the Obrorix application under Robolectric and checks what the start leaves behind: the
 * version and user id reported by Logger, the foreground streaming service and its notification,
 * and StarterActivity's route to login. The service is only recorded as started, so the test
 * builds it from the recorded intent to read its notification.
 */
package com.obrorix.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.obrorix.host.AppHost;
import com.obrorix.realtime.core.ForegroundService;
import com.obrorix.realtime.core.Logger;
import com.obrorix.realtime.ui.activities.LoginActivity;
import com.obrorix.realtime.ui.activities.MainActivity;
import com.obrorix.realtime.ui.activities.StarterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startBootsTheAppAndLandsOnLogin() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Obrorix);
        assertEquals("2.1.1 (8202)", Logger.instance.getAppVersion());
        // No user is stored at boot, so the id reads "0".
        assertEquals("0", Logger.instance.getUserId());

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), service.getComponent().getClassName());
        // Creating the service is what posts its foreground notification, which Robolectric then
        // keeps as the last one shown.
        ForegroundService started = Robolectric.buildService(ForegroundService.class, service).create().get();
        Notification notification = shadowOf(started).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("obrorix_e4_foreground_streaming", notification.getChannelId());
        assertEquals("Streaming Service is active.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        AppHost.prepare();
        Robolectric.buildActivity(StarterActivity.class).setup();
        // No user was saved in this test, so the starter must send the app to LoginActivity.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
