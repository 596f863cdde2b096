/*
 * Timer callbacks: started, progress as a preformatted string, and stopped.
 */
package com.sydalin.vhs.camcorder.interfaces;

public interface RDTimerViewInteraction {

    void onTimerStarted();

    void onTimerProgress(String timerProgress);

    void onTimerStopped();
}
