/*
 * Stand-in for the FFmpeg-Android library's response handler (no registry here serves the
 * library): FFmpeg.execute calls these on the main thread, in order onStart, onProgress for each
 * output line, onSuccess or onFailure with the whole output, then onFinish.
 */
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
