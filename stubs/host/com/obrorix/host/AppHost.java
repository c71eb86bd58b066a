/*
 * The host's part of the app's start (what the Android system would do for it under
 * Robolectric): gives the device its ANDROID_ID, turns Bluetooth on, registers EmpaLinkBLE's
 * binder for bindService, idles the
 * main thread while background work finishes, and reads a screen's visible text.
 */
package com.obrorix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrorix.empalink.EmpaLinkBLE;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class AppHost {
    private AppHost() {}

    /** The device's id, Bluetooth on, and bindService to EmpaLinkBLE answered with its binder. */
    public static void prepare() {
        Wristband.enableBluetooth();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        EmpaLinkBLE service = Robolectric.buildService(EmpaLinkBLE.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EmpaLinkBLE.class),
                service.onBind(new Intent(app, EmpaLinkBLE.class)));
    }

    /** Runs the main thread's due work until the condition holds; false after the timeout. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The text of every shown text view of the activity, top to bottom. */
    public static List<String> visibleText(Activity activity) {
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                lines.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), lines);
            }
        }
    }
}
