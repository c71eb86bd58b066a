package com.obrorix.realtime.ui.activities;

import android.content.Intent;
import android.net.Uri;

import com.obrorix.realtime.Obrorix;

/**
 * Intent that opens the system settings details screen for this app's own package.
 */
public final class AppDetailsSettingsIntent extends Intent {
    public static final Companion Companion = new Companion();

    public AppDetailsSettingsIntent() {
        super("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The package name comes from Obrorix's app context, which must be available before
        // construction. The URI fragment is null.
        this.setData(Uri.fromParts("package", Obrorix.Companion.getApplicationContext().getPackageName(), null));
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
