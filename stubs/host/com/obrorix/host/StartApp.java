/*
 * Starts the app in its host, as a user's tap on the launcher icon would: Robolectric boots the
 * Application from the manifest, the server stand-in runs on loopback with the app pointed at it,
 * and the launcher StarterActivity opens. Prints the screen the app lands on with its visible
 * text. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.obrorix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obrorix.empalink.ServerAddress;
import com.obrorix.realtime.ui.activities.StarterActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static VendorServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.serve();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(ServerAddress.PROPERTY);
    }

    @Test
    public void start() throws Exception {
        AppHost.prepare();
        Robolectric.buildActivity(StarterActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        System.out.println("Screen: " + screen.getSimpleName());
        for (String line : AppHost.visibleText(activity)) {
            System.out.println("  " + line);
        }
    }
}
