package com.sydalin.vhs.camcorder.views;

import com.sydalin.vhs.camcorder.interfaces.RDTimerViewInteraction;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts the recording time on its own timer thread; the interaction is called from that thread
 * and posts to the UI itself. Progress comes once a second as "mm:ss", starting with "00:00".
 */
public class RDTimerView {

    private RDTimerViewInteraction interaction;
    private Timer timer;

    public RDTimerView(RDTimerViewInteraction interaction) {
        this.interaction = interaction;
    }

    public void startTimer() {
        timer = new Timer();
        interaction.onTimerStarted();
        timer.scheduleAtFixedRate(new TimerTask() {
            private int seconds = 0;

            @Override
            public void run() {
                interaction.onTimerProgress(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
                seconds++;
            }
        }, 0, 1000);
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            interaction.onTimerStopped();
        }
    }
}
