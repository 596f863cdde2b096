/*
 * Robolectric tests that drive the settings, date picker and premium screens through their views
 * and check the results in the app's default SharedPreferences, in the intents the activities
 * start and in view visibility. The settings screen shows the "date" and "time" strings that the
 * picker stores, and the "premium" flag decides whether turning off the watermark is allowed.
 * Billing is checked only by counting the "BillingClient" log lines, because each
 * launchBillingFlow call logs once and then answers USER_CANCELED on the main looper. Tests that
 * change the default locale rely on tearDown to put it back.
 */
package com.sydalin.vhs.camcorder;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.VideoView;

import com.sydalin.vhs.camcorder.dialogs.RDTryPremiumDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11 to J13: the settings screen, the stamp's date picker and the premium screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The default locale is captured when the test object is built, so tearDown can restore it
     * after the picker test switches to Germany.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * Each call pops one intent from the shadow's queue of started activities, so two calls in a
     * row check two separate starts; null means nothing else was started.
     */
    private static String startedClass(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void watermarkIsStoredButOnlyPremiumMayTurnItOff() {
        // The controller is kept so the same activity can be paused and resumed after "premium" is
        // written.
        ActivityController<RDSettingsActivity> controller = Robolectric.buildActivity(RDSettingsActivity.class).setup();
        RDSettingsActivity settings = controller.get();
        CheckBox watermark = settings.findViewById(R.id.watermark_switch);
        View text = settings.findViewById(R.id.go_premium_text);
        View button = settings.findViewById(R.id.gopremium_button);
        assertTrue(watermark.isChecked());
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());

        // A non-premium user unchecking the box is refused: it stays checked, true is stored, and
        // the premium screen is opened instead.
        watermark.performClick();
        assertTrue(watermark.isChecked());
        assertTrue(prefs.getBoolean("watermark", true));
        assertEquals(RDGoPremiumActivity.class.getName(), startedClass(settings));
        button.performClick();
        // This passes only if the button starts a second intent, because the click above already
        // consumed the first one.
        assertEquals(RDGoPremiumActivity.class.getName(), startedClass(settings));

        // back from the premium screen as a premium user
        prefs.edit().putBoolean("premium", true).commit();
        // Only the resume makes the screen read the new "premium" value; without it the premium
        // views would stay visible.
        controller.pause().resume();
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(View.GONE, button.getVisibility());
        watermark.performClick();
        assertFalse(watermark.isChecked());
        assertFalse(prefs.getBoolean("watermark", true));
        // Null here shows that a premium user's click starts nothing.
        assertNull(startedClass(settings));

        // a stored false is shown as is, without opening the premium screen
        RDSettingsActivity again = Robolectric.buildActivity(RDSettingsActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.watermark_switch)).isChecked());
        assertEquals(View.GONE, again.findViewById(R.id.gopremium_button).getVisibility());
        assertNull(startedClass(again));
    }

    @Test
    public void dateLabelOpensPickerAndShowsNewStampOnlyOnOk() {
        RDSettingsActivity settings = Robolectric.buildActivity(RDSettingsActivity.class).setup().get();
        TextView date = settings.findViewById(R.id.date);
        // With no "date" or "time" stored, the label shows this default stamp.
        assertEquals("Jan. 01 2018 PM 12:00", date.getText().toString());
        date.performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RDDatePickerActivity.class.getName(), request.intent.getComponent().getClassName());

        // The strings are written as the picker would store them before the result is delivered,
        // so only the result code decides whether the label is refreshed.
        prefs.edit().putString("date", "Mar.5 2019").putString("time", "PM 2:07").commit();
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Jan. 01 2018 PM 12:00", date.getText().toString());
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, null);
        // On OK the label joins the stored date and time with one space: "Mar.5 2019" plus "PM
        // 2:07".
        assertEquals("Mar.5 2019 PM 2:07", date.getText().toString());
    }

    @Test
    public void rateOpensMarketAndFallsBackToWebPage() {
        RDSettingsActivity settings = Robolectric.buildActivity(RDSettingsActivity.class).setup().get();
        View rate = settings.findViewById(R.id.rate_button);
        rate.performClick();
        // By default the shadow starts any intent without resolving it, so the market URI is
        // accepted on the first click.
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), shadowOf(settings).getNextStartedActivity().getData());

        // no store app: only a browser handles the web page
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web intent gets a resolver, and checkActivities makes unresolvable intents
        // fail, so the market intent fails and the screen falls back to the web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(app).checkActivities(true);
        rate.performClick();
        assertEquals(web, shadowOf(settings).getNextStartedActivity().getData());
    }

    @Test
    public void datePickerStoresUsFormatsOnSaveAndNothingOnBack() {
        RDDatePickerActivity picker = Robolectric.buildActivity(RDDatePickerActivity.class).setup().get();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2019, 2, 5);
        TimePicker time = picker.findViewById(R.id.time_picker);
        // Hour 14 is expected back as "PM 2", with minute 7 padded to "07".
        time.setHour(14);
        time.setMinute(7);
        // A German default locale is set just before saving, yet US-style month and AM/PM text is
        // expected, so the stored format must not follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        picker.findViewById(R.id.save_date_button).performClick();
        assertEquals("Mar.5 2019", prefs.getString("date", null));
        assertEquals("PM 2:07", prefs.getString("time", null));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());

        // Clearing first lets the last assertion show that going back stored neither key.
        prefs.edit().clear().commit();
        RDDatePickerActivity back = Robolectric.buildActivity(RDDatePickerActivity.class).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertFalse(prefs.contains("date") || prefs.contains("time"));
    }

    @Test
    public void promoVideoLoopsAndDetailsExpandAndCollapse() {
        RDGoPremiumActivity premium = Robolectric.buildActivity(RDGoPremiumActivity.class).setup().get();
        ShadowVideoView video = shadowOf((VideoView) premium.findViewById(R.id.video));
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.video_gopremium, video.getVideoURIString());
        // START means playback began as soon as the screen was set up.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        ((VideoView) premium.findViewById(R.id.video)).stopPlayback();
        // Stopping and then firing completion must put the video back in START, which shows the
        // completion listener restarts it in a loop.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // The closed views and the opened views swap visibility; each pair below opens the details
        // with its first id and closes them with its second, so both openers are checked for the
        // same result.
        int[] closed = {R.id.try_for_free_button, R.id.subscription_text, R.id.details_button};
        int[] opened = {R.id.subscription_text_opened, R.id.details_button_opened, R.id.termsLayout};
        for (int[] clicks : new int[][]{{R.id.details_button, R.id.details_button_opened},
                {R.id.subscription_text, R.id.subscription_text_opened}}) {
            premium.findViewById(clicks[0]).performClick();
            assertVisibility(premium, closed, View.GONE);
            assertVisibility(premium, opened, View.VISIBLE);
            premium.findViewById(clicks[1]).performClick();
            assertVisibility(premium, closed, View.VISIBLE);
            assertVisibility(premium, opened, View.GONE);
        }
    }

    private static void assertVisibility(Activity activity, int[] ids, int visibility) {
        for (int id : ids) {
            // The resource entry name is the failure message, so a failing check names the view.
            assertEquals(activity.getResources().getResourceEntryName(id), visibility, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void linksOpenTermsAndPrivacyAndCloseOrBackOnlyHidesThem() {
        RDGoPremiumActivity premium = Robolectric.buildActivity(RDGoPremiumActivity.class).setup().get();
        TextView byContinuing = premium.findViewById(R.id.by_continuing);
        WebView web = premium.findViewById(R.id.webView);
        View container = premium.findViewById(R.id.webview_container);
        Spanned text = (Spanned) byContinuing.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly two clickable spans are expected, with the terms link first and the privacy link
        // second.
        assertEquals(2, links.length);
        assertEquals("Terms of Use", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("Privacy Policy", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());

        links[0].onClick(byContinuing);
        assertEquals("http://www.studio.example/termsconditions/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, container.getVisibility());
        premium.findViewById(R.id.close_Web).performClick();
        assertEquals(View.GONE, container.getVisibility());

        links[1].onClick(byContinuing);
        assertEquals("http://www.studio.example/privacypolicy/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, container.getVisibility());
        // Back while the web page is shown only hides it and loads about:blank; no dialog appears
        // and the activity keeps running.
        premium.onBackPressed();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(premium.isFinishing());
    }

    @Test
    public void tryForFreeAndBackDialogStartBillingButStayUnpaid() {
        RDGoPremiumActivity premium = Robolectric.buildActivity(RDGoPremiumActivity.class).setup().get();
        premium.findViewById(R.id.try_for_free_button).performClick();
        // Idling the main looper runs the posted billing callbacks; one log line means one billing
        // flow, and its USER_CANCELED answer leaves "premium" false.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowLog.getLogsForTag("BillingClient").size());
        assertFalse(prefs.getBoolean("premium", false));
        assertFalse(premium.isFinishing());

        // The back button asks through RDTryPremiumDialog; "yes" closes the dialog and starts a
        // second billing flow instead of leaving.
        premium.findViewById(R.id.back_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RDTryPremiumDialog && dialog.isShowing());
        dialog.findViewById(R.id.try_premium_yes).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(2, ShadowLog.getLogsForTag("BillingClient").size());
        assertFalse(prefs.getBoolean("premium", false));
        assertFalse(premium.isFinishing());

        premium.onBackPressed();
        Dialog second = ShadowDialog.getLatestDialog();
        // A second back builds a new dialog rather than reusing the first, and "no" dismisses it
        // and finishes the activity.
        assertTrue(second != dialog && second.isShowing());
        second.findViewById(R.id.try_premium_no).performClick();
        assertFalse(second.isShowing());
        assertTrue(premium.isFinishing());
    }
}
