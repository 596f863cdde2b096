/*
 * Stand-in for Facebook's app-events logger, an analytics service that is not rebuilt here: it
 * only logs the events it is given.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i("AppEventsLogger", "logEvent: " + eventName);
    }
}
