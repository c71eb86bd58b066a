/* Stand-in for the Crashlytics native-crash kit (a service, not rebuilt): there is no native code to watch here. */
package com.crashlytics.android.ndk;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
    @Override
    protected void onStart(Context context) {
        Log.i("CrashlyticsNdk", "no native crash reporting in this build");
    }
}
