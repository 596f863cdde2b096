package com.sydalin.vhs.camcorder.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Host part, not the app's: what Android itself would do for the app under Robolectric
 * (creating the content providers that the manifest declares, drawing frames), a screenshot of a
 * screen, and the machine's media programs for making and reading test files.
 */
public final class Host {

    private Host() {
    }

    /** Robolectric creates providers lazily; Android creates them before the first activity. */
    public static void startProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Lets the time pass as a display would, drawing a frame every 100 ms, so that view
     * animations run as on a device (Robolectric's window draws no frames itself).
     */
    public static void play(Activity activity, long millis) {
        for (long time = 0; time < millis; time += 100) {
            ShadowLooper.idleMainLooper(Math.min(100, millis - time), TimeUnit.MILLISECONDS);
            frame(activity);
        }
    }

    private static Bitmap frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws the activity's window into a PNG under target/ and returns the file. */
    public static File screenshot(Activity activity, String name) throws IOException {
        Bitmap bitmap = frame(activity);
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs a program of the machine (ffmpeg, ffprobe) to make or read media; fails unless it exits 0. */
    public static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes()).trim();
        if (process.waitFor() != 0) {
            throw new AssertionError(output);
        }
        return output;
    }
}
