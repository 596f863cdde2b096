/*
 * Two no-argument callbacks: one when a thread starts, one when rendering starts.
 */
package com.sydalin.vhs.camcorder.interfaces;

public interface RDOnThreadCallback {
    void onThreadStart();

    void onStartRendering();
}
