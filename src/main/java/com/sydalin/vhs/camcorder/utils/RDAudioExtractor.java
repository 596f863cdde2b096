package com.sydalin.vhs.camcorder.utils;

import android.content.Context;

import com.sydalin.vhs.camcorder.interfaces.RDAudioExtractorCallback;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;
import nl.bravobit.ffmpeg.FFtask;

/**
 * Copies the audio track of a video into an audio file with FFmpeg and reports each step, with
 * the task, to the callback.
 */
public class RDAudioExtractor {

    private Context context;
    private RDAudioExtractorCallback callback;
    private FFtask task;

    public RDAudioExtractor(Context context, RDAudioExtractorCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * -y overwrites an earlier audio file, -vn drops the video and the audio is copied as it is.
     */
    public void extractAudio(String videoPath, String audioPath) {
        String[] command = {"-y", "-i", videoPath, "-vn", "-acodec", "copy", audioPath};
        task = FFmpeg.getInstance(context).execute(command, new ExecuteBinaryResponseHandler() {
            @Override
            public void onStart() {
                callback.onStartExtract(task);
            }

            @Override
            public void onProgress(String message) {
                callback.onProgressExtract(message, task);
            }

            @Override
            public void onFailure(String message) {
                callback.onFailureExtract(message, task);
            }

            @Override
            public void onSuccess(String message) {
                callback.onSuccessExtract(message, task);
            }

            @Override
            public void onFinish() {
                callback.onFinishExtract(task);
            }
        });
    }
}
