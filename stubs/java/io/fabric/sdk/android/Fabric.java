/* Stand-in for the Fabric crash-reporting service (a service, not rebuilt): starts the kits it is given and reports nothing. */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Fabric {
    private static Fabric singleton;
    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = Collections.unmodifiableList(kits);
    }

    /** Starts each kit once; a second call keeps the first set. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(new ArrayList<>(Arrays.asList(kits)));
            for (Kit kit : singleton.kits) {
                // Kits start synchronously on the calling thread, unlike Fabric, which initializes
                // kits on background threads.
                kit.onStart(context);
            }
        }
        return singleton;
    }
}
