/* Stand-in for the Fabric crash-reporting service (a service, not rebuilt): a kit that Fabric starts. */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Fabric's own Kit also declares abstract identifier and version methods.
 */
public abstract class Kit {
    /** Starts the kit for the app. */
    protected abstract void onStart(Context context);
}
