/*
 * Application subclass whose onCreate only calls the superclass and adds no startup work.
 */
package com.sydalin.vhs.camcorder.base;

import android.app.Application;

public class RDApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
