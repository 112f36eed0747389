/*
 * Connects AppLovin MAX mediation to Obyr bidding: initialize loads the endpoint config once, and
 * retries only after a failure; collectSignal builds a bid request JSON for MAX. Each load method
 * calls the private load helper, which fetches an ObyrAd on ObyrHttp.EXECUTOR and posts the result
 * back through mainHandler. Full-screen formats keep the loaded ad in a per-format field; the
 * matching show method takes and clears it, runs checkShowable, and passes it to
 * ObyrFullscreenActivity, mapping its callbacks onto MAX listener calls. Banner and MREC ads
 * render HTML in a badge-wrapped ObyrWebView, native ads become an ObyrMaxNativeAd, and both fire
 * the impression when their view first attaches to a window.
 */
package com.applovin.mediation.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxAppOpenAdapter;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxNativeAdAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.MaxRewardedInterstitialAdapter;
import com.applovin.mediation.adapter.MaxSignalProvider;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxAppOpenAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters;
import com.applovin.mediation.adapters.obyr.ObyrAd;
import com.applovin.mediation.adapters.obyr.ObyrBadge;
import com.applovin.mediation.adapters.obyr.ObyrBidLog;
import com.applovin.mediation.adapters.obyr.ObyrBidRequest;
import com.applovin.mediation.adapters.obyr.ObyrConfig;
import com.applovin.mediation.adapters.obyr.ObyrDebug;
import com.applovin.mediation.adapters.obyr.ObyrDebugPanel;
import com.applovin.mediation.adapters.obyr.ObyrFullscreenActivity;
import com.applovin.mediation.adapters.obyr.ObyrHttp;
import com.applovin.mediation.adapters.obyr.ObyrNative;
import com.applovin.mediation.adapters.obyr.ObyrWebView;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * AppLovin MAX adapter for Obyr ads.
 *
 * <p>Parameters the adapter reads:
 * <ul>
 *   <li>the Obyr config id, from the custom or the server parameters</li>
 *   <li>{@code app_id} (server parameter, optional): passed into the bid request</li>
 * </ul>
 */
public class ObyrMediationAdapter extends MediationAdapterBase
    implements MaxSignalProvider, MaxInterstitialAdapter, MaxRewardedAdapter, MaxRewardedInterstitialAdapter,
    MaxAdViewAdapter, MaxAppOpenAdapter, MaxNativeAdAdapter
{
    /**
     * Returned by getAdapterVersion and written into the init debug event; load and collectSignal
     * pass getAdapterVersion() on to the bid request code.
     */
    private static final String ADAPTER_VERSION = "1.0.0.0.3";
    private static final String SDK_VERSION = "1.0.0.0";

    /**
     * Static, so every adapter instance in the process shares one initialization; compareAndSet in
     * initialize lets only the first caller start the config load, and a failed load sets it back
     * to false.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean();
    /**
     * Volatile because the executor thread writes it while later initialize calls read it on their
     * own thread to report the current state.
     */
    private static volatile InitializationStatus initializationStatus;

    /**
     * Bound to the main looper so load results reach the LoadCallback on the UI thread, where the
     * ad fields below are written and views are built.
     */
    private final Handler mainHandler = new Handler( Looper.getMainLooper() );

    // Currently loaded ad objects, one per format
    private ObyrWebView adView;
    /**
     * Set together with adView when a banner or MREC renders; onDestroy clears it.
     */
    private ObyrAd adViewAd;
    /**
     * Each full-screen field holds at most one ad: a new load overwrites it, and the show method
     * takes and nulls it.
     */
    private ObyrAd interstitialAd;
    private ObyrAd rewardedAd;
    private ObyrAd appOpenAd;
    private ObyrAd rewardedInterstitialAd;

    public ObyrMediationAdapter(AppLovinSdk sdk)
    {
        super( sdk );
    }

    //region Initialization

    @Override
    public void initialize(final MaxAdapterInitializationParameters parameters, final Activity activity,
                           final OnCompletionListener onCompletionListener)
    {
        // Runs on every call, before the once-only check, so the debug panel is installed even
        // when initialization was already done.
        ObyrDebugPanel.install( getContext( activity ), activity );

        // Only the caller that flips false to true goes on; any other caller gets the stored
        // status at once, for example INITIALIZING while the first config load is still running on
        // the executor.
        if ( !initialized.compareAndSet( false, true ) )
        {
            ObyrDebug.event( null, "INIT", "Already initialized: " + initializationStatus );
            // Completes with no error message, since this call did no work of its own.
            onCompletionListener.onCompletion( initializationStatus, null );
            return;
        }

        final Context context = getContext( activity );
        final String configId = ObyrConfig.configId( parameters.getCustomParameters(), parameters.getServerParameters() );

        log( "Initializing Obyr adapter " + getAdapterVersion() );
        // Set before the background task starts so concurrent callers see INITIALIZING, not the
        // previous outcome.
        initializationStatus = InitializationStatus.INITIALIZING;
        ObyrDebug.event( null, "INIT", "Initializing adapter " + ADAPTER_VERSION + " (AppLovin SDK " + AppLovinSdk.VERSION + "), config_id " + configId );

        // Start time in nanoseconds; ObyrDebug.elapsed turns it into the millisecond figures
        // logged on success or failure.
        final long start = System.nanoTime();

        // Load the endpoint config off the main thread
        ObyrHttp.EXECUTOR.execute( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Blocking call made on the executor thread; it gets the config id resolved
                    // above and the user agent built from the same context.
                    ObyrConfig.load( context, configId, ObyrBidRequest.userAgent( context ) );

                    initializationStatus = InitializationStatus.INITIALIZED_SUCCESS;
                    ObyrDebug.event( null, "INIT", "Initialized in " + ObyrDebug.elapsed( start ) + " ms" );
                    // The completion listener is called on the executor thread, not the main
                    // thread.
                    onCompletionListener.onCompletion( InitializationStatus.INITIALIZED_SUCCESS, null );
                }
                catch ( Throwable t )
                {
                    // Reset the flag so a later initialize call can try again
                    log( "Obyr endpoint config failed; ads will retry it on load", t );
                    ObyrDebug.error( null, "Initialization failed after " + ObyrDebug.elapsed( start ) + " ms", t );

                    // The failure status stays readable by callers that arrive before the next
                    // initialize sets INITIALIZING again.
                    initializationStatus = InitializationStatus.INITIALIZED_FAILURE;
                    initialized.set( false );
                    onCompletionListener.onCompletion( InitializationStatus.INITIALIZED_FAILURE, t.getMessage() );
                }
            }
        } );
    }

    @Override
    public String getSdkVersion()
    {
        return SDK_VERSION;
    }

    @Override
    public String getAdapterVersion()
    {
        return ADAPTER_VERSION;
    }

    /**
     * Releases the inline WebView and each stored full-screen ad, then drops every ad reference;
     * each step is null-checked, so calling it with nothing loaded is harmless.
     */
    @Override
    public void onDestroy()
    {
        if ( adView != null )
        {
            adView.destroy();
            adView = null;
        }

        destroy( interstitialAd );
        destroy( rewardedAd );
        destroy( rewardedInterstitialAd );
        destroy( appOpenAd );

        adViewAd = null;
        appOpenAd = null;
        rewardedInterstitialAd = null;
        rewardedAd = null;
        interstitialAd = null;
    }

    //endregion

    //region Signals

    @Override
    public void collectSignal(final MaxAdapterSignalCollectionParameters parameters, final Activity activity,
                              final MaxSignalCollectionListener listener)
    {
        // A request with no format is treated as an interstitial, so format is never null in the
        // log and bid request below.
        final MaxAdFormat format = parameters.getAdFormat() != null ? parameters.getAdFormat() : MaxAdFormat.INTERSTITIAL;

        log( "Collecting signal for " + format.getLabel() );

        final Context context = getContext( activity );
        // The debug panel is installed here too, because signal collection can happen without a
        // prior initialize on this instance.
        ObyrDebugPanel.install( context, activity );

        // Build the bid request signal off the main thread
        ObyrHttp.EXECUTOR.execute( new Runnable()
        {
            @Override
            public void run()
            {
                // Captured inside the task, so the elapsed time covers config loading and request
                // building but not the executor queue wait.
                final long nanoTime = System.nanoTime();

                try
                {
                    // Fall back to the cached config when loading it fails
                    JSONObject endpointConfig;
                    try
                    {
                        // The config id is resolved from the same custom and server parameters as
                        // in initialize; any exception falls through to the cached config.
                        endpointConfig = ObyrConfig.load( context, ObyrConfig.configId( parameters.getCustomParameters(), parameters.getServerParameters() ), ObyrBidRequest.userAgent( context ) );
                    }
                    catch ( Exception e )
                    {
                        log( "Config for the signal unavailable; using the cached one", e );
                        endpointConfig = ObyrConfig.cached( context );
                    }

                    // app_id falls back to an empty string when the server parameters lack it; the
                    // same JSON string is logged, shown in the debug panel and returned as the
                    // signal.
                    final ObyrBidRequest request = ObyrBidRequest.build( context, format, parameters,
                            parameters.getAdUnitId(), parameters.getServerParameters().getString( "app_id", "" ),
                            getAdapterVersion(), getWrappingSdk().getConfiguration(), endpointConfig );

                    log( "Signal collected (" + request.json.length() + " chars)" );
                    ObyrBidLog.signal( format.getLabel(), request.json );
                    // The pretty-printed copy is only built when debugging is on, so normal runs
                    // skip the extra formatting work.
                    if ( ObyrDebug.isEnabled() )
                    {
                        ObyrDebug.event( null, "SIGNAL", format.getLabel() + " signal built in " + ObyrDebug.elapsed( nanoTime ) + " ms, " + request.json.length() + " chars",
                                ObyrAd.prettyJson( request.json ) );
                    }
                    // MAX receives the raw JSON text as the signal, with no extra encoding.
                    listener.onSignalCollected( request.json );
                }
                catch ( Throwable t )
                {
                    // Report any error as a failed signal
                    log( "Signal collection failed", t );
                    ObyrDebug.error( null, "Signal collection failed", t );
                    listener.onSignalCollectionFailed( "Failed to build Obyr signal: " + t.getMessage() );
                }
            }
        } );
    }

    //endregion

    //region Interstitial

    @Override
    public void loadInterstitialAd(final MaxAdapterResponseParameters parameters, final Activity activity,
                                   final MaxInterstitialAdapterListener listener)
    {
        log( "Loading interstitial for placement " + parameters.getThirdPartyAdPlacementId() );
        load( MaxAdFormat.INTERSTITIAL, parameters, activity, new LoadCallback()
        {
            @Override
            public void onLoaded(ObyrAd ad)
            {
                // Runs on the main thread via load; replaces any interstitial that was loaded
                // before and not yet shown.
                interstitialAd = ad;
                listener.onInterstitialAdLoaded();
            }

            @Override
            public void onFailed(MaxAdapterError error)
            {
                listener.onInterstitialAdLoadFailed( error );
            }
        } );
    }

    @Override
    public void showInterstitialAd(final MaxAdapterResponseParameters parameters, final Activity activity,
                                   final MaxInterstitialAdapterListener listener)
    {
        // The field is cleared before the checks, so each loaded ad is shown at most once; a
        // failed check, such as a missing activity, also uses it up and a new load is needed.
        final ObyrAd ad = interstitialAd;
        interstitialAd = null;

        final MaxAdapterError showError = checkShowable( ad, activity );
        if ( showError != null )
        {
            listener.onInterstitialAdDisplayFailed( showError );
            return;
        }

        // Non-rewarded formats pass false here; the rewarded shows pass true.
        ObyrFullscreenActivity.show( activity, ad, false, new FullscreenCallbacks()
        {
            @Override
            public void onShown()
            {
                listener.onInterstitialAdDisplayed();
            }

            @Override
            public void onShowFailed(String message)
            {
                listener.onInterstitialAdDisplayFailed( displayFailed( message ) );
            }

            @Override
            public void onClicked()
            {
                listener.onInterstitialAdClicked();
            }

            @Override
            public void onHidden()
            {
                listener.onInterstitialAdHidden();
            }
        } );
    }

    //endregion

    //region App open

    @Override
    public void loadAppOpenAd(final MaxAdapterResponseParameters parameters, final Activity activity,
                              final MaxAppOpenAdapterListener listener)
    {
        // App open follows the same load, take-once and show path as interstitials, with the app
        // open listener methods.
        log( "Loading app open ad for placement " + parameters.getThirdPartyAdPlacementId() );
        load( MaxAdFormat.APP_OPEN, parameters, activity, new LoadCallback()
        {
            @Override
            public void onLoaded(ObyrAd ad)
            {
                appOpenAd = ad;
                listener.onAppOpenAdLoaded();
            }

            @Override
            public void onFailed(MaxAdapterError error)
            {
                listener.onAppOpenAdLoadFailed( error );
            }
        } );
    }

    @Override
    public void showAppOpenAd(final MaxAdapterResponseParameters parameters, final Activity activity,
                              final MaxAppOpenAdapterListener listener)
    {
        final ObyrAd ad = appOpenAd;
        appOpenAd = null;

        final MaxAdapterError showError = checkShowable( ad, activity );
        if ( showError != null )
        {
            listener.onAppOpenAdDisplayFailed( showError );
            return;
        }

        ObyrFullscreenActivity.show( activity, ad, false, new FullscreenCallbacks()
        {
            @Override
            public void onShown()
            {
                listener.onAppOpenAdDisplayed();
            }

            @Override
            public void onShowFailed(String message)
            {
                listener.onAppOpenAdDisplayFailed( displayFailed( message ) );
            }

            @Override
            public void onClicked()
            {
                listener.onAppOpenAdClicked();
            }

            @Override
            public void onHidden()
            {
                listener.onAppOpenAdHidden();
            }
        } );
    }

    //endregion

    //region Rewarded and rewarded interstitial

    @Override
    public void loadRewardedAd(final MaxAdapterResponseParameters parameters, final Activity activity,
                               final MaxRewardedAdapterListener listener)
    {
        log( "Loading rewarded ad for placement " + parameters.getThirdPartyAdPlacementId() );
        load( MaxAdFormat.REWARDED, parameters, activity, new LoadCallback()
        {
            @Override
            public void onLoaded(ObyrAd ad)
            {
                rewardedAd = ad;
                listener.onRewardedAdLoaded();
            }

            @Override
            public void onFailed(MaxAdapterError error)
            {
                listener.onRewardedAdLoadFailed( error );
            }
        } );
    }

    @Override
    public void showRewardedAd(final MaxAdapterResponseParameters parameters, final Activity activity,
                               final MaxRewardedAdapterListener listener)
    {
        // Taken and cleared as in showInterstitialAd, so a rejected show still needs a fresh load.
        final ObyrAd ad = rewardedAd;
        rewardedAd = null;

        final MaxAdapterError showError = checkShowable( ad, activity );
        if ( showError != null )
        {
            listener.onRewardedAdDisplayFailed( showError );
            return;
        }

        // Reads the reward settings from the response parameters before showing, so getReward in
        // onHidden returns the configured reward.
        configureReward( parameters );

        ObyrFullscreenActivity.show( activity, ad, true, new FullscreenCallbacks()
        {
            // Per-show state, since each show builds a new callbacks object; false until the
            // full-screen activity reports onRewarded.
            private boolean rewarded;

            @Override
            public void onShown()
            {
                listener.onRewardedAdDisplayed();
            }

            @Override
            public void onShowFailed(String message)
            {
                listener.onRewardedAdDisplayFailed( displayFailed( message ) );
            }

            @Override
            public void onClicked()
            {
                listener.onRewardedAdClicked();
            }

            @Override
            public void onRewarded()
            {
                rewarded = true;
            }

            @Override
            public void onHidden()
            {
                // The reward is given when the ad is closed, not when it is earned: either
                // onRewarded fired during this show or the server asks to always reward.
                // onUserRewarded is always sent before the hidden event.
                if ( rewarded || shouldAlwaysRewardUser() )
                {
                    MaxReward reward = getReward();
                    log( "Rewarded user with " + reward );
                    listener.onUserRewarded( reward );
                }

                listener.onRewardedAdHidden();
            }
        } );
    }

    @Override
    public void loadRewardedInterstitialAd(final MaxAdapterResponseParameters parameters, final Activity activity,
                                           final MaxRewardedInterstitialAdapterListener listener)
    {
        log( "Loading rewarded interstitial for placement " + parameters.getThirdPartyAdPlacementId() );
        // Rewarded interstitial shares the rewarded show logic, including the reward-on-hide rule,
        // but keeps its own field and listener methods.
        load( MaxAdFormat.REWARDED_INTERSTITIAL, parameters, activity, new LoadCallback()
        {
            @Override
            public void onLoaded(ObyrAd ad)
            {
                rewardedInterstitialAd = ad;
                listener.onRewardedInterstitialAdLoaded();
            }

            @Override
            public void onFailed(MaxAdapterError error)
            {
                listener.onRewardedInterstitialAdLoadFailed( error );
            }
        } );
    }

    @Override
    public void showRewardedInterstitialAd(final MaxAdapterResponseParameters parameters, final Activity activity,
                                           final MaxRewardedInterstitialAdapterListener listener)
    {
        final ObyrAd ad = rewardedInterstitialAd;
        rewardedInterstitialAd = null;

        final MaxAdapterError showError = checkShowable( ad, activity );
        if ( showError != null )
        {
            listener.onRewardedInterstitialAdDisplayFailed( showError );
            return;
        }

        configureReward( parameters );

        ObyrFullscreenActivity.show( activity, ad, true, new FullscreenCallbacks()
        {
            private boolean rewarded;

            @Override
            public void onShown()
            {
                listener.onRewardedInterstitialAdDisplayed();
            }

            @Override
            public void onShowFailed(String message)
            {
                listener.onRewardedInterstitialAdDisplayFailed( displayFailed( message ) );
            }

            @Override
            public void onClicked()
            {
                listener.onRewardedInterstitialAdClicked();
            }

            @Override
            public void onRewarded()
            {
                rewarded = true;
            }

            @Override
            public void onHidden()
            {
                if ( rewarded || shouldAlwaysRewardUser() )
                {
                    MaxReward reward = getReward();
                    log( "Rewarded user with " + reward );
                    listener.onUserRewarded( reward );
                }

                listener.onRewardedInterstitialAdHidden();
            }
        } );
    }

    //endregion

    //region Native

    @Override
    public void loadNativeAd(final MaxAdapterResponseParameters parameters, final Activity activity,
                             final MaxNativeAdAdapterListener listener)
    {
        log( "Loading native ad for placement " + parameters.getThirdPartyAdPlacementId() );
        // Uses the activity itself when there is one, unlike getContext, which always returns the
        // application context; this context is used to build the views.
        final Context context = activity != null ? activity : getApplicationContext();

        load( MaxAdFormat.NATIVE, parameters, activity, new LoadCallback()
        {
            @Override
            public void onLoaded(ObyrAd ad)
            {
                // A native load is expected to carry parsed native assets in ad.nativeAd; the
                // title, body and images below come from it.
                final ObyrNative nativeAd = ad.nativeAd;

                // The media view shows the main image
                ImageView mainImage = new ImageView( context );
                // FIT_CENTER together with adjustViewBounds keeps the whole image visible at its
                // own aspect ratio inside whatever space the MAX template gives the media view.
                mainImage.setScaleType( ImageView.ScaleType.FIT_CENTER );
                mainImage.setAdjustViewBounds( true );
                mainImage.setImageDrawable( nativeAd.mainImage );

                MaxNativeAd.Builder builder = new MaxNativeAd.Builder()
                        .setAdFormat( MaxAdFormat.NATIVE )
                        .setTitle( nativeAd.title )
                        .setBody( nativeAd.body )
                        .setCallToAction( nativeAd.callToAction )
                        .setAdvertiser( nativeAd.sponsored )
                        .setStarRating( nativeAd.rating )
                        .setMainImage( new MaxNativeAd.MaxNativeAdImage( nativeAd.mainImage ) )
                        .setMediaView( mainImage )
                        .setMediaContentAspectRatio( nativeAd.mainImageAspectRatio() );
                // The icon is optional; with none set the builder leaves MAX's icon slot empty.
                if ( nativeAd.icon != null )
                {
                    builder.setIcon( new MaxNativeAd.MaxNativeAdImage( nativeAd.icon ) );
                }

                // ObyrMaxNativeAd keeps the ad and listener so its click handler and impression
                // can report back; null means no extra info bundle.
                listener.onNativeAdLoaded( new ObyrMaxNativeAd( builder, ad, listener ), null );
            }

            @Override
            public void onFailed(MaxAdapterError error)
            {
                listener.onNativeAdLoadFailed( error );
            }
        } );
    }

    //endregion

    //region Ad view (banner and MREC)

    @Override
    public void loadAdViewAd(final MaxAdapterResponseParameters parameters, final MaxAdFormat adFormat, final Activity activity,
                             final MaxAdViewAdapterListener listener)
    {
        log( "Loading " + adFormat.getLabel() + " for placement " + parameters.getThirdPartyAdPlacementId() );
        final Context context = activity != null ? activity : getApplicationContext();

        load( adFormat, parameters, activity, new LoadCallback()
        {
            @Override
            public void onLoaded(final ObyrAd ad)
            {
                // Only HTML bids can be rendered in the inline WebView, so a video bid ends the
                // load with no fill and no view is created.
                if ( ad.isVideo() )
                {
                    // Only HTML creatives are rendered inline; a VAST bid is reported as no fill
                    ObyrDebug.event( ad.trace, "ERROR", "VAST bid for an inline format; reporting no fill" );
                    listener.onAdViewAdLoadFailed( MaxAdapterError.NO_FILL );
                    return;
                }

                // One-slot array so the listener, created before the badge wrapper exists, can
                // read the wrapped view later; a plain local could not be assigned after being
                // captured.
                final View[] holder = new View[1];
                // Taken before the WebView is built, so the render time in the debug events
                // includes view setup and HTML loading.
                final long renderStart = System.nanoTime();
                final ObyrWebView view = new ObyrWebView( context, false, new ObyrWebView.Listener()
                {
                    // Guards the render callbacks so MAX gets exactly one load result even if the
                    // view reports both success and failure, or reports either one twice.
                    private boolean done;

                    @Override
                    public void onRendered()
                    {
                        if ( done ) return; done = true;

                        ObyrDebug.event( ad.trace, "RENDER", adFormat.getLabel() + " WebView rendered in " + ObyrDebug.elapsed( renderStart ) + " ms" );
                        // Hand the view to MAX, then fire the impression once it attaches to a window
                        listener.onAdViewAdLoaded( holder[0] );
                        // Load success and impression are separate: the impression and displayed
                        // event fire only when the wrapper first attaches to a window, not when
                        // rendering finishes.
                        ObyrWebView.onFirstAttach( holder[0], new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ad.fireImpression();
                                listener.onAdViewAdDisplayed();
                            }
                        } );
                    }

                    @Override
                    public void onRenderFailed(String error)
                    {
                        if ( done ) return; done = true;

                        ObyrDebug.event( ad.trace, "ERROR", adFormat.getLabel() + " WebView render failed after " + ObyrDebug.elapsed( renderStart ) + " ms: " + error );
                        // Render failures are reported as a WebView error code carrying the
                        // message from the view.
                        listener.onAdViewAdLoadFailed( new MaxAdapterError( MaxAdapterError.ERROR_CODE_WEBVIEW_ERROR, error ) );
                    }

                    @Override
                    public void onClicked()
                    {
                        ObyrDebug.event( ad.trace, "CLICK", adFormat.getLabel() + " click" );
                        listener.onAdViewAdClicked();
                    }

                    @Override
                    public void onCloseRequested()
                    {
                        // Inline views ignore close requests
                    }
                } );

                // Wrap the view with the ad badge, sized to the format
                AppLovinSdkUtils.Size size = adFormat.getSize();
                // The format size is in dp and converted to pixels for the wrapper; a 320 by 50 dp
                // banner on a screen with density 2 becomes 640 by 100 pixels.
                holder[0] = ObyrBadge.wrap( context, view, AppLovinSdkUtils.dpToPx( context, size.getWidth() ), AppLovinSdkUtils.dpToPx( context, size.getHeight() ) );

                // A refresh reuses this adapter, so the previous inline view is destroyed before
                // the new one takes its place.
                if ( adView != null )
                {
                    adView.destroy();
                }
                adView = view;
                adViewAd = ad;

                // Rendering starts last, after holder[0] and the fields are set, so onRendered
                // always finds the wrapped view ready to hand to MAX.
                view.render( ad.html );
            }

            @Override
            public void onFailed(MaxAdapterError error)
            {
                listener.onAdViewAdLoadFailed( error );
            }
        } );
    }

    //endregion

    //region Loading

    private interface LoadCallback
    {
        /**
         * Called on the main thread with the loaded ad.
         */
        void onLoaded(ObyrAd ad);

        /**
         * Called on the main thread when loading fails.
         */
        void onFailed(MaxAdapterError error);
    }

    /**
     * Fetches a bid on a background thread and delivers the result back on the main thread.
     */
    private void load(final MaxAdFormat format, final MaxAdapterResponseParameters parameters, final Activity activity,
                      final LoadCallback callback)
    {
        // The application context outlives the activity, so the background request does not hold
        // the activity.
        final Context context = getContext( activity );

        ObyrHttp.EXECUTOR.execute( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Blocking bid fetch on the executor thread; it either returns an ad or
                    // throws.
                    final ObyrAd ad = ObyrAd.load( context, format, parameters, getAdapterVersion(), getWrappingSdk().getConfiguration() );
                    // Success is posted to the main thread, so LoadCallback implementations may
                    // touch views and ad fields without locking.
                    mainHandler.post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            log( format.getLabel() + " loaded (" + ( ad.isVideo() ? "VAST" : "HTML" ) + ", price " + ad.bid.price + ")" );
                            callback.onLoaded( ad );
                        }
                    } );
                }
                catch ( ObyrAd.LoadException e )
                {
                    // LoadException already carries the MAX error to report, such as no fill, so
                    // it is passed on unchanged.
                    fail( e.error );
                }
                catch ( Throwable t )
                {
                    log( format.getLabel() + " load crashed", t );
                    // Anything else becomes an internal error whose message is the throwable's
                    // toString, keeping the exception class name visible.
                    fail( new MaxAdapterError( MaxAdapterError.ERROR_CODE_INTERNAL_ERROR, t.toString() ) );
                }
            }

            // Logs on the worker thread, then posts the failure so onFailed runs on the main
            // thread like onLoaded.
            private void fail(final MaxAdapterError error)
            {
                log( format.getLabel() + " failed to load: " + error );
                mainHandler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onFailed( error );
                    }
                } );
            }
        } );
    }

    //endregion

    //region Show helpers

    /**
     * Returns an error if the ad can't be shown (nothing loaded, expired, or no activity), otherwise null.
     */
    private static MaxAdapterError checkShowable(ObyrAd ad, Activity activity)
    {
        // Checks run in a fixed order: no ad first, then expiry, then the activity, so an expired
        // ad is destroyed even when no activity was passed.
        if ( ad == null )
        {
            ObyrDebug.event( null, "ERROR", "Show called with no loaded ad" );
            return MaxAdapterError.AD_NOT_READY;
        }

        if ( ad.isExpired() )
        {
            ObyrDebug.event( ad.trace, "ERROR", "Show called on an expired bid" );
            // The expired ad is destroyed here because the caller has already cleared its field
            // and nothing else refers to it.
            ad.destroy();
            return MaxAdapterError.AD_EXPIRED;
        }

        if ( activity == null )
        {
            ObyrDebug.event( ad.trace, "ERROR", "Show called without an activity" );
            return MaxAdapterError.MISSING_ACTIVITY;
        }

        return null;
    }

    private static MaxAdapterError displayFailed(String message)
    {
        // Wraps the full-screen activity's failure message in MAX's display-failed error with its
        // matching code.
        return new MaxAdapterError( MaxAdapterError.AD_DISPLAY_FAILED, MaxAdapterError.ERROR_CODE_AD_DISPLAY_FAILED, message );
    }

    private static void destroy(ObyrAd ad)
    {
        // Null-safe, so onDestroy can call it on formats that never loaded.
        if ( ad != null ) ad.destroy();
    }

    /**
     * Full-screen callbacks with a no-op default for {@link ObyrFullscreenActivity.Callbacks#onRewarded()}.
     */
    private abstract static class FullscreenCallbacks implements ObyrFullscreenActivity.Callbacks
    {
        /**
         * Interstitial and app open callbacks inherit this empty version; the rewarded shows
         * override it to record the reward.
         */
        @Override
        public void onRewarded()
        {
            // No reward for this showing by default
        }
    }

    /**
     * Gives background work and config loading an application context whether or not an activity
     * is present.
     */
    private Context getContext(Activity activity)
    {
        // Use the activity's application context when an activity is given
        return activity != null ? activity.getApplicationContext() : getApplicationContext();
    }

    //endregion

    //region Native ad view

    /**
     * The {@link MaxNativeAd} handed to MAX: sets the click handler on the clickable views and fires the
     * impression once the container is attached to a window.
     */
    private class ObyrMaxNativeAd extends MaxNativeAd
    {
        /**
         * The loaded ad whose native assets, trackers and user agent the click and impression
         * handlers use.
         */
        private final ObyrAd ad;
        private final MaxNativeAdAdapterListener listener;

        ObyrMaxNativeAd(MaxNativeAd.Builder builder, ObyrAd ad, MaxNativeAdAdapterListener listener)
        {
            super( builder );
            this.ad = ad;
            this.listener = listener;
        }

        /**
         * Called by MAX after it binds the assets to its views; the same click listener goes on
         * each clickable view and the impression waits for the container to attach.
         */
        @Override
        public boolean prepareForInteraction(List<View> clickableViews, final ViewGroup container)
        {
            final ObyrNative nativeAd = ad.nativeAd;

            // Each click pings the click trackers, tries to open the click URL and then reports
            // the click to MAX, even when there is no URL or no app can open it.
            View.OnClickListener clickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ObyrDebug.event( ad.trace, "CLICK", "Native click", nativeAd.clickUrl );
                    ObyrHttp.ping( nativeAd.clickTrackers, ad.userAgent, ad.trace, "native click" );

                    if ( nativeAd.clickUrl != null )
                    {
                        try
                        {
                            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( nativeAd.clickUrl ) );
                            // Needed because the view's context may not be an activity, and
                            // starting an activity from another kind of context requires a new
                            // task.
                            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                            v.getContext().startActivity( intent );
                        }
                        catch ( ActivityNotFoundException e )
                        {
                            // A missing handler for the URL is only logged; the click is still
                            // reported below.
                            log( "No activity for native click " + nativeAd.clickUrl );
                        }
                    }

                    listener.onNativeAdClicked();
                }
            };

            for ( View view : clickableViews )
            {
                // Null entries in the list are skipped instead of failing the whole setup.
                if ( view != null ) view.setOnClickListener( clickListener );
            }

            // Fires the impression and the displayed event when the container first attaches to a
            // window, not when the views are bound.
            ObyrWebView.onFirstAttach( container, new Runnable()
            {
                @Override
                public void run()
                {
                    ad.fireImpression();
                    listener.onNativeAdDisplayed( null );
                }
            } );

            // Returns true to tell MAX the views were prepared for interaction.
            return true;
        }
    }

    //endregion
}
