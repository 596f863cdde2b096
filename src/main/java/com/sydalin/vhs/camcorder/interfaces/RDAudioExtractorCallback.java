/*
 * Callbacks for the lifecycle of one FFmpeg task: start, progress text, success, failure and
 * finish, each handed the FFtask.
 */
package com.sydalin.vhs.camcorder.interfaces;

import nl.bravobit.ffmpeg.FFtask;

public interface RDAudioExtractorCallback {


    void onFailureExtract(String s, FFtask task);

    void onSuccessExtract(String s, FFtask task);

    void onFinishExtract(FFtask task);

    void onProgressExtract(String s, FFtask task);

    void onStartExtract(FFtask task);
}
