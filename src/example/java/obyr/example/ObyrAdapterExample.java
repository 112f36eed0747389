/*
 * Drives the MAX adapter through every ad format against the local ObyrAdServer, acting as MAX
 * through the Max helper's recording listeners and as Android by building each started fullscreen
 * activity and advancing the main looper. The single test runs numbered sections whose order
 * matters. Initialization comes first. The signal collected in section 2 is posted to the bid
 * route in section 10. The rewarded params of section 5 are shown again in section 11, and the
 * VAST params of section 4 are reloaded in section 13. After each shown ad, trackers() prints only
 * the tracker counts that grew since its last print.
 */
package obyr.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxAppOpenAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener;
import com.applovin.mediation.adapters.ObyrMediationAdapter;
import com.applovin.mediation.adapters.obyr.ObyrBidLog;
import com.applovin.mediation.adapters.obyr.ObyrControls;
import com.applovin.mediation.adapters.obyr.ObyrDebugPanel;
import com.applovin.mediation.adapters.obyr.ObyrFullscreenActivity;
import com.applovin.mediation.adapters.obyr.ObyrWebView;
import com.applovin.mediation.nativeAds.MaxNativeAd;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import obyr.server.ObyrAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the MAX adapter end to end: this plays MAX's part (and Android's, where Robolectric does
 * not) against the ad server stand-in, printing every callback MAX receives and the trackers hit.
 * Run: mvn -q test -Dtest=ObyrAdapterExample
 */
@RunWith(RobolectricTestRunner.class)
public class ObyrAdapterExample {

    /**
     * These are set at the start of run(), not in a constructor, so helpers such as cornerTaps and
     * trackers work only once run() has begun.
     */
    private Max max;
    private ObyrAdServer server;
    /**
     * This is the instance Max loaded by class name, cast to the concrete type; the cast fails if
     * Max.ADAPTER names another class.
     */
    private ObyrMediationAdapter adapter;

    @Test
    public void run() throws Exception {
        max = new Max();
        server = Max.server();
        adapter = (ObyrMediationAdapter) max.adapter;

        section("1. initialize with an unknown config id, then with a known one");
        // One recording listener serves both initializations. Each await removes the onCompletion
        // it finds, so the second await cannot be satisfied by the first call's record.
        MaxAdapter.OnCompletionListener done = max.listener(MaxAdapter.OnCompletionListener.class);
        // An unknown config id must still end in onCompletion, since await otherwise fails the
        // test after its 2000 retries.
        adapter.initialize(new Params("no-such-config"), max.activity, done);
        max.await("onCompletion");
        adapter.initialize(new Params(Max.CONFIG), max.activity, done);
        max.await("onCompletion");

        section("2. collectSignal");
        Params signalParams = new Params(Max.CONFIG);
        // Only the signal params set a format; every other Params here leaves it null.
        signalParams.format = MaxAdFormat.INTERSTITIAL;
        adapter.collectSignal(signalParams, max.activity, max.listener(MaxSignalCollectionListener.class));
        // Element 0 of an awaited call is the callback name, so index 1 is the first argument, the
        // signal string, which is kept for the bid post in section 10.
        String signal = (String) max.await("onSignalCollected")[1];

        section("3. interstitial, HTML bid (display outbids video)");
        MaxInterstitialAdapterListener interstitial = max.listener(MaxInterstitialAdapterListener.class);
        // No custom formats are set, so display and video both compete; the section title records
        // display as the winner.
        Params html = new Params(Max.CONFIG);
        adapter.loadInterstitialAd(html, max.activity, interstitial);
        max.await("onInterstitialAdLoaded");
        adapter.showInterstitialAd(html, max.activity, interstitial);
        // The show only asks Android to start an activity, which Robolectric does not run, so the
        // activity is built from the recorded intent before onInterstitialAdDisplayed is awaited.
        ActivityController<ObyrFullscreenActivity> screen = max.startedFullscreen();
        max.await("onInterstitialAdDisplayed");
        ObyrControls.CloseButton close = Max.find(Max.root(screen), ObyrControls.CloseButton.class);
        // Tapping close at once is checked on the next line: its visibility and whether the
        // activity began finishing are printed.
        close.performClick();
        System.out.println("close at start: " + visibility(close) + ", a tap finishes the ad: " + screen.get().isFinishing());
        Max.idle(3100);
        System.out.println("close after 3 s: " + visibility(close) + " (countdown)");
        // That makes 6.2 s in all, past the 5 s interstitial minDuration in the server's settings,
        // before the CTA and close are used.
        Max.idle(3100);
        Max.find(Max.root(screen), ObyrControls.CtaButton.class).performClick();
        // The CTA's started activity must be read here, before closeScreen destroys the fullscreen
        // activity.
        System.out.println("CTA opened " + shadowOf(screen.get()).getNextStartedActivity().getData());
        // This reuses the close button found at the start. closeScreen clicks it, then pauses,
        // stops and destroys the activity, after which onInterstitialAdHidden is awaited.
        Max.closeScreen(screen, close);
        max.await("onInterstitialAdHidden");
        trackers();

        section("4. interstitial, VAST bid");
        Params vast = new Params(Max.CONFIG);
        // formats set to video restricts the bid to video, giving a VAST ad. Cached .mp4 files are
        // counted between load and show.
        vast.custom.putString("formats", "video");
        adapter.loadInterstitialAd(vast, max.activity, interstitial);
        max.await("onInterstitialAdLoaded");
        System.out.println("videos cached: " + cachedVideos());
        adapter.showInterstitialAd(vast, max.activity, interstitial);
        screen = max.startedFullscreen();
        // playVideo reports a 15 s duration, seeks to 4, 8 and 12 s with 200 ms idles, prints
        // close visibility at 12 s and fires completion. The end card is then looked up as an
        // ObyrWebView.
        Max.playVideo(screen);
        System.out.println("end card: " + (Max.find(Max.root(screen), ObyrWebView.class) != null ? "companion shown" : "none"));
        Max.idle(3100);
        Max.closeScreen(screen, Max.find(Max.root(screen), ObyrControls.CloseButton.class));
        max.await("onInterstitialAdHidden");
        trackers();

        section("5. rewarded, HTML bid: the reward waits for 15 s of watch time");
        MaxRewardedAdapterListener rewarded = max.listener(MaxRewardedAdapterListener.class);
        Params reward = new Params(Max.CONFIG);
        // Amount and currency go in the server bundle, the dashboard's side, not in the app's
        // custom bundle.
        reward.server.putInt("amount", 5);
        reward.server.putString("currency", "coins");
        adapter.loadRewardedAd(reward, max.activity, rewarded);
        max.await("onRewardedAdLoaded");
        adapter.showRewardedAd(reward, max.activity, rewarded);
        screen = max.startedFullscreen();
        max.await("onRewardedAdDisplayed");
        ObyrControls.SkipButton skip = Max.find(Max.root(screen), ObyrControls.SkipButton.class);
        // 10 s matches the rewarded minDuration in the settings. The next print reads the
        // countdown text and skip visibility at that point, and 5.1 s more passes the 15 s watch
        // time in the title.
        Max.idle(10_000);
        System.out.println("after 10 s: " + Max.find(Max.root(screen), ObyrControls.CountdownTimer.class).getText() + ", skip " + visibility(skip));
        Max.idle(5_100);
        System.out.println("after 15 s: skip " + visibility(skip));
        skip.performClick();
        Max.idle(2_100);
        // The close button is looked up fresh after the skip and the 2.1 s idle rather than
        // reused.
        Max.closeScreen(screen, Max.find(Max.root(screen), ObyrControls.CloseButton.class));
        max.await("onRewardedAdHidden");
        trackers();

        section("6. rewarded interstitial, VAST bid");
        MaxRewardedInterstitialAdapterListener rewardedInterstitial = max.listener(MaxRewardedInterstitialAdapterListener.class);
        Params rewardVideo = new Params(Max.CONFIG);
        rewardVideo.server.putInt("amount", 2);
        rewardVideo.server.putString("currency", "gems");
        rewardVideo.custom.putString("formats", "video");
        adapter.loadRewardedInterstitialAd(rewardVideo, max.activity, rewardedInterstitial);
        max.await("onRewardedInterstitialAdLoaded");
        adapter.showRewardedInterstitialAd(rewardVideo, max.activity, rewardedInterstitial);
        screen = max.startedFullscreen();
        Max.playVideo(screen);
        Max.idle(2_100);
        Max.closeScreen(screen, Max.find(Max.root(screen), ObyrControls.CloseButton.class));
        max.await("onRewardedInterstitialAdHidden");
        trackers();

        section("7. app open");
        MaxAppOpenAdapterListener appOpen = max.listener(MaxAppOpenAdapterListener.class);
        Params open = new Params(Max.CONFIG);
        adapter.loadAppOpenAd(open, max.activity, appOpen);
        max.await("onAppOpenAdLoaded");
        adapter.showAppOpenAd(open, max.activity, appOpen);
        screen = max.startedFullscreen();
        // Unlike the VAST sections, app open awaits its displayed callback before the video is
        // played.
        max.await("onAppOpenAdDisplayed");
        Max.playVideo(screen);
        Max.idle(3_100);
        Max.closeScreen(screen, Max.find(Max.root(screen), ObyrControls.CloseButton.class));
        max.await("onAppOpenAdHidden");
        trackers();

        section("8. banner and MREC");
        for (MaxAdFormat format : new MaxAdFormat[]{MaxAdFormat.BANNER, MaxAdFormat.MREC}) {
            // Each format gets its own recording listener, and each await takes its call off the
            // shared record.
            MaxAdViewAdapterListener adView = max.listener(MaxAdViewAdapterListener.class);
            adapter.loadAdViewAd(new Params(Max.CONFIG), format, max.activity, adView);
            // The loaded view arrives as the first argument. Its layout params give the pixel size
            // printed next and are reused to attach it, and displayed is awaited only after
            // attaching.
            View view = (View) max.await("onAdViewAdLoaded")[1];
            System.out.println(format.getLabel() + " view " + view.getLayoutParams().width + "x" + view.getLayoutParams().height + " px");
            max.activity.addContentView(view, view.getLayoutParams());
            max.await("onAdViewAdDisplayed");
            ObyrWebView web = Max.find(view, ObyrWebView.class);
            Max.tap(web);
            // Robolectric's WebView does not navigate by itself, so after the touch a navigation
            // to a tracker URL is fed straight to the view's client before the click callback is
            // awaited.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.trackerUrl("landing"));
            max.await("onAdViewAdClicked");
        }
        trackers();

        section("9. native");
        MaxNativeAdAdapterListener nativeListener = max.listener(MaxNativeAdAdapterListener.class);
        adapter.loadNativeAd(new Params(Max.CONFIG), max.activity, nativeListener);
        MaxNativeAd nativeAd = (MaxNativeAd) max.await("onNativeAdLoaded")[1];
        System.out.println("title \"" + nativeAd.getTitle() + "\", body \"" + nativeAd.getBody() + "\", CTA \""
                + nativeAd.getCallToAction() + "\", advertiser \"" + nativeAd.getAdvertiser() + "\", icon "
                + size(nativeAd.getIcon()) + ", main image " + size(nativeAd.getMainImage()));
        FrameLayout container = new FrameLayout(max.activity);
        TextView cta = new TextView(max.activity);
        cta.setText(nativeAd.getCallToAction());
        container.addView(cta);
        // Only the CTA text view is registered as clickable inside the container, and the
        // container is attached to the game activity before displayed is awaited.
        nativeAd.prepareForInteraction(Arrays.asList(cta), container);
        max.activity.addContentView(container, new FrameLayout.LayoutParams(-1, -2));
        max.await("onNativeAdDisplayed");
        cta.performClick();
        // The click's started activity is read from the game activity, not from a fullscreen one.
        System.out.println("click opened " + shadowOf(max.activity).getNextStartedActivity().getData());
        trackers();

        section("10. bidding win: MAX hands over the bid response for the signal of 2.");
        // The raw section 2 signal is posted as UTF-8 to the display bid route over TLS, using the
        // socket factory Max installed as the default.
        HttpsURLConnection post = (HttpsURLConnection) new URL(server.bidRoute(Max.CONFIG, "display")).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(signal.getBytes(StandardCharsets.UTF_8));
        }
        Params win = new Params(Max.CONFIG);
        // The response body becomes bidResponse, which this Params then hands to the interstitial
        // load.
        win.bidResponse = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        adapter.loadInterstitialAd(win, max.activity, interstitial);
        max.await("onInterstitialAdLoaded");
        adapter.showInterstitialAd(win, max.activity, interstitial);
        screen = max.startedFullscreen();
        max.await("onInterstitialAdDisplayed");
        // 6.2 s, as in section 3, passes the 5 s minimum before closing.
        Max.idle(6_200);
        Max.closeScreen(screen, Max.find(Max.root(screen), ObyrControls.CloseButton.class));
        max.await("onInterstitialAdHidden");
        trackers();

        section("11. errors");
        // The rewarded params from section 5 are shown again with no new load, and a display
        // failure is what is awaited.
        adapter.showRewardedAd(reward, max.activity, rewarded);
        max.await("onRewardedAdDisplayFailed");
        Params floor = new Params(Max.CONFIG);
        // A floor of 5 is above every maxPrice in the settings, 3.0 at most, and a load failure is
        // awaited.
        floor.custom.putString("floor", "5");
        adapter.loadInterstitialAd(floor, max.activity, interstitial);
        max.await("onInterstitialAdLoadFailed");
        Params broken = new Params(Max.CONFIG);
        // The banner load is pointed at the native bid route, and the awaited outcome is a load
        // failure.
        broken.custom.putString("endpoint", server.bidRoute(Max.CONFIG, "native"));
        MaxAdViewAdapterListener failing = max.listener(MaxAdViewAdapterListener.class);
        adapter.loadAdViewAd(broken, MaxAdFormat.BANNER, max.activity, failing);
        max.await("onAdViewAdLoadFailed");
        Params shortLived = new Params(Max.SHORT_CONFIG);
        adapter.loadInterstitialAd(shortLived, max.activity, interstitial);
        max.await("onInterstitialAdLoaded");
        // SHORT_CONFIG's bids live 1 s. Thread.sleep is wall-clock time, unlike Max.idle, which
        // moves only looper time, so 1.1 s passes in real time before the show.
        Thread.sleep(1_100);
        adapter.showInterstitialAd(shortLived, max.activity, interstitial);
        max.await("onInterstitialAdDisplayFailed");

        section("12. debug panel");
        ObyrDebugPanel.show(max.activity);
        // Running the main looper once lets anything the show posted happen before the latest
        // dialog is read.
        Max.idle(0);
        View panel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ListView list = Max.find(panel, ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ObyrBidLog.Entry entry = (ObyrBidLog.Entry) list.getAdapter().getItem(i);
            System.out.println("  " + entry.label + ": " + entry.summary());
        }
        // Clicking row 0 fills the ScrollView, whose first child is the detail TextView; the print
        // cuts it at 600 characters.
        shadowOf(list).performItemClick(0);
        String detail = ((TextView) Max.find(panel, ScrollView.class).getChildAt(0)).getText().toString();
        System.out.println("detail of the newest entry:\n" + detail.substring(0, Math.min(600, detail.length())) + "…");
        // Back is pressed on the dialog before Clear is looked up in the same decor view.
        ShadowDialog.getLatestDialog().onBackPressed();
        findText(panel, "Clear").performClick();
        Max.idle(0);
        System.out.println("after Clear: " + list.getAdapter().getCount() + " rows");
        // cornerTaps compares the latest dialog before and after, so the open panel is dismissed
        // first.
        ShadowDialog.getLatestDialog().dismiss();
        System.out.println("corner taps while the config allows the menu open the panel: " + cornerTaps());
        ShadowDialog.getLatestDialog().dismiss();
        // This banner load is the only use of LOCKED_CONFIG, whose settings set allowDebugMenu to
        // false, and the same corner taps follow it.
        adapter.loadAdViewAd(new Params(Max.LOCKED_CONFIG), MaxAdFormat.BANNER, max.activity, max.listener(MaxAdViewAdapterListener.class));
        max.await("onAdViewAdLoaded");
        System.out.println("corner taps after a config that forbids it: " + cornerTaps());

        section("13. onDestroy");
        // Reloading the VAST params caches a video again, so the .mp4 counts on either side of
        // onDestroy can differ.
        adapter.loadInterstitialAd(vast, max.activity, interstitial);
        max.await("onInterstitialAdLoaded");
        System.out.println("videos cached before onDestroy: " + cachedVideos());
        adapter.onDestroy();
        System.out.println("videos cached after onDestroy: " + cachedVideos());
    }

    /** Taps the four corners of the game's screen, clockwise from the top left; true if a panel opened. */
    private boolean cornerTaps() {
        // The dialog from before the taps is kept, so a true result needs a different dialog that
        // is also showing; an unchanged or dismissed one gives false.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        View decor = max.activity.getWindow().getDecorView();
        // Corners sit 2 px inside the decor view's edges; for example, a 320 by 480 view is tapped
        // at (2,2), (318,2), (318,478) and (2,478).
        float[][] corners = {{2, 2}, {decor.getWidth() - 2, 2}, {decor.getWidth() - 2, decor.getHeight() - 2}, {2, decor.getHeight() - 2}};
        for (float[] corner : corners) {
            long now = SystemClock.uptimeMillis();
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, corner[0], corner[1], 0));
            // Each tap is a down and an up 50 ms apart, dispatched from the decor root so that any
            // touch interception along the view tree applies.
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, corner[0], corner[1], 0));
            // 300 ms of looper time passes before the next corner.
            Max.idle(300);
        }
        android.app.Dialog after = ShadowDialog.getLatestDialog();
        return after != before && after.isShowing();
    }

    private static View findText(View root, String text) {
        // contentEquals compares character by character against any CharSequence, so styled text
        // still matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // With no match the result is null, so a caller that clicks the result throws.
        return null;
    }

    private static void section(String title) {
        System.out.println("\n== " + title);
    }

    /**
     * Holds the last snapshot of hit counts per tracker name, sorted by name. It starts empty, so
     * the first print counts every hit.
     */
    private java.util.Map<String, Integer> counted = new java.util.TreeMap<>();

    /** Prints the trackers the stand-in counted since the last print. */
    private void trackers() throws Exception {
        // settle returns once the server's counts have held still for 0.5 s, or after 100 rounds,
        // so pings sent from background threads are included.
        Max.settle();
        java.util.Map<String, Integer> now = server.hits();
        StringBuilder hits = new StringBuilder();
        now.forEach((name, count) -> {
            int before = counted.getOrDefault(name, 0);
            // Only names whose count grew are listed, with the difference; for example, 3 before
            // and 5 now prints as name x2.
            if (count > before) hits.append(hits.length() > 0 ? ", " : "").append(name).append(" x").append(count - before);
        });
        // The whole snapshot replaces the old one, so the next call reports growth from this
        // point.
        counted = now;
        System.out.println("trackers hit: " + hits);
    }

    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }

    private static String size(MaxNativeAd.MaxNativeAdImage image) {
        // Prints none when the image or its drawable is null; otherwise it prints the intrinsic
        // size, which is -1 for drawables that have none.
        return image != null && image.getDrawable() != null
                ? image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight() : "none";
    }

    private static long cachedVideos() {
        // Only .mp4 files directly inside the app's cache directory are counted. listFiles returns
        // null when the directory cannot be listed, which is counted as 0.
        File[] files = org.robolectric.RuntimeEnvironment.getApplication().getCacheDir().listFiles((dir, name) -> name.endsWith(".mp4"));
        return files != null ? files.length : 0;
    }
}
