/*
 * Stand-in for the FFmpeg-Android library (nl.bravobit), which no registry here serves: it hands
 * the same arguments to the machine's own ffmpeg program, whose path is the system property
 * "ffmpeg.path" (by default "ffmpeg" on the PATH). The program runs in the background; its output
 * lines, its end (success or failure by exit code) and finish are reported on the main thread.
 */
package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static FFmpeg instance;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    private static String program() {
        return System.getProperty("ffmpeg.path", "ffmpeg");
    }

    /**
     * True only when the program runs and exits cleanly when asked for its version.
     */
    public boolean isSupported() {
        try {
            Process process = new ProcessBuilder(program(), "-version")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public FFtask execute(final String[] cmd, final ExecuteBinaryResponseHandler handler) {
        final FFtask task = new FFtask();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                int exitCode;
                try {
                    List<String> command = new ArrayList<>();
                    command.add(program());
                    command.addAll(Arrays.asList(cmd));
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    task.setProcess(process);
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    exitCode = process.waitFor();
                } catch (IOException | InterruptedException e) {
                    output.append(e.toString());
                    exitCode = -1;
                }
                final String result = output.toString();
                final boolean success = exitCode == 0;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            handler.onSuccess(result);
                        } else {
                            handler.onFailure(result);
                        }
                        handler.onFinish();
                    }
                });
            }
        }, "ffmpeg").start();
        return task;
    }

    /**
     * Destroys the task's process; the task then reports failure and finish.
     */
    public void killRunningProcesses(FFtask task) {
        task.kill();
    }
}
