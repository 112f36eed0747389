/*
 * Drives the interstitial adapter end to end against a local bidder and the bid log, checking
 * which media a load asks for, which bid gets shown and how long the close button stays locked.
 * Each test loads through the adapter and waits for a listener callback by name with max.await.
 * Shows are checked by taking the started fullscreen activity and looking at its views. setUp
 * rebuilds max, adapter and listener before every test.
 */
package com.applovin.mediation.adapters.obyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapters.ObyrMediationAdapter;

import java.util.ArrayList;
import java.util.List;

import obyr.example.Max;
import obyr.example.Params;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The formats option, the ranking of bids with its fallback, and the close countdown option. */
@RunWith(RobolectricTestRunner.class)
public class ObyrAuctionRulesTest {

    /**
     * Minimal InLine VAST with a 10-second linear creative; %s is filled with the media URL, so
     * the bidder can point the video at a path it serves or at one that answers 404.
     */
    private static final String VAST = "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear><Duration>00:00:10</Duration>"
            + "<MediaFiles><MediaFile type=\"video/mp4\">%s</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";

    private Max max;
    private ObyrMediationAdapter adapter;
    private MaxInterstitialAdapterListener listener;

    @Before
    public void setUp() throws Exception {
        max = new Max();
        adapter = (ObyrMediationAdapter) max.adapter;
        listener = max.listener(MaxInterstitialAdapterListener.class);
    }

    /**
     * Loads one interstitial with the given formats value and returns the labels the bid log holds
     * for that load, one per bid request sent, in log order.
     */
    private List<String> requestsOf(String formats) throws Exception {
        Params params = new Params(Max.CONFIG);
        // The trace label tags this load's log entries; the filter below matches on it plus "#",
        // so entries traced under other labels are left out.
        params.localExtras.put(ObyrAd.TRACE_LABEL_EXTRA, "formats-" + formats);
        params.custom.putString("formats", formats);
        adapter.loadInterstitialAd(params, max.activity, listener);
        max.await("onInterstitialAdLoaded");
        List<String> labels = new ArrayList<>();
        for (ObyrBidLog.Entry entry : ObyrBidLog.snapshot()) {
            if (entry.trace.startsWith("formats-" + formats + "#")) labels.add(entry.label);
        }
        return labels;
    }

    @Test
    public void formatsChooseTheRequestedMedia() throws Exception {
        // The value is matched regardless of case: "Banner" asks only for banner media, and
        // "video" only for video.
        assertEquals(List.of("INTER, banner"), requestsOf("Banner"));
        assertEquals(List.of("INTER, video"), requestsOf("video"));
        // "both" sends one request per media, two in all, and an unknown value such as "sideways"
        // is expected to do the same.
        assertEquals(2, requestsOf("both").size());
        assertEquals(2, requestsOf("sideways").size());
    }

    @Test
    public void theBestBidWinsAnUnusableOneFallsBackAndANoBidOutweighsAnError() throws Exception {
        // What the bidder answers: the path of the video's media, then the banner's and the video's status.
        String[] answer = {"/video.mp4", "200", "200"};
        // A one-element array lets the lambda read the server's own URL, which exists only after
        // the constructor returns; the lambda runs only on requests, so bidder[0] is set by then.
        LocalServer[] bidder = new LocalServer[1];
        bidder[0] = new LocalServer(request -> {
            if (request.startsWith("/video.mp4")) return "200\nvideo";
            if (!request.startsWith("/bid")) return "404\n";
            // Video and banner bid requests are told apart by a "video" key in the JSON body; the
            // matching answer slot gives the status, and anything but 200 is sent with an empty
            // body.
            boolean video = request.contains("\"video\"");
            String status = answer[video ? 2 : 1];
            if (!status.equals("200")) return status + "\n";
            // The video bid quotes price 3 and the banner bid price 1, so when both are usable the
            // video should win.
            String adm = video ? String.format(VAST, bidder[0].url(answer[0])) : "<a href=\"https://l.example/\">ad</a>";
            return "200\n{\"seatbid\":[{\"bid\":[{\"price\":" + (video ? 3 : 1) + ",\"adm\":" + JSONObject.quote(adm) + "}]}]}";
        });
        try {
            Params params = new Params(Max.CONFIG);
            params.custom.putString("endpoint", bidder[0].url("/bid"));
            // Case one serves the video media, so the higher video bid is shown; case two points
            // the VAST at a path that answers 404, so the video is unusable and the banner's HTML
            // is shown instead.
            for (String[] kase : new String[][]{{"/video.mp4", "video"}, {"/missing.mp4", "html"}}) {
                answer[0] = kase[0];
                adapter.loadInterstitialAd(params, max.activity, listener);
                max.await("onInterstitialAdLoaded");
                adapter.showInterstitialAd(params, max.activity, listener);
                ActivityController<ObyrFullscreenActivity> screen = max.startedFullscreen();
                max.await("onInterstitialAdDisplayed");
                // A VideoView in the fullscreen's view tree marks a video ad; without one the ad
                // counts as HTML.
                assertEquals(kase[1], Max.find(Max.root(screen), android.widget.VideoView.class) != null ? "video" : "html");
            }

            // Banner now answers 204 (no bid) and video 500 (error); NO_FILL is expected, so the
            // no-bid decides the error code rather than the server error.
            answer[1] = "204";
            answer[2] = "500";
            adapter.loadInterstitialAd(params, max.activity, listener);
            assertEquals(MaxAdapterError.NO_FILL.getCode(), ((MaxAdapterError) max.await("onInterstitialAdLoadFailed")[1]).getCode());
        } finally {
            bidder[0].stop();
        }
    }

    /** Shows an HTML interstitial with that close_countdown_ms; true if the close works after waitMs. */
    private boolean closesAfter(String countdown, long waitMs) throws Exception {
        Params params = new Params(Max.CONFIG);
        params.custom.putString("formats", "banner");
        params.custom.putString("close_countdown_ms", countdown);
        adapter.loadInterstitialAd(params, max.activity, listener);
        max.await("onInterstitialAdLoaded");
        adapter.showInterstitialAd(params, max.activity, listener);
        ActivityController<ObyrFullscreenActivity> screen = max.startedFullscreen();
        // Only after waitMs of idling is the close clicked, so the two waits of each pair below
        // bracket the moment the countdown ends.
        Max.idle(waitMs);
        Max.find(Max.root(screen), ObyrControls.CloseButton.class).performClick();
        // True when the click made the activity start finishing, meaning the countdown had already
        // ended.
        return screen.get().isFinishing();
    }

    @Test
    public void closeCountdownIsClampedAndFallsBackToThreeSeconds() throws Exception {
        // "0" must be closable by 3.05 s; "45000" is still locked at 32.9 s but closable at 33.1
        // s, so it ends near 33 s rather than 45 s; "2.5" is locked at 5.9 s and closable at 6.1
        // s.
        assertTrue(closesAfter("0", 3_050));
        assertFalse(closesAfter("45000", 32_900));
        assertTrue(closesAfter("45000", 33_100));
        assertFalse(closesAfter("2.5", 5_900));
        assertTrue(closesAfter("2.5", 6_100));
    }
}
