/*
 * Shows one ad fullscreen, either a video in a VideoView or HTML in an ObyrWebView, with a layer
 * of controls on top. show() parks a Session in the static SESSIONS map under a random key and
 * starts the activity, and onCreate takes the session back out of the map. onCreate builds the
 * creative and then the controls, and fires the impression. From then on, runnables on a
 * main-thread Handler drive the video clock, the rewarded HTML clock and the close ring. The close
 * goes through two steps, revealClose and then enableClose, and the close button, back and
 * mraid.close all finish the activity only after that. onDestroy clears the pending runnables,
 * releases the views and reports onHidden once.
 */
package com.applovin.mediation.adapters.obyr;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * The fullscreen player.
 *
 * <p>One activity, two ad types, differing only in how the creative is shown: video
 * plays in a {@link VideoView}, HTML runs in a {@link ObyrWebView}. The close button,
 * the countdown and the reward rules are shared by both.
 */
public final class ObyrFullscreenActivity extends Activity {

    /**
     * After a rewarded end card appears, showRewardedEndCard waits this long and then enables the
     * close directly, with no ring.
     */
    private static final long END_CARD_CLOSE_DELAY_MS = 2000L;
    /**
     * Non-rewarded HTML waits this long before revealClose starts the close ring.
     */
    private static final long HTML_CLOSE_DELAY_MS = 3000L;
    /**
     * Rewarded HTML watch time needed for the reward. htmlReward compares htmlWatchedMs against
     * it, and the countdown also uses it as the total.
     */
    private static final long HTML_REWARDED_CLOSE_DELAY_MS = 15000L;
    /**
     * Wait before the single second attempt in lookUpLandingPage.
     */
    private static final long LANDING_RETRY_MS = 1500L;
    private static final int BADGE_DP = 16;
    private static final int BADGE_MARGIN_DP = 10;

    /**
     * Intent extra that carries the SESSIONS key from show() to onCreate.
     */
    private static final String EXTRA_SESSION = "obyr_session";

    /** Sessions awaiting an Activity, keyed by id. */
    private static final Map<String, Session> SESSIONS = new HashMap<>();

    /** Stores the session and starts the activity that shows it. */
    public static void show(Activity host, ObyrAd ad, boolean rewarded, Callbacks callbacks) {
        // A fresh random key per show, so two pending shows never share a map entry.
        String key = UUID.randomUUID().toString();
        // The map is static and shared, so every access to it locks on the map itself.
        synchronized (SESSIONS) {
            SESSIONS.put(key, new Session(ad, rewarded, callbacks));
        }
        // If the activity cannot start, no onCreate will ever remove the entry. It is removed
        // here, and the failure goes to the host instead of onShown.
        try {
            Intent intent = new Intent(host, ObyrFullscreenActivity.class);
            intent.putExtra(EXTRA_SESSION, key);
            host.startActivity(intent);
        } catch (Throwable t) {
            synchronized (SESSIONS) {
                SESSIONS.remove(key);
            }
            callbacks.onShowFailed("Cannot start ObyrFullscreenActivity: " + t);
        }
    }

    // The session this activity shows
    private Session session;

    // -------------------------------------------------------------------------
    // shared state
    // -------------------------------------------------------------------------

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Holds the creative and every control. The order of addView calls sets the stacking, and end
     * cards are later inserted just below the close button. applyInsets pads it.
     */
    private FrameLayout root;

    /** Countdown, mute and skip controls, on the side opposite the close button. */
    private LinearLayout topRow;

    /** Advertiser name and CTA button along the bottom. */
    private LinearLayout ctaBar;
    /**
     * Starts with ctaLabel(null) and is relabelled by setCtaAvailable once a destination is known.
     */
    private ObyrControls.CtaButton ctaButton;
    private boolean ctaAvailable;

    /** The close button. */
    private ObyrControls.CloseButton closeButton;
    /**
     * Chosen at random for non-rewarded shows only. Rewarded shows keep it false, so their close
     * sits at END and the top row at START.
     */
    private boolean closeLeft;
    /** The close button has been revealed. */
    private boolean revealed;
    /** The close button can be used. */
    private boolean eligible;
    /**
     * System.nanoTime at onCreate, the base that ObyrDebug.elapsed measures from for the log
     * timings.
     */
    private long shownAt;

    /** The rewarded skip. Video ads do not use this one. */
    private ObyrControls.SkipButton skip;

    /** Time left until the video ends or the reward is granted. */
    private ObyrControls.CountdownTimer countdown;

    /** The video progress line, shown only for video ads. */
    private ObyrControls.ProgressBar progress;

    /** Progress and reward timer tick. */
    private static final long TICK_MS = 100L;
    /** Close ring animation tick. */
    private static final long RING_TICK_MS = 33L;

    /** The landing page found in the HTML creative. */
    private String landingUrl;

    /**
     * Keeps grantReward from calling onRewarded more than once per show.
     */
    private boolean rewardGiven;

    // -------------------------------------------------------------------------
    // the creative
    // -------------------------------------------------------------------------

    private ObyrWebView webView;

    /** The HTML rewarded time, counting only time the ad was actually up. */
    private long htmlWatchedMs;
    /**
     * Uptime of the last countHtmlTime call, or of the last onResume, so an interval never spans a
     * pause.
     */
    private long htmlTickAt;
    /**
     * True between onResume and onPause. countHtmlTime only adds time while it is set.
     */
    private boolean resumed;

    /**
     * Non-null only for video ads. onDestroy stops it and sets it to null, and the ticker checks
     * for that.
     */
    private VideoView videoView;
    /**
     * Captured in onPrepared so that applyVolume can reach the player. It stays null until the
     * first prepare.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Toggled by the mute button and applied again on every prepare, so the choice survives a
     * re-prepare.
     */
    private boolean muted;

    /** VAST progress: start and each quartile fire only once. */
    private boolean started;
    /**
     * Number of quartile events already fired, 0 to 3. It also indexes the next event name in the
     * arrays used by the ticker and onVideoFinished.
     */
    private int lastQuartile;
    /**
     * Set once by onVideoFinished. It stops the ticker and suppresses later mute, pause and resume
     * tracking.
     */
    private boolean videoEnded;
    /** True once the end card has been shown. */
    private boolean endCardShown;

    /**
     * Created at most once, by showCompanion. When set, it is the view the end card uses.
     */
    private ObyrWebView companionView;

    /** Where to resume the video after a pause. */
    private int resumeAt;

    /** So the companion view is only counted once. */
    private boolean companionViewed;

    /**
     * The video clock: updates the progress line and countdown, fires quartiles and
     * reveals the close once the skip offset is reached.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker posts itself again at the end of each run, so returning here ends the
            // loop: once the video has finished, or once onDestroy has cleared videoView.
            if (videoEnded || videoView == null) {
                return;
            }
            // Both values are in ms. The duration can still be zero or negative before it is
            // known, which the duration > 0 checks below guard against.
            int at = videoView.getCurrentPosition();
            int duration = videoView.getDuration();
            ObyrVast meta = session.ad.vast;

            if (progress != null) {
                progress.setProgress(at, duration);
            }

            if (!videoEnded) {
                // The countdown stays hidden from setUpTopRow until the first tick with a known
                // duration. It then shows the time left against the full length.
                if (countdown != null && duration > 0) {
                    countdown.setVisibility(View.VISIBLE);
                    countdown.setRemaining(duration - at, duration);
                }

                // Fire every quartile passed so far, in order.
                if (duration > 0) {
                    String[] eventNames = {"firstQuartile", "midpoint", "thirdQuartile"};
                    // Can fire several quartiles in one tick. With duration 20000 and lastQuartile
                    // 0, the thresholds are 5000, 10000 and 15000. At position 11000 it fires
                    // firstQuartile and midpoint, then stops with lastQuartile 2.
                    while (lastQuartile < 3 && at >= duration * (lastQuartile + 1) / 4) {
                        ObyrDebug.event(session.ad.trace, "VIDEO", eventNames[lastQuartile] + " at " + at + " / " + duration + " ms");
                        track(eventNames[lastQuartile]);
                        lastQuartile++;
                    }
                }

                // Only non-rewarded video reveals the close at the VAST skip offset, and a
                // negative offset means there is none. revealClose ignores later calls, so this is
                // safe to repeat every tick. Rewarded video gets its close only through the end
                // card.
                if (!session.rewarded && meta.skipOffsetMs >= 0 && at >= meta.skipOffsetMs) {
                    revealClose();
                }
            }
            // Runs every TICK_MS until onPause, a player error or onVideoFinished removes it.
            handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * The built-in end card's CTA, kept only for HTML ads so that a landing page found late can
     * label and show it.
     */
    private ObyrControls.CtaButton endCardCta;
    /**
     * Whichever view serves as the end card, the companion or the built-in card. It is built once
     * and then only shown again.
     */
    private View endCard;
    /**
     * Makes onDestroy report onHidden and destroy the ad at most once.
     */
    private boolean hiddenReported;

    /** Counts rewarded HTML watch time; grants the reward and shows the skip once it runs out. */
    private final Runnable htmlReward = new Runnable() {
        @Override
        public void run() {
            // Counts the interval just passed before working out what is left. With the activity
            // resumed the whole time, left reaches 0 after about 150 ticks of 100 ms. Time spent
            // paused adds nothing, so a 5 s pause delays the reward by 5 s.
            countHtmlTime();
            long left = HTML_REWARDED_CLOSE_DELAY_MS - htmlWatchedMs;
            countdown.setRemaining(left, HTML_REWARDED_CLOSE_DELAY_MS);
            // When the time runs out, the reward is granted and the loop ends because this
            // runnable no longer posts itself. The skip appears only if no end card is up yet.
            if (left <= 0) {
                grantReward();
                countdown.setVisibility(View.GONE);
                if (!endCardShown) {
                    skip.show();
                }
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    // -------------------------------------------------------------------------
    // lifecycle
    // -------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // Removing the entry means each session is taken by exactly one activity instance. A
        // second onCreate with the same intent finds nothing.
        String key = getIntent().getStringExtra(EXTRA_SESSION);
        synchronized (SESSIONS) {
            session = key != null ? SESSIONS.remove(key) : null;
        }
        // With no session there is nothing to show. The activity finishes without callbacks, and
        // onDestroy skips reporting because session stays null.
        if (session == null) {
            finish();
            return;
        }
        shownAt = System.nanoTime();
        ObyrDebug.event(session.ad.trace, "SHOW", "Fullscreen opened (" + (session.ad.isVideo() ? "video" : "HTML") + (session.rewarded ? ", rewarded" : "") + ")");

        // Lock the orientation to what the creative was built for.
        setRequestedOrientation(session.ad.landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        ObyrDebug.event(session.ad.trace, "SHOW", "Orientation locked to " + (session.ad.landscape ? "landscape" : "portrait"));

        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The root fills the window and pads itself inside the insets.
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        hideSystemBars();
        // Pads root inside the system bars and cutout so the controls stay reachable. The insets
        // are returned unchanged.
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                applyInsets(insets);
                return insets;
            }
        });

        // The creative first, controls on top
        if (session.ad.isVideo()) {
            // The creative is added first, so it sits beneath every control.
            setUpVideo(root);
        } else {
            setUpHtml(root);
        }

        // The order of the adds below sets the stacking: CTA bar, progress line, top row, badge,
        // and the close button on top.
        setUpCtaBar(root);
        if (session.ad.isVideo()) {
            progress = new ObyrControls.ProgressBar(this);
            root.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(3), Gravity.BOTTOM));
        }
        // A new Random per show picks the side, and rewarded shows always get false.
        closeLeft = !session.rewarded && new Random().nextBoolean();
        setUpTopRow(root);
        root.addView(ObyrBadge.create(this, BADGE_DP, BADGE_MARGIN_DP));
        setUpCloseButton(root);

        // The impression and onShown fire once the views are built, without waiting for the
        // creative to render or the video to prepare.
        session.ad.fireImpression();
        session.callbacks.onShown();
    }

    // -------------------------------------------------------------------------
    // the creative
    // -------------------------------------------------------------------------

    private void setUpHtml(FrameLayout root) {
        webView = new ObyrWebView(this, true, new ObyrWebView.Listener() {
            @Override
            public void onRendered() {
                // The landing page can only be looked for once the HTML has rendered.
                ObyrDebug.event(session.ad.trace, "RENDER", "Fullscreen HTML rendered in " + ObyrDebug.elapsed(shownAt) + " ms");
                // Look for the landing page, retrying once if it is not there yet.
                lookUpLandingPage(true);
            }

            @Override
            public void onRenderFailed(String reason) {
                // The close is enabled directly here, skipping the delay and the ring.
                ObyrDebug.event(session.ad.trace, "ERROR", "Fullscreen HTML render failed: " + reason);
                // Let the user close a creative that failed to render.
                enableClose();
            }

            @Override
            public void onClicked() {
                ObyrDebug.event(session.ad.trace, "CLICK", "Fullscreen HTML click");
                session.callbacks.onClicked();
            }

            @Override
            public void onCloseRequested() {
                // mraid.close() is ignored until the close is eligible, just like the close button
                // and back.
                ObyrDebug.event(session.ad.trace, "SHOW", "mraid.close() (close " + (eligible ? "enabled" : "not yet enabled") + ")");
                if (eligible) {
                    close();
                }
            }
        });
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Rendered only after the view is attached to root.
        webView.render(session.ad.html);

        // Rewarded HTML counts watch time; otherwise the close appears after a delay.
        if (session.rewarded) {
            // If this first run comes before onResume, resumed is still false, so nothing is
            // counted and only htmlTickAt is set.
            handler.post(htmlReward);
        } else {
            // After 3000 ms revealClose starts the ring, so the close is usable only after that
            // delay plus closeCountdownMs.
            startCountdown(HTML_CLOSE_DELAY_MS, new Runnable() {
                @Override
                public void run() {
                    revealClose();
                }
            });
        }
    }

    /**
     * Called at most twice per ad: first with retry true from onRendered, then once more with
     * retry false after LANDING_RETRY_MS if the first lookup found nothing.
     */
    private void lookUpLandingPage(final boolean retry) {
        if (webView == null || landingUrl != null) {
            return;
        }
        webView.findLandingPage(new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String url) {
                // The answer can arrive after the activity has started finishing, after onDestroy
                // has cleared webView, or after a URL is already known. In each case it is
                // dropped.
                if (isFinishing() || webView == null || landingUrl != null) {
                    return;
                }
                if (url != null) {
                    onLandingPageFound(url);
                } else if (retry) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lookUpLandingPage(false);
                        }
                    }, LANDING_RETRY_MS);
                }
            }
        });
    }

    /**
     * Stores the URL for ctaClick and shows the CTA bar with a label derived from it. If the
     * built-in end card already exists, its CTA was built hidden for lack of a URL, so it is
     * labelled and shown now. A companion end card leaves endCardCta null.
     */
    private void onLandingPageFound(String url) {
        landingUrl = url;
        ObyrDebug.event(session.ad.trace, "RENDER", "Landing page found", url);
        String label = ObyrControls.ctaLabel(url);
        setCtaAvailable(label);
        if (endCardCta != null) {
            endCardCta.setLabel(label);
            endCardCta.setVisibility(View.VISIBLE);
        }
    }

    /** Adds the time since the last tick to the watched time while the activity is resumed. */
    private void countHtmlTime() {
        // Uses uptime rather than wall-clock time, so a change to the device clock cannot move the
        // count. For example, a tick at 1000 followed by one at 1100 while resumed adds 100 ms,
        // and the same ticks while paused add nothing.
        long now = SystemClock.uptimeMillis();
        if (resumed) {
            htmlWatchedMs += now - htmlTickAt;
        }
        htmlTickAt = now;
    }

    private void setUpVideo(FrameLayout root) {
        // Final so that the error listener below can read the VAST error URLs.
        final ObyrVast meta = session.ad.vast;

        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // This can run again after a pause. The checks below keep a second run from
                // restarting a finished video or repeating the start tracking.
                mediaPlayer = player;
                applyVolume();
                // Once the video has ended, only the volume is applied and playback is not
                // restarted.
                if (videoEnded) {
                    return;
                }
                // Continues from where onPause stopped. On the first prepare resumeAt is 0 and
                // nothing is seeked.
                if (resumeAt > 0) {
                    videoView.seekTo(resumeAt);
                }
                videoView.start();
                // creativeView and start are tracked only on the first prepare.
                if (!started) {
                    started = true;
                    ObyrDebug.event(session.ad.trace, "VIDEO", "Video started, " + player.getDuration() + " ms, " + player.getVideoWidth() + "x" + player.getVideoHeight());
                    track("creativeView");
                    track("start");
                }
                handler.post(progressTicker);
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                onVideoFinished();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                // A failed video shows nothing, so stop and let the user close.
                ObyrDebug.event(session.ad.trace, "ERROR", "MediaPlayer error what=" + what + " extra=" + extra);
                // Pings the VAST error URLs, stops the clock, hides the countdown and enables the
                // close at once. Returning true marks the error as handled, so the completion
                // listener, and with it onVideoFinished, is not called. A failed rewarded video
                // therefore grants no reward.
                track("VAST error", meta.errors);
                handler.removeCallbacks(progressTicker);
                if (countdown != null) {
                    countdown.setVisibility(View.GONE);
                }
                enableClose();
                return true;
            }
        });

        // Tapping the video opens the click-through.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch is consumed, and only the lift of a finger counts as a
                // click-through.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    clickThrough();
                }
                return true;
            }
        });

        // Plays a local file, so the ad must already have its video on disk.
        videoView.setVideoURI(Uri.fromFile(session.ad.videoFile));
    }

    private void onVideoFinished() {
        // Guards against completion arriving twice.
        if (videoEnded) {
            return;
        }
        videoEnded = true;
        handler.removeCallbacks(progressTicker);

        // Fire any quartiles the ticker did not reach, in order.
        String[] remaining = {"firstQuartile", "midpoint", "thirdQuartile"};
        // Fires the quartiles the ticker missed, in order, before complete. With lastQuartile 1,
        // for example, it fires midpoint and then thirdQuartile.
        while (lastQuartile < 3) {
            track(remaining[lastQuartile]);
            lastQuartile++;
        }
        if (progress != null) {
            // Forces the bar to full, since the last tick may have stopped short of the end.
            progress.setProgress(1, 1);
        }
        ObyrDebug.event(session.ad.trace, "VIDEO", "Video complete");
        track("complete");

        // Rewarded video grants the reward and enables the close 2000 ms after the end card.
        // Non-rewarded video calls revealClose, which does nothing if the skip offset already
        // revealed it.
        if (session.rewarded) {
            grantReward();
            showRewardedEndCard();
        } else {
            showEndCard();
            revealClose();
        }
    }

    // -------------------------------------------------------------------------
    // companion
    // -------------------------------------------------------------------------

    /** Shows the VAST companion as the end card, if there is one. */
    private boolean showCompanion() {
        // Returns false when the VAST has no companion or one was already made, and showEndCard
        // then builds its own card instead.
        final ObyrVast.Companion companion = session.ad.vast != null ? session.ad.vast.companion : null;
        if (companion == null || companionView != null) {
            return false;
        }
        ObyrDebug.event(session.ad.trace, "SHOW", "Companion end card " + companion.width + "x" + companion.height + " shown after " + ObyrDebug.elapsed(shownAt) + " ms");
        companionView = new ObyrWebView(this, true, new ObyrWebView.Listener() {
            @Override
            public void onRendered() {
                // creativeView is tracked once, even if the companion renders again.
                if (companionViewed) {
                    return;
                }
                companionViewed = true;
                track("VAST companion creativeView", companion.creativeViews);
            }

            @Override
            public void onRenderFailed(String reason) {
                ObyrDebug.event(session.ad.trace, "ERROR", "Companion render failed: " + reason);
            }

            @Override
            public void onClicked() {
                ObyrDebug.event(session.ad.trace, "CLICK", "Companion click", companion.clickThrough);
                track("VAST companion click", companion.clickTrackings);
                session.callbacks.onClicked();
            }

            @Override
            public void onCloseRequested() {
                if (eligible) {
                    close();
                }
            }
        });
        // Inserted at the close button's index, so the companion lies above the creative and the
        // other controls but under the close button, which stays tappable.
        root.addView(companionView, root.indexOfChild(closeButton), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        companionView.render(companion.markup());
        return true;
    }

    // -------------------------------------------------------------------------
    // the video creative
    // -------------------------------------------------------------------------

    private void clickThrough() {
        ObyrVast meta = session.ad.vast;
        // Without a click-through URL, a tap does nothing at all: no tracking and no callback.
        if (TextUtils.isEmpty(meta.clickThrough)) {
            return;
        }
        ObyrDebug.event(session.ad.trace, "CLICK", "Video click-through", meta.clickThrough);
        track("VAST click", meta.clickTrackings);
        // Only a missing handler is caught. In that case the click is still tracked and reported.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(meta.clickThrough)));
        } catch (ActivityNotFoundException ignored) {
            // Nothing can open the link.
        }
        session.callbacks.onClicked();
    }

    private void applyVolume() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            // Sets both channels to full volume or to zero.
            float volume = muted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        } catch (IllegalStateException ignored) {
            // The player is not in a state that accepts a volume change.
        }
    }

    // -------------------------------------------------------------------------
    // tracking
    // -------------------------------------------------------------------------

    private void track(String event) {
        // Looks up the URLs for a named VAST event through session.ad.vast, so it is used only on
        // video paths.
        track(event, session.ad.vast.event(event));
    }

    /** Pings the tracking URLs for an event. */
    private void track(String event, List<String> urls) {
        // Every ping carries the ad's user agent, and the event name is used for the trace log.
        ObyrHttp.ping(urls, session.ad.userAgent, session.ad.trace, event);
    }

    // -------------------------------------------------------------------------
    // CTA bar
    // -------------------------------------------------------------------------

    private void setUpCtaBar(FrameLayout root) {
        // The bar starts hidden and appears only through setCtaAvailable, once a destination
        // exists.
        ctaBar = new LinearLayout(this);
        ctaBar.setOrientation(LinearLayout.HORIZONTAL);
        ctaBar.setGravity(Gravity.CENTER_VERTICAL);
        ctaBar.setBackground(ObyrControls.bottomScrim());
        ctaBar.setPadding(dp(36), dp(48), dp(16), dp(20));
        ctaBar.setVisibility(View.GONE);

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);

        // When no advertiser name is known, only the "Sponsored" line is shown.
        String advertiser = advertiserName();
        if (advertiser != null) {
            TextView name = label(advertiser, 16, true, Color.WHITE);
            name.setSingleLine();
            name.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(name);
        }
        text.addView(label("Sponsored", 12, false, 0xB3FFFFFF));
        // A zero width with weight 1 gives the text all the space the button does not take, and
        // the ellipsis then truncates long names.
        ctaBar.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        ctaButton = new ObyrControls.CtaButton(this, ObyrControls.ctaLabel(null), 44, 15);
        ctaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ctaClick("CTA bar");
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.leftMargin = dp(12);
        ctaBar.addView(ctaButton, buttonParams);

        root.addView(ctaBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // A video knows its click-through up front, so its bar appears at once. HTML waits for
        // onLandingPageFound.
        if (session.ad.isVideo() && !TextUtils.isEmpty(session.ad.vast.clickThrough)) {
            setCtaAvailable(ObyrControls.ctaLabel(session.ad.vast.clickThrough));
        }
    }

    /** Labels the CTA and shows the bar, unless the end card is up. */
    private void setCtaAvailable(String label) {
        // The bar stays hidden if the end card is already up. The label is still set.
        ctaAvailable = true;
        ctaButton.setLabel(label);
        if (!endCardShown) {
            ctaBar.setVisibility(View.VISIBLE);
        }
    }

    private void setUpTopRow(FrameLayout root) {
        topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);

        // Only video and rewarded HTML get a countdown, and rewarded shows prefix it with "Reward
        // in ".
        if (session.ad.isVideo() || session.rewarded) {
            countdown = new ObyrControls.CountdownTimer(this, session.rewarded ? "Reward in " : "");
            if (session.ad.isVideo()) {
                // Hidden until the player knows the video's duration.
                countdown.setVisibility(View.GONE);
            } else {
                // Rewarded HTML starts at the full 15000 of 15000 ms before htmlReward takes over.
                countdown.setRemaining(HTML_REWARDED_CLOSE_DELAY_MS, HTML_REWARDED_CLOSE_DELAY_MS);
            }
            topRow.addView(countdown);
        }

        if (session.ad.isVideo()) {
            final ObyrControls.MuteButton mute = new ObyrControls.MuteButton(this);
            mute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mute and unmute are tracked only while the video is still playing.
                    muted = !muted;
                    mute.setMuted(muted);
                    applyVolume();
                    if (!videoEnded) {
                        track(muted ? "mute" : "unmute");
                    }
                }
            });
            int size = dp(48);
            topRow.addView(mute, new LinearLayout.LayoutParams(size, size));
        } else if (session.rewarded) {
            // Only rewarded HTML gets a skip. It stays hidden until htmlReward finishes.
            skip = new ObyrControls.SkipButton(this, "Skip");
            skip.setVisibility(View.GONE);
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ObyrDebug.event(session.ad.trace, "SHOW", "Skip tapped");
                    // Skipping leads to the rewarded end card, whose close is enabled 2000 ms
                    // later, and does not close the ad directly.
                    showRewardedEndCard();
                }
            });
            topRow.addView(skip);
        }

        // Placed on the side opposite the close button: END when the close is on the left, START
        // otherwise.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(48),
                Gravity.TOP | (closeLeft ? Gravity.END : Gravity.START));
        params.setMargins(dp(12), dp(4), dp(12), 0);
        root.addView(topRow, params);
    }

    // -------------------------------------------------------------------------
    // close
    // -------------------------------------------------------------------------

    private void setUpCloseButton(FrameLayout root) {
        closeButton = new ObyrControls.CloseButton(this);
        // Taps are ignored until enableClose has set eligible.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eligible) {
                    close();
                }
            }
        });

        ObyrDebug.event(session.ad.trace, "SHOW", "Close button on the " + (closeLeft ? "left" : "right"));

        int size = dp(48);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size,
                Gravity.TOP | (closeLeft ? Gravity.START : Gravity.END));
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        // Added last, so it stays above everything else.
        root.addView(closeButton, params);
    }

    // -------------------------------------------------------------------------
    // the end card
    // -------------------------------------------------------------------------

    private TextView label(String text, float sizeSp, boolean bold, int color) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(color);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        label.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return label;
    }

    // -------------------------------------------------------------------------
    // CTA click
    // -------------------------------------------------------------------------

    private void ctaClick(String origin) {
        ObyrDebug.event(session.ad.trace, "CLICK", origin);
        // Video clicks go through clickThrough with its VAST tracking. HTML clicks open the
        // landing page through the WebView, and only once a landing page has been found.
        if (session.ad.isVideo()) {
            clickThrough();
        } else if (landingUrl != null && webView != null) {
            webView.openAsClick(landingUrl);
        }
    }

    private void showRewardedEndCard() {
        // Because of wasShowing, repeated calls only show the card again and never post a second
        // enable timer.
        boolean wasShowing = endCardShown;
        showEndCard();
        if (wasShowing) {
            return;
        }
        // The close becomes available shortly after the end card appears.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                enableClose();
            }
        }, END_CARD_CLOSE_DELAY_MS);
    }

    /**
     * Can be called more than once. It logs only the first time, hides the controls each time and
     * builds the card only once.
     */
    private void showEndCard() {
        if (!endCardShown) {
            endCardShown = true;
            ObyrDebug.event(session.ad.trace, "SHOW", "End card shown after " + ObyrDebug.elapsed(shownAt) + " ms");
        }
        if (skip != null) {
            // Stops any animation still running on the skip before its row is hidden.
            skip.animate().cancel();
        }
        topRow.setVisibility(View.GONE);
        ctaBar.setVisibility(View.GONE);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        // The companion, if one can be shown, takes the place of the built-in card, and that
        // choice is fixed from then on.
        if (endCard == null) {
            // The companion, if any, takes the place of the built-in card
            endCard = showCompanion() ? companionView : addEndCard();
        }
        endCard.setVisibility(View.VISIBLE);
    }

    private View addEndCard() {
        // Clickable, so taps on the dimmed area do not reach the creative beneath it.
        FrameLayout card = new FrameLayout(this);
        card.setBackgroundColor(0xB3000000);
        card.setClickable(true);
        boolean isVideo = session.ad.isVideo();
        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setGravity(Gravity.CENTER_HORIZONTAL);
        inner.setBackground(ObyrControls.rounded(0xF21F1F23, dp(20)));
        inner.setPadding(dp(24), dp(24), dp(24), dp(24));

        String advertiser = advertiserName();
        if (advertiser != null) {
            TextView name = label(advertiser, 22, true, Color.WHITE);
            name.setGravity(Gravity.CENTER);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            inner.addView(name);
        }

        TextView sponsored = label("Sponsored", 13, false, 0xB3FFFFFF);
        LinearLayout.LayoutParams sponsoredParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sponsoredParams.topMargin = advertiser != null ? dp(4) : 0;
        inner.addView(sponsored, sponsoredParams);

        // For HTML the landing URL may still be null here, so the CTA starts hidden and
        // onLandingPageFound shows it later.
        String url = isVideo ? session.ad.vast.clickThrough : landingUrl;
        ObyrControls.CtaButton cta = new ObyrControls.CtaButton(this, ObyrControls.ctaLabel(url), 52, 17);
        // No CTA without a destination.
        cta.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
        cta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ctaClick("End card CTA");
            }
        });
        LinearLayout.LayoutParams ctaParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ctaParams.topMargin = dp(20);
        inner.addView(cta, ctaParams);
        if (!isVideo) {
            // Kept so a landing page found later can label and show it
            endCardCta = cta;
        }

        // The card is at most 320 dp wide and keeps 16 dp from each screen edge. A 360 dp screen
        // gives 320 dp, and a 300 dp screen gives 268 dp.
        int width = Math.min(dp(320), getResources().getDisplayMetrics().widthPixels - dp(32));
        card.addView(inner, new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Inserted just below the close button, so the close stays on top of the card.
        root.addView(card, root.indexOfChild(closeButton), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return card;
    }

    /**
     * The advertiser name from the VAST, else the bid's domain, else the VAST ad title;
     * null when none is known.
     */
    private String advertiserName() {
        // The VAST advertiser is tried first, then the bid's adomain, then the VAST ad title.
        // Empty strings count as missing.
        ObyrVast meta = session.ad.vast;
        if (meta != null && !TextUtils.isEmpty(meta.advertiser)) {
            return meta.advertiser;
        }
        if (session.ad.bid != null && !TextUtils.isEmpty(session.ad.bid.adomain)) {
            return session.ad.bid.adomain;
        }
        if (meta != null && !TextUtils.isEmpty(meta.adTitle)) {
            return meta.adTitle;
        }
        return null;
    }
    // -------------------------------------------------------------------------
    // the close button
    // -------------------------------------------------------------------------

    private void startCountdown(long delay, Runnable action) {
        // Only posts the action once after the delay. Nothing shown here cancels it except
        // onDestroy.
        handler.postDelayed(action, delay);
    }

    /** First call starts the ring. Later calls are absorbed. */
    private void revealClose() {
        // Also returns once the close is already enabled, for example after a render or player
        // error.
        if (revealed || eligible) {
            return;
        }
        revealed = true;
        // A zero or negative closeCountdownMs skips the ring and enables the close at once.
        long tail = session.ad.closeCountdownMs;
        if (tail <= 0) {
            enableClose();
            return;
        }
        ObyrDebug.event(session.ad.trace, "SHOW", "Close shown after " + ObyrDebug.elapsed(shownAt) + " ms, " + tail + " ms countdown");
        final long started = SystemClock.uptimeMillis();
        // The end time is fixed here, so a ring that runs late still finishes on time.
        final long end = started + tail;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Stops the ring if another path has enabled the close in the meantime.
                if (eligible) {
                    return;
                }
                long left = end - SystemClock.uptimeMillis();
                if (left <= 0) {
                    enableClose();
                    return;
                }
                // Passes the fraction of the ring still to run. With tail 5000 and left 2500 it
                // passes 0.5, and the ring redraws about every 33 ms.
                closeButton.showCountdown((float) left / tail);
                handler.postDelayed(this, RING_TICK_MS);
            }
        });
    }

    private void enableClose() {
        // Idempotent. The null check covers a call made before setUpCloseButton has run.
        if (eligible) {
            return;
        }
        eligible = true;
        ObyrDebug.event(session.ad.trace, "SHOW", "Close enabled after " + ObyrDebug.elapsed(shownAt) + " ms");
        if (closeButton != null) {
            closeButton.showClose();
        }
    }

    /** Grants the reward once. */
    private void grantReward() {
        // Both the video and the HTML paths call this, but the host hears onRewarded only once.
        if (rewardGiven) {
            return;
        }
        rewardGiven = true;
        ObyrDebug.event(session.ad.trace, "SHOW", "Reward granted after " + ObyrDebug.elapsed(shownAt) + " ms");
        session.callbacks.onRewarded();
    }

    private void close() {
        // Video tracks skip only when closed before the end, and tracks close and closeLinear on
        // every close. finish() then leads to onDestroy, which reports onHidden.
        if (session.ad.isVideo() && !videoEnded) {
            track("skip");
        }
        if (session.ad.isVideo()) {
            track("close");
            track("closeLinear");
        }
        finish();
    }

    /**
     * Back closes only once the close button is enabled.
     */
    @Override
    public void onBackPressed() {
        // Back is ignored until the close is enabled.
        if (eligible) {
            close();
        }
    }

    // -------------------------------------------------------------------------
    // fullscreen
    // -------------------------------------------------------------------------

    private void hideSystemBars() {
        Window window = getWindow();
        // From API 28, content is laid out into short-edge cutouts, and applyInsets keeps the
        // controls clear of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // The bars stay hidden, and a swipe brings them back only for a moment.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /** Pads the content inside the system bar and cutout insets. */
    private void applyInsets(WindowInsets insets) {
        int left;
        int top;
        int right;
        int bottom;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the system bar and cutout insets are combined. Older versions take the
            // larger of the window inset and the cutout safe inset on each side, so a 24 px bar
            // with an 80 px cutout pads 80 px.
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            left = bars.left;
            top = bars.top;
            right = bars.right;
            bottom = bars.bottom;
        } else {
            left = insets.getSystemWindowInsetLeft();
            top = insets.getSystemWindowInsetTop();
            right = insets.getSystemWindowInsetRight();
            bottom = insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout cut = insets.getDisplayCutout();
                if (cut != null) {
                    left = Math.max(left, cut.getSafeInsetLeft());
                    top = Math.max(top, cut.getSafeInsetTop());
                    right = Math.max(right, cut.getSafeInsetRight());
                    bottom = Math.max(bottom, cut.getSafeInsetBottom());
                }
            }
        }
        root.setPadding(left, top, right, bottom);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again whenever focus comes back, for example after a dialog or a swipe
        // showed them.
        if (hasFocus) {
            hideSystemBars();
        }
    }

    // -------------------------------------------------------------------------
    // the rest of the lifecycle
    // -------------------------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();
        // The time is counted before resumed is cleared, so the last interval before the pause
        // still counts.
        countHtmlTime();
        resumed = false;
        // Only a playing video saves its position and stops the ticker. A pause after the end is
        // not tracked.
        if (videoView != null && videoView.isPlaying()) {
            resumeAt = videoView.getCurrentPosition();
            videoView.pause();
            handler.removeCallbacks(progressTicker);
            if (!videoEnded) {
                track("pause");
            }
        }
        if (webView != null) {
            webView.onPause();
        }
        if (companionView != null) {
            companionView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The tick base is reset, so the time spent paused is never counted.
        htmlTickAt = SystemClock.uptimeMillis();
        // Restarts only a video that had started, has not ended and is not already playing. It
        // then restarts the ticker and tracks resume.
        if (videoView != null && started && !videoEnded && !videoView.isPlaying()) {
            videoView.seekTo(resumeAt);
            videoView.start();
            handler.post(progressTicker);
            if (!videoEnded) {
                track("resume");
            }
        }
        if (webView != null) {
            webView.onResume();
        }
        if (companionView != null) {
            companionView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops every pending runnable: the video ticker, the HTML reward clock, the close ring,
        // the delayed reveal and enable, and the landing retry.
        handler.removeCallbacksAndMessages(null);

        // WebView lifecycle
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        if (companionView != null) {
            companionView.destroy();
            companionView = null;
        }
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
        // The session is null when onCreate bailed out. Otherwise the ad is destroyed and onHidden
        // fires exactly once.
        if (session != null && !hiddenReported) {
            hiddenReported = true;
            ObyrDebug.event(session.ad.trace, "SHOW", "Fullscreen closed after " + ObyrDebug.elapsed(shownAt) + " ms");
            session.ad.destroy();
            session.callbacks.onHidden();
        }
        super.onDestroy();
    }

    /**
     * Converts dp to pixels for this activity through ObyrControls.
     */
    private int dp(int value) {
        return ObyrControls.dp(this, value);
    }

    // -------------------------------------------------------------------------
    // host communication
    // -------------------------------------------------------------------------

    /** One fullscreen show: the ad, whether it is rewarded, and its callbacks. */
    private static final class Session {
        /**
         * The state handed from show() to the activity through SESSIONS. It is consumed once in
         * onCreate.
         */
        final ObyrAd ad;
        final boolean rewarded;
        final Callbacks callbacks;

        Session(ObyrAd ad, boolean rewarded, Callbacks callbacks) {
            this.ad = ad;
            this.rewarded = rewarded;
            this.callbacks = callbacks;
        }
    }

    /** Events reported back to the host. */
    public interface Callbacks {
        /** Fullscreen is actually up. */
        void onShown();

        /** The activity could not be started. */
        void onShowFailed(String reason);

        /**
         * Fires at most once per show, through grantReward: when a rewarded video completes, or
         * when rewarded HTML has been watched for 15 s.
         */
        void onRewarded();

        /**
         * Can fire several times per show: on HTML clicks, companion clicks and video
         * click-throughs, including those made from the CTA.
         */
        void onClicked();

        /**
         * Fires from onDestroy once per show that found its session, after the ad has been
         * destroyed.
         */
        void onHidden();
    }
}
