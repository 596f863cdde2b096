/*
 * Filters FileObserver events down to close-after-write and forwards those, with the event code
 * and the path, to an optional callback; all other events are dropped.
 */
package com.sydalin.vhs.camcorder.observer;

import android.os.FileObserver;
import android.support.annotation.Nullable;

import com.sydalin.vhs.camcorder.interfaces.RDFileObserverCallback;

public class RDFileObserver extends FileObserver {

    private RDFileObserverCallback observerCallback;

    public RDFileObserver(String path, int mask, RDFileObserverCallback observerCallback) {
        super(path, mask);
        this.observerCallback = observerCallback;
    }

    @Override
    public void onEvent(int event, @Nullable String path) {
        if (event == FileObserver.CLOSE_WRITE) {
            // With a null callback the observer does nothing.
            if (observerCallback != null)
                observerCallback.onCloseWrite(event, path);
        }
    }
}
