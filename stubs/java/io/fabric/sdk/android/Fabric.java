/*
 * Stand-in for the Fabric SDK, which no registry here serves and which is not rebuilt: it only
 * logs the kit it is given.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics kit) {
        Log.i("Fabric", "with " + kit.getClass().getSimpleName());
    }
}
