/*
 * Calls ObyrMediationAdapter the way MAX would and checks the listener callbacks, screens and
 * server hits that result. The Max helper supplies the adapter, an activity, recording listeners
 * whose calls are read back by method name with await or take, and the ObyrAdServer that counts
 * hits per tracker. Tests read a tracker's count before acting and compare it after Max.settle, so
 * hits left by earlier tests do not matter. Time on the fullscreen screens is advanced with
 * Max.idle, and controls are found by class with Max.find. Private static flags are cleared by
 * reflection where a test needs the adapter's first-time path again.
 */
package com.applovin.mediation.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxAppOpenAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener;
import com.applovin.mediation.adapters.obyr.ObyrBidLog;
import com.applovin.mediation.adapters.obyr.ObyrControls;
import com.applovin.mediation.adapters.obyr.ObyrDebugPanel;
import com.applovin.mediation.adapters.obyr.ObyrFullscreenActivity;
import com.applovin.mediation.adapters.obyr.ObyrWebView;
import com.applovin.mediation.nativeAds.MaxNativeAd;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import obyr.example.Max;
import obyr.example.Params;
import obyr.server.ObyrAdServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The adapter's jobs, called as MAX calls them, against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ObyrMediationAdapterTest {

    /**
     * A new Max for each test, so listeners and recorded calls start out empty.
     */
    private Max max;
    private ObyrAdServer server;
    private ObyrMediationAdapter adapter;

    @Before
    public void setUp() throws Exception {
        max = new Max();
        server = Max.server();
        // The adapter is the one Max created; the cast gives access to the ObyrMediationAdapter
        // methods.
        adapter = (ObyrMediationAdapter) max.adapter;
        // Pings an earlier test fired land before this one counts.
        Max.settle();
    }

    @Test
    public void initializeFailsOnAnUnknownConfigAndTriesAgainLater() throws Exception {
        // initialized is a static AtomicBoolean, so it can be left true by an earlier test;
        // clearing it makes initialize go through its full path.
        Field initialized = ObyrMediationAdapter.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
        MaxAdapter.OnCompletionListener done = max.listener(MaxAdapter.OnCompletionListener.class);

        adapter.initialize(new Params("unknown-config"), max.activity, done);
        // await returns the recorded call's arguments; index 1 is the status and index 2 is the
        // message.
        Object[] failed = max.await("onCompletion");
        assertEquals(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, failed[1]);
        assertTrue((String) failed[2], ((String) failed[2]).contains("404"));

        // The second initialize succeeding shows that an earlier failure does not stop a later
        // attempt.
        adapter.initialize(new Params(Max.CONFIG), max.activity, done);
        assertEquals(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, max.await("onCompletion")[1]);
    }

    @Test
    public void collectSignalGivesTheBidRequestWithTheManifestsAppVersion() throws Exception {
        Params params = new Params(Max.CONFIG);
        params.format = MaxAdFormat.REWARDED;
        adapter.collectSignal(params, max.activity, max.listener(MaxSignalCollectionListener.class));
        JSONObject request = new JSONObject((String) max.await("onSignalCollected")[1]);
        // The bundle id and version come from the test app's manifest, not from Params.
        assertEquals("com.daltebex.mrbeanhillclimb", request.getJSONObject("app").getString("bundle"));
        assertEquals("1.10.18.46", request.getJSONObject("app").getString("ver"));
        // The tag id of the first impression is the ad unit id that Params carries.
        assertEquals("ad-unit-1", request.getJSONArray("imp").getJSONObject(0).getString("tagid"));
        // The bid log lists entries newest first, so entry 0 is this signal.
        assertEquals(ObyrBidLog.Kind.SIGNAL, ObyrBidLog.snapshot().get(0).kind);
    }

    @Test
    public void htmlInterstitialShowsAndClosesOnlyAfterItsDelayAndCountdown() throws Exception {
        // The billing-URL count before this ad, compared once the ad has closed.
        int burl = server.hits("burl");
        MaxInterstitialAdapterListener listener = max.listener(MaxInterstitialAdapterListener.class);
        Params params = new Params(Max.CONFIG);
        adapter.loadInterstitialAd(params, max.activity, listener);
        max.await("onInterstitialAdLoaded");
        adapter.showInterstitialAd(params, max.activity, listener);
        ActivityController<ObyrFullscreenActivity> screen = max.startedFullscreen();
        max.await("onInterstitialAdDisplayed");
        assertNotNull(Max.find(Max.root(screen), ObyrWebView.class));

        View close = Max.find(Max.root(screen), ObyrControls.CloseButton.class);
        // At 5.9 s the close button does not yet end the ad; 300 ms later, at 6.2 s, it does, so
        // the close becomes active between the two.
        Max.idle(5_900);
        close.performClick();
        assertFalse(screen.get().isFinishing());
        Max.idle(300);
        Max.closeScreen(screen, close);
        max.await("onInterstitialAdHidden");
        Max.settle();
        // Exactly one billing ping for the ad that was shown.
        assertEquals(burl + 1, server.hits("burl"));
    }

    @Test
    public void vastInterstitialDownloadsItsVideoAndFiresTheVideoTrackers() throws Exception {
        int start = server.hits("vast-start");
        int complete = server.hits("vast-complete");
        int closed = server.hits("vast-close");
        MaxInterstitialAdapterListener listener = max.listener(MaxInterstitialAdapterListener.class);
        Params params = new Params(Max.CONFIG);
        // The "formats" custom parameter asks for video, which makes the server return a VAST ad.
        params.custom.putString("formats", "video");
        adapter.loadInterstitialAd(params, max.activity, listener);
        max.await("onInterstitialAdLoaded");
        // The load is reported only once the video file is in the cache directory as an .mp4.
        assertTrue(cachedVideos() > 0);

        adapter.showInterstitialAd(params, max.activity, listener);
        ActivityController<ObyrFullscreenActivity> screen = max.startedFullscreen();
        max.await("onInterstitialAdDisplayed");
        Max.playVideo(screen);
        // After playback the screen shows a companion end card in an ObyrWebView.
        assertNotNull("companion end card", Max.find(Max.root(screen), ObyrWebView.class));
        Max.idle(3_100);
        Max.closeScreen(screen, Max.find(Max.root(screen), ObyrControls.CloseButton.class));
        max.await("onInterstitialAdHidden");
        Max.settle();
        assertEquals(start + 1, server.hits("vast-start"));
        assertEquals(complete + 1, server.hits("vast-complete"));
        // Each video tracker fires exactly once across play, completion and close.
        assertEquals(closed + 1, server.hits("vast-close"));
    }

    @Test
    public void rewardedHtmlGrantsTheServerParametersRewardOnlyAfterItsWatchTime() throws Exception {
        MaxRewardedAdapterListener listener = max.listener(MaxRewardedAdapterListener.class);
        Params params = new Params(Max.CONFIG);
        // Amount and currency come from the server parameters and reappear as the reward's amount
        // and label.
        params.server.putInt("amount", 7);
        params.server.putString("currency", "coins");
        adapter.loadRewardedAd(params, max.activity, listener);
        max.await("onRewardedAdLoaded");
        adapter.showRewardedAd(params, max.activity, listener);
        ActivityController<ObyrFullscreenActivity> screen = max.startedFullscreen();
        max.await("onRewardedAdDisplayed");

        View skip = Max.find(Max.root(screen), ObyrControls.SkipButton.class);
        Max.idle(14_000);
        // The skip button is still hidden at 14.0 s and visible by 15.1 s, so it appears between
        // the two.
        assertEquals(View.GONE, skip.getVisibility());
        Max.idle(1_100);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        Max.idle(2_100);
        Max.closeScreen(screen, Max.find(Max.root(screen), ObyrControls.CloseButton.class));
        MaxReward reward = (MaxReward) max.await("onUserRewarded")[1];
        assertEquals(7, reward.getAmount());
        assertEquals("coins", reward.getLabel());
        max.await("onRewardedAdHidden");
    }

    @Test
    public void rewardedInterstitialAndAppOpenLoadAndShowThroughTheirOwnListeners() throws Exception {
        MaxRewardedInterstitialAdapterListener rewarded = max.listener(MaxRewardedInterstitialAdapterListener.class);
        Params params = new Params(Max.CONFIG);
        // The same video params are reused for the app-open ad that follows.
        params.custom.putString("formats", "video");
        adapter.loadRewardedInterstitialAd(params, max.activity, rewarded);
        max.await("onRewardedInterstitialAdLoaded");
        adapter.showRewardedInterstitialAd(params, max.activity, rewarded);
        ActivityController<ObyrFullscreenActivity> screen = max.startedFullscreen();
        max.await("onRewardedInterstitialAdDisplayed");
        Max.playVideo(screen);
        Max.idle(2_100);
        Max.closeScreen(screen, Max.find(Max.root(screen), ObyrControls.CloseButton.class));
        max.await("onUserRewarded");
        max.await("onRewardedInterstitialAdHidden");

        MaxAppOpenAdapterListener appOpen = max.listener(MaxAppOpenAdapterListener.class);
        adapter.loadAppOpenAd(params, max.activity, appOpen);
        max.await("onAppOpenAdLoaded");
        adapter.showAppOpenAd(params, max.activity, appOpen);
        screen = max.startedFullscreen();
        max.await("onAppOpenAdDisplayed");
        // A back press does not finish the app-open screen.
        screen.get().onBackPressed();
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void bannerAndMrecAreSizedDisplayedWhenAttachedAndClickable() throws Exception {
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        for (MaxAdFormat format : new MaxAdFormat[]{MaxAdFormat.BANNER, MaxAdFormat.MREC}) {
            MaxAdViewAdapterListener listener = max.listener(MaxAdViewAdapterListener.class);
            adapter.loadAdViewAd(new Params(Max.CONFIG), format, max.activity, listener);
            View view = (View) max.await("onAdViewAdLoaded")[1];
            // Sizes are the format's dp size times density, rounded; a 320 dp banner at density
            // 2.0 gives 640 px.
            assertEquals(Math.round(format.getSize().getWidth() * density), view.getLayoutParams().width);
            assertEquals(Math.round(format.getSize().getHeight() * density), view.getLayoutParams().height);
            // Nothing is reported as displayed while the view is not attached, even after the
            // looper runs.
            Max.idle(0);
            assertNull(max.take("onAdViewAdDisplayed"));

            max.activity.addContentView(view, view.getLayoutParams());
            max.await("onAdViewAdDisplayed");
            ObyrWebView web = Max.find(view, ObyrWebView.class);
            // A tap comes first, so the navigation that follows is preceded by a user touch, as a
            // real click would be.
            Max.tap(web);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.trackerUrl("landing"));
            max.await("onAdViewAdClicked");
        }
    }

    @Test
    public void nativeAdCarriesItsAssetsAndReportsImpressionAndClick() throws Exception {
        int clicks = server.hits("native-click");
        int impressions = server.hits("native-impression");
        MaxNativeAdAdapterListener listener = max.listener(MaxNativeAdAdapterListener.class);
        adapter.loadNativeAd(new Params(Max.CONFIG), max.activity, listener);
        MaxNativeAd ad = (MaxNativeAd) max.await("onNativeAdLoaded")[1];
        assertEquals("Stand-in native ad", ad.getTitle());
        assertEquals("A body for the stand-in ad.", ad.getBody());
        assertEquals("Install", ad.getCallToAction());
        assertEquals("Stand-in Advertiser", ad.getAdvertiser());
        assertNotNull(ad.getIcon().getDrawable());
        // The media aspect ratio of 2.0 is checked to within 0.01.
        assertEquals(2.0f, ad.getMediaContentAspectRatio(), 0.01f);

        FrameLayout container = new FrameLayout(max.activity);
        TextView cta = new TextView(max.activity);
        container.addView(cta);
        // Registers the text view as the clickable element inside the container.
        ad.prepareForInteraction(Collections.singletonList(cta), container);
        // Attaching the container to the activity is what produces the impression.
        max.activity.addContentView(container, new FrameLayout.LayoutParams(-1, -2));
        max.await("onNativeAdDisplayed");
        cta.performClick();
        max.await("onNativeAdClicked");
        // The click opens the native landing URL through an activity start, seen on the activity's
        // shadow.
        assertTrue(shadowOf(max.activity).getNextStartedActivity().getDataString().endsWith("/landing/native"));
        Max.settle();
        assertEquals(clicks + 1, server.hits("native-click"));
        assertEquals(impressions + 1, server.hits("native-impression"));
    }

    @Test
    public void biddingWinLoadsTheHandedOverBidWithoutABidRequest() throws Exception {
        // Asks the server's bid route for a bid directly, the way MAX would before handing it
        // over.
        HttpsURLConnection post = (HttpsURLConnection) new URL(server.bidRoute(Max.CONFIG, "display")).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // The body carries an auction id and one impression with a 0.5 floor and a 320×480
            // banner.
            out.write(("{\"id\":\"auction-1\",\"imp\":[{\"id\":\"1\",\"bidfloor\":0.5,"
                    + "\"banner\":{\"w\":320,\"h\":480}}]}").getBytes(StandardCharsets.UTF_8));
        }
        Params params = new Params(Max.CONFIG);
        // Setting bidResponse makes the load use this bid instead of making its own bid request.
        params.bidResponse = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        MaxInterstitialAdapterListener listener = max.listener(MaxInterstitialAdapterListener.class);
        adapter.loadInterstitialAd(params, max.activity, listener);
        max.await("onInterstitialAdLoaded");
        ObyrBidLog.Entry newest = ObyrBidLog.snapshot().get(0);
        assertEquals(ObyrBidLog.Kind.MAX_WIN, newest.kind);
        // The newest log entry records a MAX win that holds a bid.
        assertEquals(ObyrBidLog.Status.BID, newest.status());

        adapter.showInterstitialAd(params, max.activity, listener);
        max.startedFullscreen();
        max.await("onInterstitialAdDisplayed");
    }

    @Test
    public void errorsReachMaxWithTheirCodes() throws Exception {
        MaxInterstitialAdapterListener interstitial = max.listener(MaxInterstitialAdapterListener.class);
        // Showing with nothing loaded fails as not ready.
        adapter.showInterstitialAd(new Params(Max.CONFIG), max.activity, interstitial);
        assertEquals(MaxAdapterError.AD_NOT_READY.getCode(), code(max.await("onInterstitialAdDisplayFailed")));

        Params floor = new Params(Max.CONFIG);
        // A floor of 5 gets no bid from the server, which reaches MAX as no fill.
        floor.custom.putString("floor", "5");
        adapter.loadInterstitialAd(floor, max.activity, interstitial);
        assertEquals(MaxAdapterError.NO_FILL.getCode(), code(max.await("onInterstitialAdLoadFailed")));

        Params broken = new Params(Max.CONFIG);
        // The endpoint points a banner load at the native bid route; the raw code -5208 is
        // expected.
        broken.custom.putString("endpoint", server.bidRoute(Max.CONFIG, "native"));
        adapter.loadAdViewAd(broken, MaxAdFormat.BANNER, max.activity, max.listener(MaxAdViewAdapterListener.class));
        assertEquals(-5208, code(max.await("onAdViewAdLoadFailed")));

        Params shortLived = new Params(Max.SHORT_CONFIG);
        adapter.loadInterstitialAd(shortLived, max.activity, interstitial);
        max.await("onInterstitialAdLoaded");
        // A real sleep of 1.1 s, not looper idling, lets the short-lived config's ad expire before
        // it is shown.
        Thread.sleep(1_100);
        adapter.showInterstitialAd(shortLived, max.activity, interstitial);
        assertEquals(MaxAdapterError.AD_EXPIRED.getCode(), code(max.await("onInterstitialAdDisplayFailed")));
    }

    @Test
    public void unparseableBidResponseShowsAsAFailureInTheBidLog() throws Exception {
        Params params = new Params(Max.CONFIG);
        // The tracker URL answers with something that is not a bid response.
        params.custom.putString("endpoint", server.trackerUrl("not-a-bid-route"));
        adapter.loadAdViewAd(params, MaxAdFormat.BANNER, max.activity, max.listener(MaxAdViewAdapterListener.class));
        assertEquals(-5208, code(max.await("onAdViewAdLoadFailed")));
        // That failed load is logged with the error status.
        assertEquals(ObyrBidLog.Status.ERROR, ObyrBidLog.snapshot().get(0).status());
    }

    @Test
    public void debugPanelListsNewestFirstOpensDetailsClearsAndObeysTheConfig() throws Exception {
        // Each test runs in a new Application, which the panel registers with again.
        Field installed = ObyrDebugPanel.class.getDeclaredField("installed");
        // The panel registers only once per process unless installed is cleared; the comment above
        // gives the reason.
        installed.setAccessible(true);
        installed.setBoolean(null, false);
        // initialize is what sets the panel up, so it runs before any corner taps.
        adapter.initialize(new Params(Max.CONFIG), max.activity, max.listener(MaxAdapter.OnCompletionListener.class));
        max.await("onCompletion");
        loadBanner(Max.LOCKED_CONFIG);
        // Banners from the locked config keep the gesture from opening the panel; the normal
        // config allows it.
        assertFalse(cornerTapsOpenAPanel());
        loadBanner(Max.CONFIG);
        assertTrue(cornerTapsOpenAPanel());
        ShadowDialog.getLatestDialog().dismiss();

        ObyrDebugPanel.show(max.activity);
        Max.idle(0);
        View panel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ListView list = Max.find(panel, ListView.class);
        // The panel's first row is the bid log's newest entry, and ids fall down the list.
        assertEquals(ObyrBidLog.snapshot().get(0), list.getAdapter().getItem(0));
        assertTrue(((ObyrBidLog.Entry) list.getAdapter().getItem(0)).id > ((ObyrBidLog.Entry) list.getAdapter().getItem(1)).id);
        // Clicking a row swaps the list for a scrolled detail text that names the endpoint.
        shadowOf(list).performItemClick(0);
        String detail = ((TextView) Max.find(panel, ScrollView.class).getChildAt(0)).getText().toString();
        assertTrue(detail, detail.contains("Endpoint: POST " + server.bidRoute(Max.CONFIG, "display")));

        ShadowDialog.getLatestDialog().onBackPressed();
        // Back from the detail returns to the list instead of closing the panel.
        assertEquals(View.VISIBLE, list.getVisibility());
        ObyrBidLog.clear();
        // Clearing the log reaches the list only once the looper runs.
        Max.idle(0);
        assertEquals(0, list.getAdapter().getCount());

        ShadowDialog.getLatestDialog().dismiss();
        ActivityController<Activity> rotated = Robolectric.buildActivity(Activity.class).setup();
        ObyrDebugPanel.show(rotated.get());
        Max.idle(0);
        Dialog open = ShadowDialog.getLatestDialog();
        // Destroying the activity that shows the panel must close the panel too.
        rotated.pause().stop().destroy();
        assertFalse("the panel closes with its activity", open.isShowing());
    }

    @Test
    public void onDestroyReleasesTheLoadedVideo() throws Exception {
        Params params = new Params(Max.CONFIG);
        params.custom.putString("formats", "video");
        adapter.loadInterstitialAd(params, max.activity, max.listener(MaxInterstitialAdapterListener.class));
        max.await("onInterstitialAdLoaded");
        long before = cachedVideos();
        adapter.onDestroy();
        // onDestroy deletes exactly one cached .mp4, the one for the loaded video.
        assertEquals(before - 1, cachedVideos());
    }

    private void loadBanner(String configId) throws Exception {
        adapter.loadAdViewAd(new Params(configId), MaxAdFormat.BANNER, max.activity, max.listener(MaxAdViewAdapterListener.class));
        max.await("onAdViewAdLoaded");
    }

    private boolean cornerTapsOpenAPanel() {
        Dialog before = ShadowDialog.getLatestDialog();
        View decor = max.activity.getWindow().getDecorView();
        int w = decor.getWidth();
        int h = decor.getHeight();
        // Taps 2 px inside each corner, clockwise from top left, the order ObyrCornerGesture
        // requires.
        for (int[] corner : new int[][]{{2, 2}, {w - 2, 2}, {w - 2, h - 2}, {2, h - 2}}) {
            long now = SystemClock.uptimeMillis();
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, corner[0], corner[1], 0));
            // 300 ms between taps puts the last tap 900 ms after the first, inside the gesture's
            // 3000 ms window.
            Max.idle(300);
        }
        Dialog after = ShadowDialog.getLatestDialog();
        // True only when a new dialog appeared and is showing, so an older dialog does not count.
        return after != before && after.isShowing();
    }

    private static int code(Object[] call) {
        // Argument 1 of the recorded failure callback is the MaxAdapterError.
        return ((MaxAdapterError) call[1]).getCode();
    }

    private static long cachedVideos() {
        // Counts the .mp4 files in the cache directory; a null listing counts as 0.
        File[] files = RuntimeEnvironment.getApplication().getCacheDir().listFiles((dir, name) -> name.endsWith(".mp4"));
        return files != null ? files.length : 0;
    }
}
