/*
 * Stand-in for the FFmpeg-Android library's running task (no registry here serves the library):
 * the ffmpeg process started by FFmpeg.execute, which FFmpeg.killRunningProcesses destroys.
 */
package nl.bravobit.ffmpeg;

public class FFtask {

    private Process process;
    private boolean killed;

    synchronized void setProcess(Process process) {
        this.process = process;
        if (killed) {
            process.destroy();
        }
    }

    synchronized void kill() {
        killed = true;
        if (process != null) {
            process.destroy();
        }
    }
}
