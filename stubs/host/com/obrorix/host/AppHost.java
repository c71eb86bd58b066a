/*
 * The host's part of the app's start (what the Android system would do for it under
 * Robolectric): gives the device its ANDROID_ID, turns Bluetooth on, registers EmpaLinkBLE's
 * binder for bindService, starts the server stand-in and signs in, idles the main thread while
 * background work finishes, and reads a screen's visible text.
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
import com.obrorix.empalink.ServerAddress;
import com.obrorix.realtime.StartupHelper;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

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

    /** Starts the server stand-in and points the app's server setting at it. */
    public static VendorServer serve() throws IOException {
        VendorServer server = new VendorServer();
        System.setProperty(ServerAddress.PROPERTY, server.baseUrl());
        return server;
    }

    /** Signs in through StartupHelper, as the login screen does; false if no answer came. */
    public static boolean signIn(String email, String password) {
        boolean[] answered = new boolean[1];
        StartupHelper.login(email, password, "8202", new Callback() {
            public void onFailure(Request request, IOException e) { answered[0] = true; }
            public void onResponse(Response response) { answered[0] = true; }
        });
        return waitUntil(() -> answered[0], 5000);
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
