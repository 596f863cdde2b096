/*
 * Premium subscription screen with a looping promo video, an expandable details section, and terms
 * and privacy links that open in an embedded web view. The try button logs a checkout event and
 * starts a Play Billing subscription flow. A successful "premium_month" purchase stores "premium"
 * as true in the default shared preferences, which the camcorder screen reads to swap its
 * watermark, and then closes this screen. Back first closes an open web view and otherwise shows a
 * try-premium dialog instead of leaving.
 */
package com.sydalin.vhs.camcorder;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.facebook.appevents.AppEventsLogger;
import com.sydalin.vhs.camcorder.base.RDBaseActivity;
import com.sydalin.vhs.camcorder.dialogs.RDTryPremiumDialog;

import java.util.List;

public class RDGoPremiumActivity extends RDBaseActivity implements View.OnClickListener {

    VideoView video;
    ImageView  back_button;

    Button try_for_free_button;

    TextView subscription_text;
    ImageView detailsButton;

    TextView subscription_text_opened;
    ImageView detailsButtonOpened;

    RelativeLayout termsLayout;
    TextView by_continuing;

    WebView webView;
    RelativeLayout webView_container;
    TextView close_Web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gopremium);

        initViews();
        setListeners();
        prepareVideo();
        addLinks();

        AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
        logger.logEvent("Go Premium screen View");
    }

    private void initViews() {
        video = findViewById(R.id.video);
        back_button = findViewById(R.id.back_button);
        try_for_free_button = findViewById(R.id.try_for_free_button);
        subscription_text = findViewById(R.id.subscription_text);
        detailsButton=findViewById(R.id.details_button);

        subscription_text_opened = findViewById(R.id.subscription_text_opened);
        detailsButtonOpened=findViewById(R.id.details_button_opened);

        termsLayout = findViewById(R.id.termsLayout);

        webView = findViewById(R.id.webView);
        // Returning true stops the web view from following links inside the loaded page, so only
        // the URLs set by the clickable spans are shown.
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });

        by_continuing = findViewById(R.id.by_continuing);
        webView_container = findViewById(R.id.webview_container);
        close_Web = findViewById(R.id.close_Web);

    }

    private void setListeners() {
        back_button.setOnClickListener(this);
        detailsButton.setOnClickListener(this);
        detailsButtonOpened.setOnClickListener(this);
        close_Web.setOnClickListener(this);

        subscription_text.setOnClickListener(this);
        subscription_text_opened.setOnClickListener(this);
        try_for_free_button.setOnClickListener(this);
    }

    /**
     * The completion listener restarts playback so the video loops for as long as the screen is
     * open.
     */
    private void prepareVideo() {
        String path = "android.resource://" + getPackageName() + "/" + R.raw.video_gopremium;
        video.setVideoURI(Uri.parse(path));
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                video.start();
            }
        });
        video.start();
    }

    /**
     * The span bounds are fixed character offsets into the layout's text: characters 32 to 44
     * become the terms link and 49 to 63 the privacy link. Changing that text means updating these
     * offsets. setSpan throws if the text is shorter than 63 characters.
     */
    private void addLinks() {
        SpannableString ss = new SpannableString(by_continuing.getText().toString());
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                webView.loadUrl("http://www.studio.example/termsconditions/");
                webView_container.setVisibility(View.VISIBLE);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(Color.parseColor("#0000FF"));
            }
        };
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                webView.loadUrl("http://www.studio.example/privacypolicy/");
                webView_container.setVisibility(View.VISIBLE);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(Color.parseColor("#0000FF"));
            }
        };
        ss.setSpan(clickableSpan, 32, 44, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(clickableSpan2, 49, 63, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        by_continuing.setText(ss);
        // Without LinkMovementMethod the clickable spans would not receive taps. The transparent
        // highlight hides the press highlight on the link text.
        by_continuing.setMovementMethod(LinkMovementMethod.getInstance());
        by_continuing.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * A new BillingClient is built on every call. The connection is asynchronous, and the purchase
     * flow opens only after setup reports OK.
     */
    public void openPayment() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final BillingClient mBillingClient= BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                        // Nothing is done when the response is not OK or the list is null, for
                        // example when the user cancels. The verbose log line is written for each
                        // purchase before its SKU is checked.
                        if (purchases != null && responseCode == BillingClient.BillingResponse.OK) {
                            for (Purchase purchase : purchases) {
                                Log.v("Billing","You bought PREMIUM!");
                                if (purchase.getSku().equals("premium_month")) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("premium", true);
                                    // commit() writes synchronously, so the flag is saved before
                                    // finish() returns the user to the previous screen.
                                    editor.commit();

                                    AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
                                    logger.logEvent("Purchased");

                                    finish();
                                }
                            }
                        }
                    }
                })
                .build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

            }

            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    // Requested as a subscription product, so the billing flow shows recurring
                    // terms.
                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                            .setSku("premium_month")
                            .setType(BillingClient.SkuType.SUBS);

                    mBillingClient.launchBillingFlow(RDGoPremiumActivity.this, builder.build());

                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The two details buttons swap the screen between collapsed and expanded states, and each
        // state shows exactly one of the paired text and button views. Tapping either subscription
        // text forwards to the matching button with performClick, so both share one code path.
        switch (v.getId()) {
            case R.id.close_Web:
                webView_container.setVisibility(View.GONE);
                // Loading a blank page clears the previous document, so reopening the container
                // does not briefly show old content.
                webView.loadUrl("about:blank");
                break;
            case R.id.details_button:
                try_for_free_button.setVisibility(View.GONE);
                subscription_text.setVisibility(View.GONE);
                subscription_text_opened.setVisibility(View.VISIBLE);
                detailsButton.setVisibility(View.GONE);
                detailsButtonOpened.setVisibility(View.VISIBLE);
                termsLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.details_button_opened:
                try_for_free_button.setVisibility(View.VISIBLE);
                subscription_text.setVisibility(View.VISIBLE);
                subscription_text_opened.setVisibility(View.GONE);
                detailsButton.setVisibility(View.VISIBLE);
                detailsButtonOpened.setVisibility(View.GONE);
                termsLayout.setVisibility(View.GONE);
                break;
            case R.id.subscription_text:
                detailsButton.performClick();
                break;
            case R.id.subscription_text_opened:
                detailsButtonOpened.performClick();
                break;
            case R.id.try_for_free_button:
                AppEventsLogger logger1 = AppEventsLogger.newLogger(getApplicationContext());
                logger1.logEvent("Initiated Checkout");
                openPayment();
                break;
            case R.id.back_button:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Any state other than GONE counts as open, so INVISIBLE is treated as open too.
        if (webView_container.getVisibility() != View.GONE) {
            webView_container.setVisibility(View.GONE);
            webView.loadUrl("about:blank");

        } else {
            // When no web view is open, back shows the dialog instead of calling super, so the
            // activity does not finish here.
            RDTryPremiumDialog exit = new RDTryPremiumDialog(this, this);
            exit.show();
        }
    }
}
