/*
 * One callback taking an event code and a path; RDFileObserver calls it for close-after-write
 * events.
 */
package com.sydalin.vhs.camcorder.interfaces;

public interface RDFileObserverCallback {

    void onCloseWrite(int event, String path);
}
