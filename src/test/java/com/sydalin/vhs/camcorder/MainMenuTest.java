/*
 * Drives the launcher splash, the main menu and its two buttons under Robolectric, advancing the
 * main looper's clock by exact amounts to check when delayed steps happen. Every MediaPlayer
 * reports a 100 ms clip, and each player's shadow is recorded so the click sound can be checked.
 * Permission answers are passed straight into onRequestPermissionsResult, and whether the screen
 * asks again is read from Robolectric's last recorded request. A picked file's URI is returned
 * through the chooser's activity result to see which screen it leads to. Purchases set on the
 * billing client are cleared after each test.
 */
package com.sydalin.vhs.camcorder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sydalin.vhs.camcorder.utils.RDPathUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 to J4: the splash, the main menu, opening the camcorder and importing a file. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Shadows of the MediaPlayers in creation order; JUnit makes a new instance for each test, so
     * the list starts empty every time.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Every data source gets a 100 ms duration and no preparation delay, so players prepare
        // and start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        // Called with no purchases, so a premium purchase set by one test does not carry into the
        // next.
        BillingClient.setPurchasesForTest();
    }

    private static void idle(long millis) {
        // Runs the main looper tasks that fall due within the next millis of the shadow clock; the
        // delayed splash and menu steps are reached this way.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void launcherSplashStartsServicesAndOpensMenuAfterItsDelay() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher entry must be the splash screen.
        assertEquals(RDSplashActivity.class.getName(), launch.getComponent().getClassName());
        RDSplashActivity splash = Robolectric.buildActivity(RDSplashActivity.class, launch).setup().get();
        // Starting the services is checked only by each tag having at least one log entry.
        assertFalse(ShadowLog.getLogsForTag("Appsee").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("Fabric").isEmpty());

        // Nothing has started after 4000 ms, and 80 ms more starts the menu, so the splash delay
        // is more than 4000 ms and at most 4080 ms.
        idle(4000);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        idle(80);
        assertEquals(RDMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void menuAnimatesResetsPremiumAndAsksForCameraUntilGranted() {
        prefs.edit().putBoolean("premium", true).commit();
        RDMainActivity main = Robolectric.buildActivity(RDMainActivity.class).setup().get();
        // A stored premium flag is already false once setup returns.
        assertFalse(prefs.getBoolean("premium", true));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        View background = main.findViewById(R.id.background_gif);
        View logo = main.findViewById(R.id.logo_gif);
        View menu = main.findViewById(R.id.menu_layout);
        // On the shadow clock the background is still hidden at 1900 ms; by 2000 ms it and the
        // logo show while the menu has no animation; by 2700 ms the logo is gone and the menu runs
        // a 1000 ms animation.
        idle(1900);
        assertEquals(View.INVISIBLE, background.getVisibility());
        idle(100);
        assertEquals(View.VISIBLE, background.getVisibility());
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertNull(menu.getAnimation());
        idle(700);
        assertEquals(View.GONE, logo.getVisibility());
        assertEquals(1000, menu.getAnimation().getDuration());
        // billing found no subscription
        assertFalse(prefs.getBoolean("premium", true));

        // a denial that may be asked again asks again; one never to be asked again and a grant do not
        shadowOf(main).clearNextStartedActivities();
        // -1 is PERMISSION_DENIED; with no rationale to show, the same request object is still the
        // last one, so nothing new was asked.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertSame(request, shadowOf(main).getLastRequestedPermission());
        // Once a rationale should be shown, the same denial makes a fresh request with the camera
        // request code.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertNotSame(request, shadowOf(main).getLastRequestedPermission());
        assertEquals(request.requestCode, shadowOf(main).getLastRequestedPermission().requestCode);
        // The import click leaves a later request to compare against, so a camera grant (0) that
        // asked again would change the last request code.
        main.findViewById(R.id.import_button).performClick();
        int storageRequest = shadowOf(main).getLastRequestedPermission().requestCode;
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertEquals(storageRequest, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void onlyPremiumSubscriptionMakesUserPremium() {
        // A purchase of another product id leaves premium false, while the id "premium" sets it.
        BillingClient.setPurchasesForTest(new Purchase("premium_month"));
        Robolectric.buildActivity(RDMainActivity.class).setup();
        // The 10 ms idle lets queued billing work run before the flag is read.
        idle(10);
        assertFalse(prefs.getBoolean("premium", false));

        BillingClient.setPurchasesForTest(new Purchase("premium"));
        Robolectric.buildActivity(RDMainActivity.class).setup();
        idle(10);
        assertTrue(prefs.getBoolean("premium", false));
    }

    @Test
    public void resumeCleansCacheAndInternalVideoFolder() throws Exception {
        ActivityController<RDMainActivity> controller = Robolectric.buildActivity(RDMainActivity.class).setup();
        // Both files are made after setup, so only the pause and resume can remove them;
        // createNewFile returning true also shows the video folder exists by then.
        File cached = new File(app.getCacheDir(), "old.tmp");
        File video = new File(RDPathUtil.getInternalRelativeVideoFilePath(app), "old.mp4");
        assertTrue(cached.createNewFile());
        assertTrue(video.createNewFile());
        controller.pause().resume();
        assertFalse(cached.exists());
        assertFalse(video.exists());
    }

    @Test
    public void camcorderButtonClicksAndOpensCamcorder() {
        RDMainActivity main = Robolectric.buildActivity(RDMainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.camcorder_button).performClick();
        // The click creates exactly one MediaPlayer and leaves it started, which the 100 ms clip
        // from setUp allows.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(RDCamcorderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void importAsksForStorageAndAudioFirst() {
        RDMainActivity main = Robolectric.buildActivity(RDMainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.import_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The import request covers three permissions, one of them RECORD_AUDIO.
        assertEquals(3, request.requestedPermissions.length);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        // Robolectric records each permission request as a started activity with this action; the
        // loop drains them and fails on any other start, such as the chooser.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started.getAction());
        }
        // one denial asks for all three again, unless it is never to be asked again
        shadowOf(main).clearNextStartedActivities();
        // Only the middle permission is denied; with no rationale to show, nothing new is asked.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1, 0});
        assertSame(request, shadowOf(main).getLastRequestedPermission());
        // With a rationale for the denied permission, all three are asked again, not just that
        // one.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[1], true);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1, 0});
        assertNotSame(request, shadowOf(main).getLastRequestedPermission());
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void importRoutesMp4ToTrimmerPicturesToImportAndRejectsTheRest() {
        // Granting the three import permissions first makes the click open the chooser directly.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        RDMainActivity main = Robolectric.buildActivity(RDMainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.import_button).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The picker offers images and videos only.
        assertArrayEquals(new String[]{"image/*", "video/*"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        for (String clip : new String[]{"/sdcard/clip.mp4", "/sdcard/CLIP.MP4"}) {
            Intent trimmer = choose(main, chooser, Uri.parse("file://" + clip));
            assertEquals(RDTrimmerActivity.class.getName(), trimmer.getComponent().getClassName());
            assertEquals(clip, trimmer.getStringExtra("Path"));
            assertEquals("video", trimmer.getStringExtra("Type"));
        }

        // Pictures ending in jpg, png or jpeg in any case go to the import screen with the whole
        // URI string as the path.
        for (String picture : new String[]{"file:///sdcard/a.jpg", "file:///sdcard/b.png", "file:///sdcard/c.JPEG"}) {
            Intent image = choose(main, chooser, Uri.parse(picture));
            assertEquals(RDImportActivity.class.getName(), image.getComponent().getClassName());
            assertEquals(picture, image.getStringExtra("Path"));
            assertEquals("image", image.getStringExtra("Type"));
        }

        // A gif, a file named mp4 with no extension, and a content URI even though it ends in .mp4
        // are each rejected with a toast and start nothing.
        for (String other : new String[]{"file:///sdcard/d.gif", "file:///sdcard/mp4", "content://nobody/e.mp4"}) {
            ShadowToast.reset();
            assertNull(choose(main, chooser, Uri.parse(other)));
            assertEquals("Unknown media format", ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Delivers the pick as the chooser's OK result and returns the screen it started, or null when
     * none was.
     */
    private static Intent choose(Activity main, Intent chooser, Uri uri) {
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        return shadowOf(main).getNextStartedActivity();
    }
}
