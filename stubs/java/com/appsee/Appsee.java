/*
 * Stand-in for the Appsee analytics library, which no registry here serves and which is not
 * rebuilt: it only logs that it was started.
 */
package com.appsee;

import android.util.Log;

public class Appsee {

    public static void start() {
        Log.i("Appsee", "start");
    }
}
