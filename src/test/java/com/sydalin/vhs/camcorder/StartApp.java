package com.sydalin.vhs.camcorder;

import android.app.Activity;
import android.content.Intent;

import com.sydalin.vhs.camcorder.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app on its host, Robolectric, as a launcher would. It opens the manifest's
 * launcher activity, lets the app go on by itself, and writes a screenshot of each screen shown
 * to target/. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startProviders();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = open(launch);
        shot(splash);
        // The splash opens the main menu by itself after its delay.
        Host.play(splash, 4080);
        Activity menu = open(shadowOf(splash).getNextStartedActivity());
        // Logo, background and the menu's fade take 3.7 s.
        Host.play(menu, 3700);
        shot(menu);
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void shot(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println(name + " shown: " + Host.screenshot(activity, name));
    }
}
