/*
 * Loads one Obyr ad on the loading thread and keeps what is needed to show it. The public load
 * opens a debug trace. The private load then takes one of two paths: it parses a bid response that
 * MAX handed over, or it fetches the config, builds one bid request per media slot, posts them (at
 * the same time when there are several) and ranks the bids by price. Either way, prepare turns the
 * chosen bid into native assets, a downloaded VAST video or HTML markup, and pings the win notice.
 * The finished instance is used at show time: fireImpression pings the trackers once, and destroy
 * removes the cached video.
 */
package com.applovin.mediation.adapters.obyr;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdkConfiguration;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A loaded Obyr ad, ready to be shown: inline HTML markup, a native ad, or a
 * VAST video at a cached local file (full-screen formats).
 * <p>
 * Creation is the loading step: {@link #load} requests the bid, parses a VAST
 * response, downloads the video and fires the bid's win notice - everything
 * that must happen on the (background) loading thread.
 */
public final class ObyrAd
{
    /**
     * Local extra parameter holding the label of the load's trace; the
     * format label is used when it is not set.
     */
    public static final String TRACE_LABEL_EXTRA = "obyr_trace_label";

    // Upper bound for a downloaded VAST video.
    private static final long MAX_VIDEO_BYTES = 30L * 1024 * 1024;
    // Bounded wait for the multi-request start gate (see requestBid): when the
    // other request(s) do not reach the gate within this window, the request
    // is sent on its own.
    private static final long START_GATE_TIMEOUT_MS = 1000;

    public final MaxAdFormat format;
    /**
     * Trace id from ObyrDebug.newTrace; every debug event of this load, and the impression event
     * later, is filed under it.
     */
    public final String trace;
    public final ObyrBid bid;
    /**
     * The same user agent that loaded the ad is sent with every impression ping.
     */
    public final String userAgent;
    /**
     * prepare fills exactly one kind of content: nativeAd for the NATIVE format, vast together
     * with videoFile for a VAST bid, and html (the bid's adm) otherwise.
     */
    public final String html;      // inline markup, or null for native / VAST ads
    public final ObyrVast vast;    // the resolved VAST, or null
    public final File videoFile;   // the downloaded video, or null
    public final ObyrNative nativeAd; // parsed assets, or null for other formats

    // Whether the impression was already fired for this ad.
    private boolean impressionFired;

    // The screen was landscape at load time and forcePortraitOrientation is off.
    public boolean landscape;

    // Close countdown (Custom Parameter close_countdown_ms; 0 = immediate close).
    public long closeCountdownMs = DEFAULT_CLOSE_COUNTDOWN_MS;

    /**
     * Private, so instances come only from prepare; landscape and closeCountdownMs keep their
     * defaults until the public load sets them.
     */
    private ObyrAd(MaxAdFormat format, String trace, ObyrBid bid, String userAgent,
                   String html, ObyrVast vast, File videoFile, ObyrNative nativeAd)
    {
        this.format = format;
        this.trace = trace;
        this.bid = bid;
        this.userAgent = userAgent;
        this.html = html;
        this.vast = vast;
        this.videoFile = videoFile;
        this.nativeAd = nativeAd;
    }

    /**
     * True only for ads built by prepare's VAST branch, which also sets videoFile.
     */
    public boolean isVideo()
    {
        return vast != null;
    }

    /**
     * Whether the bid has an expiry time and it has passed.
     */
    public boolean isExpired()
    {
        // An expiry of 0 or less means the bid never expires; with an expiry one second in the
        // past, both conditions hold and this returns true.
        return bid.expiresAtMs > 0 && System.currentTimeMillis() > bid.expiresAtMs;
    }

    /**
     * Fires the impression pings (burl, VAST and native impression trackers)
     * exactly once.
     */
    public synchronized void fireImpression()
    {
        // The flag is set under the monitor before any ping, so a repeated or concurrent call
        // returns at once and no tracker is pinged twice.
        if ( impressionFired ) return;
        impressionFired = true;

        ObyrDebug.event( trace, "SHOW", "Impression" );
        // The burl is pinged at display time, whereas the nurl was already pinged when prepare
        // finished.
        ObyrHttp.ping( bid.burl, userAgent, trace, "burl" );
        if ( vast != null )
        {
            ObyrHttp.ping( vast.impressions, userAgent, trace, "VAST impression" );
        }
        if ( nativeAd != null )
        {
            ObyrHttp.ping( nativeAd.impressionTrackers, userAgent, trace, "native impression" );
        }
    }

    /**
     * Removes the cached video that prepare downloaded; the delete result is ignored, so a failed
     * delete leaves the file in the cache directory.
     */
    public void destroy()
    {
        if ( videoFile != null )
        {
            //noinspection ResultOfMethodCallIgnored
            videoFile.delete();
        }
    }

    /**
     * Why a load failed: the adapter error to report to MAX.
     */
    public static final class LoadException extends Exception
    {
        /**
         * The error handed to MAX; the exception's message is copied from it so logs show the same
         * text.
         */
        public final MaxAdapterError error;

        LoadException( final MaxAdapterError error )
        {
            super( error.getMessage() );
            this.error = error;
        }
    }

    /**
     * One bid request to fire: a media and whether it is the portrait variant
     * requested for full-screen formats on a landscape screen.
     */
    private static final class Slot
    {
        /**
         * ALL for inline formats, or BANNER / VIDEO for full-screen ones (see mediaFor).
         */
        final ObyrBidRequest.Media medium;
        final boolean portrait;

        Slot( final ObyrBidRequest.Media medium, final boolean portrait )
        {
            this.medium = medium;
            this.portrait = portrait;
        }

        /**
         * Label suffix for logs and the bid log: BANNER portrait gives ", banner, portrait", VIDEO
         * gives ", video", and ALL non-portrait gives an empty string.
         */
        String suffix()
        {
            return ( medium != ObyrBidRequest.Media.ALL ? ", " + medium.name().toLowerCase( Locale.US ) : "" )
                    + ( portrait ? ", portrait" : "" );
        }

        @Override
        public String toString()
        {
            // Used in the multi-request summary and the winner and fallback lines, e.g. "VIDEO
            // portrait".
            return medium + ( portrait ? " portrait" : "" );
        }
    }

    /**
     * Requests the bid, resolves a VAST video (downloading it) when won, and
     * returns the ad ready to show. Throws with the adapter error to report.
     */
    public static ObyrAd load(final Context context,
                              final MaxAdFormat format,
                              final MaxAdapterResponseParameters parameters,
                              final String adapterVersion,
                              final AppLovinSdkConfiguration sdkConfiguration) throws LoadException
    {
        // One trace id per ad load (see ObyrDebug).
        final Object traceLabel = parameters.getLocalExtraParameters() != null
                ? parameters.getLocalExtraParameters().get( TRACE_LABEL_EXTRA ) : null;
        // Only a String extra is taken as the label; a missing or non-String value falls back to
        // the format label.
        final String trace = ObyrDebug.newTrace( traceLabel instanceof String ? (String) traceLabel : format.getLabel() );
        // Start time for the total load duration, which is reported on success and on both failure
        // paths.
        final long loadStart = System.nanoTime();
        // The orientation is read once, at the start of the load, and later decides whether the ad
        // is shown in landscape.
        final boolean deviceLandscape = ObyrBidRequest.isLandscape( context );
        try
        {
            // The ad returned here still has the default landscape and close countdown; the lines
            // below set both, so the bidding and request paths end up configured the same way.
            final ObyrAd ad = load( context, format, parameters, adapterVersion, sdkConfiguration, trace );
            // forcePortraitOrientation keeps the ad in portrait on a landscape screen.
            ad.landscape = deviceLandscape && !ObyrConfig.forcePortraitOrientation( ObyrConfig.cached( context ) );
            // Logged only when the screen is landscape but the config forced portrait.
            if ( deviceLandscape && !ad.landscape )
            {
                ObyrDebug.event( trace, "CONFIG", "forcePortraitOrientation: showing in portrait although the screen is landscape" );
            }
            // Parsed after the load succeeds, so a bad value never fails the load and only falls
            // back to the default.
            ad.closeCountdownMs = closeCountdownMs( parameters.getCustomParameters(), trace );
            ObyrDebug.event( trace, "BID", "Ready in " + ObyrDebug.elapsed( loadStart ) + " ms total ("
                    + ( ad.isVideo() ? "VAST video" : ad.nativeAd != null ? "native" : "HTML" ) + ")" );
            return ad;
        }
        catch ( final LoadException e )
        {
            // Logged and rethrown unchanged, so the caller still reports e.error to MAX.
            ObyrDebug.event( trace, "ERROR", "Load failed after " + ObyrDebug.elapsed( loadStart ) + " ms: " + e.error );
            throw e;
        }
        catch ( final RuntimeException e )
        {
            // Unexpected runtime exceptions are logged with their stack trace and rethrown as they
            // are, not turned into an adapter error.
            ObyrDebug.error( trace, "Load crashed after " + ObyrDebug.elapsed( loadStart ) + " ms", e );
            throw e;
        }
    }

    /**
     * Does the actual load on the caller's thread: it blocks on the network for the config, the
     * bid requests and, in prepare, media downloads.
     */
    private static ObyrAd load(final Context context,
                               final MaxAdFormat format,
                               final MaxAdapterResponseParameters parameters,
                               final String adapterVersion,
                               final AppLovinSdkConfiguration sdkConfiguration,
                               final String trace) throws LoadException
    {
        // Computed once; the same value goes to the config fetch, every bid request, the media
        // downloads and all pings.
        final String userAgent = ObyrBidRequest.userAgent( context );

        // Bidding win: MAX hands over the bid response, so the ad is loaded
        // from it directly, without a bid request.
        final String bidderResponse = parameters.getBidResponse();
        // Bidding path: no config fetch, no VPN check, no endpoint lookup and no slots, only parse
        // and prepare.
        if ( !TextUtils.isEmpty( bidderResponse ) )
        {
            Log.d( "ObyrAdapter", "Bid response from MAX: " + bidderResponse );
            ObyrDebug.event( trace, "RESPONSE", "Bid response handed over by MAX (bidding win), " + bidderResponse.length() + " chars", prettyJson( bidderResponse ) );
            final ObyrBidLog.Entry entry = ObyrBidLog.maxWin( trace, format.getLabel(), bidderResponse );
            final ObyrBid bid;
            try
            {
                // A parse exception is logged to the bid log with duration -1 and reported as
                // BAD_REQUEST; a null bid is reported as no fill.
                bid = ObyrBid.fromBidResponse( bidderResponse );
            }
            catch ( final Exception e )
            {
                ObyrBidLog.failure( entry, -1, e );
                throw new LoadException( new MaxAdapterError( MaxAdapterError.ERROR_CODE_BAD_REQUEST, "Unparseable bid response: " + e.getMessage() ) );
            }
            if ( bid == null ) throw new LoadException( MaxAdapterError.NO_FILL );

            ObyrBidLog.bid( entry, bid.price );
            logBid( trace, bid );
            // One bid, so no ranking and no fallback: a failure in prepare is thrown straight to
            // the caller.
            return prepare( context, format, bid, userAgent, trace );
        }

        final Bundle serverParameters = parameters.getServerParameters();
        // Per-instance settings from the MAX dashboard (endpoint, config id,
        // formats, close countdown).
        final Bundle customParameters = parameters.getCustomParameters();
        Log.i( "ObyrAdapter", "MAX parameters for " + format.getLabel()
                + ": server=" + bundleToString( serverParameters )
                + " custom=" + bundleToString( customParameters )
                + " placement=" + parameters.getThirdPartyAdPlacementId()
                + " adUnit=" + parameters.getAdUnitId() );
        ObyrDebug.event( trace, "REQUEST", "Load " + format.getLabel()
                        + ", placement " + parameters.getThirdPartyAdPlacementId() + ", ad unit " + parameters.getAdUnitId(),
                "server = " + bundleToString( serverParameters )
                        + "\ncustom = " + bundleToString( customParameters )
                        + "\nhasUserConsent = " + parameters.hasUserConsent()
                        + "\nisDoNotSell = " + parameters.isDoNotSell()
                        + "\nisTesting = " + parameters.isTesting()
                        + "\nuserAgent = " + userAgent );

        // imp.tagid: the Placement ID configured for the Obyr instance in the
        // MAX dashboard, or the ad unit id when none is set.
        String placementId = parameters.getThirdPartyAdPlacementId();
        // An empty or null placement id falls back to the ad unit id, so imp.tagid is still set.
        if ( TextUtils.isEmpty( placementId ) )
        {
            placementId = parameters.getAdUnitId();
            Log.w( "ObyrAdapter", "No Placement ID set for the Obyr instance; using ad unit id " + placementId + " as imp.tagid" );
            ObyrDebug.event( trace, "REQUEST", "No Placement ID; using ad unit id " + placementId + " as imp.tagid" );
        }

        // A Custom Parameters "endpoint" overrides the routes of the remote
        // config, which is then not fetched and only the cached copy is used.
        final String endpointOverride = customParameters != null ? customParameters.getString( "endpoint" ) : null;
        // The cached config may be null; its requesterIp is what the override path logs.
        JSONObject config = ObyrConfig.cached( context );
        String requesterIp = config != null ? ObyrConfig.requesterIp( config ) : null;
        // Without an override, the remote config must load: any failure aborts with
        // NOT_INITIALIZED, even when a cached copy exists.
        if ( TextUtils.isEmpty( endpointOverride ) )
        {
            final String configId = ObyrConfig.configId( customParameters, serverParameters );
            final long configStart = System.nanoTime();
            try
            {
                config = ObyrConfig.load( context, configId, userAgent );
                requesterIp = ObyrConfig.requesterIp( config );
                ObyrDebug.event( trace, "CONFIG", "Config loaded in " + ObyrDebug.elapsed( configStart ) + " ms (requesterIp " + requesterIp + ")" );
            }
            catch ( final Exception e )
            {
                Log.w( "ObyrAdapter", "Remote config failed", e );
                ObyrDebug.error( trace, "Remote config failed after " + ObyrDebug.elapsed( configStart ) + " ms", e );
                throw new LoadException( new MaxAdapterError( MaxAdapterError.ERROR_CODE_NOT_INITIALIZED, "Obyr endpoint config unavailable: " + e.getMessage() ) );
            }
        }
        else
        {
            ObyrDebug.event( trace, "CONFIG", "Endpoint override from Custom Parameters: " + endpointOverride
                    + " (cached requesterIp " + requesterIp + ")" );
        }

        // VPN Block: when on in the config and a VPN is active, send no
        // request and report no fill.
        if ( ObyrConfig.vpnBlock( config ) && ObyrConfig.isVpnActive( context ) )
        {
            // The VPN check runs before any request is built, so nothing is sent.
            Log.i( "ObyrAdapter", "VPN active and vpnBlock is on; not requesting " + format.getLabel() );
            ObyrDebug.event( trace, "CONFIG", "vpnBlock: VPN active, no request sent (no fill)" );
            throw new LoadException( MaxAdapterError.NO_FILL );
        }

        // The media slots to fire. Full-screen formats on a landscape screen
        // also request the portrait variant of every media.
        final List<Slot> slots = new ArrayList<>();
        // Portrait variants apply only to full-screen formats on a landscape screen when
        // forcePortraitOrientation is off in the config.
        final boolean portraitVariant = ObyrBidRequest.isFullscreen( format ) && ObyrBidRequest.isLandscape( context )
                && !ObyrConfig.forcePortraitOrientation( config );
        // Each portrait slot directly follows its landscape twin. For example, an interstitial on
        // a landscape screen with "both" gives four slots: BANNER, BANNER portrait, VIDEO, VIDEO
        // portrait.
        for ( final ObyrBidRequest.Media media : mediaFor( format, customParameters, trace ) )
        {
            slots.add( new Slot( media, false ) );
            if ( portraitVariant ) slots.add( new Slot( media, true ) );
        }
        if ( portraitVariant )
        {
            ObyrDebug.event( trace, "REQUEST", "Landscape screen: also requesting portrait sizes, shown fitted to the height" );
        }

        // Every slot is requested concurrently and the highest bid wins; all
        // requests of one load share the auction id.
        final String auctionId = UUID.randomUUID().toString();
        // Kept index-aligned with slots; the endpoint loop below removes entries from both lists
        // together.
        final List<ObyrBidRequest> requests = new ArrayList<>();
        final long buildStart = System.nanoTime();
        // A build failure for any one slot aborts the whole load with INTERNAL_ERROR, even if the
        // other slots would build.
        try
        {
            for ( final Slot slot : slots )
            {
                // A missing app_id server parameter is passed as an empty string.
                requests.add( ObyrBidRequest.build( context, format, parameters, placementId, serverParameters.getString( "app_id", "" ), adapterVersion, sdkConfiguration, config, slot.medium, auctionId, slot.portrait ) );
            }
        }
        catch ( final Exception e )
        {
            ObyrDebug.error( trace, "Bid request build failed", e );
            throw new LoadException( new MaxAdapterError( MaxAdapterError.ERROR_CODE_INTERNAL_ERROR, "Bid request build failed: " + e.getMessage() ) );
        }
        // One figure for building all requests; each request's log line reports this same total.
        final long buildMs = ObyrDebug.elapsed( buildStart );

        // The effective endpoint per media: the Custom Parameters override, if
        // any, serves every media; otherwise the config route per imp type.
        // Medias without a route are skipped.
        final List<String> endpoints = new ArrayList<>();
        final StringBuilder skipped = new StringBuilder();
        // Walks backwards so that removing index i never shifts an index that has yet to be
        // visited; requests and slots stay aligned.
        for ( int i = requests.size() - 1; i >= 0; i-- )
        {
            // The override applies to every media; otherwise the route comes from the config per
            // imp type, and without a config no route exists.
            final String endpoint = !TextUtils.isEmpty( endpointOverride ) ? endpointOverride
                    : config != null ? ObyrConfig.endpointFor( config, requests.get( i ).impType ) : null;
            if ( TextUtils.isEmpty( endpoint ) )
            {
                // Skipped imp types are listed in reverse slot order because of the backward walk.
                if ( skipped.length() > 0 ) skipped.append( ", " );
                skipped.append( requests.get( i ).impType );
                requests.remove( i );
                slots.remove( i );
            }
            else
            {
                // Inserting at the front while walking backwards leaves endpoints in the same
                // order as the remaining requests and slots.
                endpoints.add( 0, endpoint );
            }
        }
        if ( skipped.length() > 0 )
        {
            Log.w( "ObyrAdapter", "No Obyr endpoint in the config for " + skipped + "; not requesting it for " + format.getLabel() );
            ObyrDebug.event( trace, "CONFIG", "No endpoint for " + skipped + "; that request is skipped" );
        }
        // When every slot was skipped, the load fails with INVALID_CONFIGURATION and names the
        // skipped types.
        if ( requests.isEmpty() )
        {
            throw new LoadException( new MaxAdapterError( MaxAdapterError.ERROR_CODE_INVALID_CONFIGURATION, "No Obyr endpoint for "
                    + format.getLabel() + " (" + skipped + ")" ) );
        }

        // A single request needs no start gate (a null latch) and no ranking; its LoadException
        // propagates directly.
        if ( requests.size() == 1 )
        {
            final ObyrBid bid = requestBid( format, slots.get( 0 ), requests.get( 0 ), endpoints.get( 0 ), userAgent, trace, buildMs, null );
            return prepare( context, format, bid, userAgent, trace );
        }

        // Fire the follower(s) on the executor and the first request on this
        // thread; the latch lets all requests start together.
        final CountDownLatch followers = new CountDownLatch( requests.size() );
        // Follower futures; index i - 1 holds the job for slot i, since slot 0 runs on this
        // thread.
        final List<Future<ObyrBid>> followerJobs = new ArrayList<>();
        // Each follower sits on the executor; the values it captures are final locals copied out
        // of the lists.
        for ( int i = 1; i < requests.size(); i++ )
        {
            final Slot slot = slots.get( i );
            final ObyrBidRequest request = requests.get( i );
            final String endpoint = endpoints.get( i );
            // The latch count equals the total number of requests, this thread's included, because
            // each requestBid counts down exactly once before it waits.
            followerJobs.add( ObyrHttp.EXECUTOR.submit( () -> requestBid( format, slot, request, endpoint, userAgent, trace, buildMs, followers ) ) );
        }

        // Indexed like slots: requestBid either returns a bid or throws, so each index gets a bid,
        // an error, or the whole load ends with a runtime exception.
        final ObyrBid[] bids = new ObyrBid[requests.size()];
        final LoadException[] errors = new LoadException[requests.size()];
        try
        {
            // The first request's LoadException is stored, not thrown, so the followers' results
            // are still collected and may win.
            bids[0] = requestBid( format, slots.get( 0 ), requests.get( 0 ), endpoints.get( 0 ), userAgent, trace, buildMs, followers );
        }
        catch ( final LoadException e )
        {
            errors[0] = e;
        }
        for ( int i = 1; i < requests.size(); i++ )
        {
            try
            {
                // Blocks until that follower has finished; the results are collected in slot
                // order.
                bids[i] = followerJobs.get( i - 1 ).get();
            }
            catch ( final ExecutionException e )
            {
                // A LoadException inside a follower reaches this thread wrapped in
                // ExecutionException; unwrapping it keeps the original adapter error.
                if ( e.getCause() instanceof LoadException )
                {
                    errors[i] = (LoadException) e.getCause();
                }
                else if ( e.getCause() instanceof RuntimeException )
                {
                    // A runtime failure in any follower ends the whole load; the public load logs
                    // it as a crash.
                    throw (RuntimeException) e.getCause();
                }
                else
                {
                    // Any other cause becomes INTERNAL_ERROR with the cause's text.
                    errors[i] = new LoadException( new MaxAdapterError( MaxAdapterError.ERROR_CODE_INTERNAL_ERROR, String.valueOf( e.getCause() ) ) );
                }
            }
            catch ( final InterruptedException e )
            {
                Thread.currentThread().interrupt();
                // The interrupt status is restored and the load fails at once.
                throw new LoadException( new MaxAdapterError( MaxAdapterError.ERROR_CODE_INTERNAL_ERROR, "Interrupted waiting for the " + slots.get( i ) + " bid" ) );
            }
        }

        // Bids ranked by descending price: when the best one cannot be
        // prepared, the next one is tried.
        final List<Integer> ranked = new ArrayList<>();
        // Insertion sort by descending price. Ties keep slot order because of >=, so prices [2.0,
        // 3.5, 2.0] rank as [1, 0, 2].
        for ( int i = 0; i < bids.length; i++ )
        {
            if ( bids[i] == null ) continue;
            int pos = 0;
            while ( pos < ranked.size() && bids[ranked.get( pos )].price >= bids[i].price ) pos++;
            ranked.add( pos, i );
        }

        final StringBuilder summary = new StringBuilder();
        // One entry per slot, e.g. "BANNER bid 1.2, VIDEO portrait" followed by that slot's error
        // message.
        for ( int i = 0; i < bids.length; i++ )
        {
            if ( summary.length() > 0 ) summary.append( ", " );
            summary.append( slots.get( i ) ).append( ' ' ).append(
                    bids[i] != null ? "bid " + bids[i].price : errors[i] == null ? "no bid" : errors[i].error.getMessage() );
        }
        // No bid at all: every index holds an error, because requestBid never returns null.
        if ( ranked.isEmpty() )
        {
            Log.i( "ObyrAdapter", "No " + format.getLabel() + " bid: " + summary );
            ObyrDebug.event( trace, "RESPONSE", "No bid from any request: " + summary );
            for ( final LoadException e : errors )
            {
                // A no-fill error takes precedence over the others. With errors [TIMEOUT,
                // NO_FILL], no fill is reported; if none is no fill, the first request's error is
                // reported.
                if ( e.error.getCode() == MaxAdapterError.NO_FILL.getCode() ) throw e;
            }
            throw errors[0];
        }

        LoadException firstError = null;
        // Bids are tried in rank order: the first that prepares is returned, and lower bids are
        // never prepared, so their nurl is never pinged.
        for ( final int i : ranked )
        {
            final String label = firstError == null ? "Winner: " + slots.get( i ) + " at " + bids[i].price + " (" + summary + ")"
                    : "Fallback: " + slots.get( i ) + " at " + bids[i].price + " (" + summary + ")";
            Log.i( "ObyrAdapter", format.getLabel() + " " + label );
            ObyrDebug.event( trace, "BID", label );
            try
            {
                return prepare( context, format, bids[i], userAgent, trace );
            }
            catch ( final LoadException e )
            {
                Log.w( "ObyrAdapter", format.getLabel() + " " + slots.get( i ) + " bid unusable: " + e.error.getMessage() );
                ObyrDebug.event( trace, "ERROR", slots.get( i ) + " bid unusable: " + e.error.getMessage() );
                // The best bid's failure is the one kept, so it is reported if every bid fails.
                if ( firstError == null ) firstError = e;
            }
        }
        // ranked was not empty, so the loop ran at least once and firstError is set here.
        throw firstError;
    }

    // Parses the close_countdown_ms Custom Parameter: unset or invalid values
    // use the default, others are clamped to 0..MAX_CLOSE_COUNTDOWN_MS.
    private static long closeCountdownMs( final Bundle customParameters, final String trace )
    {
        // The value may be of any type, since it is read through String.valueOf; an Integer 5000
        // parses like the string "5000".
        final Object value = customParameters != null ? customParameters.get( "close_countdown_ms" ) : null;
        // A missing or blank value gives the default of 3000 ms without logging an error.
        if ( value == null || TextUtils.isEmpty( String.valueOf( value ).trim() ) ) return DEFAULT_CLOSE_COUNTDOWN_MS;
        try
        {
            // Clamped into 0..30000: "45000" gives 30000, "-5" gives 0, and "abc" falls to the
            // catch and gives 3000.
            return Math.max( 0, Math.min( MAX_CLOSE_COUNTDOWN_MS, Long.parseLong( String.valueOf( value ).trim() ) ) );
        }
        catch ( final NumberFormatException e )
        {
            ObyrDebug.event( trace, "ERROR", "Invalid close_countdown_ms \"" + value + "\", using " + DEFAULT_CLOSE_COUNTDOWN_MS );
            return DEFAULT_CLOSE_COUNTDOWN_MS;
        }
    }

    /**
     * Default and ceiling of the close countdown, both in milliseconds.
     */
    private static final long DEFAULT_CLOSE_COUNTDOWN_MS = 3000;
    private static final long MAX_CLOSE_COUNTDOWN_MS = 30000;

    // Which media a load requests. Full-screen formats request banner and
    // video by default; the Custom Parameter "formats" (banner | video | both)
    // overrides it. Other formats send a single request for all media.
    private static List<ObyrBidRequest.Media> mediaFor( final MaxAdFormat format,
                                                        final Bundle customParameters,
                                                        final String trace )
    {
        // The order of the list sets the slot order; for full-screen formats BANNER comes before
        // VIDEO, so BANNER is request 0 and runs on the loading thread.
        final List<ObyrBidRequest.Media> media = new ArrayList<>();
        if ( format == MaxAdFormat.INTERSTITIAL || format == MaxAdFormat.REWARDED
                || format == MaxAdFormat.REWARDED_INTERSTITIAL )
        {
            final String option = customParameters != null ? customParameters.getString( "formats" ) : null;
            // Matched case-insensitively, so "VIDEO" selects video only.
            if ( "banner".equalsIgnoreCase( option ) )
            {
                media.add( ObyrBidRequest.Media.BANNER );
            }
            else if ( "video".equalsIgnoreCase( option ) )
            {
                media.add( ObyrBidRequest.Media.VIDEO );
            }
            else
            {
                // A null, empty or "both" option requests both media silently; any other value
                // also requests both, but with a warning.
                if ( !TextUtils.isEmpty( option ) && !"both".equalsIgnoreCase( option ) )
                {
                    Log.w( "ObyrAdapter", "Unknown \"formats\" " + option + "; requesting banner and video" );
                    ObyrDebug.event( trace, "REQUEST", "Unknown \"formats\" " + option + "; requesting banner and video" );
                }
                media.add( ObyrBidRequest.Media.BANNER );
                media.add( ObyrBidRequest.Media.VIDEO );
            }
        }
        else
        {
            // Non-full-screen formats always get one ALL slot, so they never take the
            // multi-request path unless portrait variants are added.
            media.add( ObyrBidRequest.Media.ALL );
        }
        return media;
    }

    private static ObyrBid requestBid( final MaxAdFormat format, final Slot slot,
                                       final ObyrBidRequest req,
                                       final String endpoint, final String userAgent,
                                       final String trace, final long buildMs,
                                       final CountDownLatch followers ) throws LoadException
    {
        // Label is the format label plus the slot suffix; it tags the logs, the bid log and the
        // trace events.
        final String label = format.getLabel() + slot.suffix();
        ObyrHttp.logLong( "Bid Request (" + label + ") \u2192 POST " + endpoint + "\n" + prettyJson( req.json ) );
        ObyrDebug.event( trace, "REQUEST", "POST " + endpoint + " (" + label + ", id " + req.id + ", "
                + req.json.length() + " chars, built in " + buildMs + " ms)", prettyJson( req.json ) );
        // The bid log entry is opened before sending so that every failure below can be recorded
        // against it.
        final ObyrBidLog.Entry bidLogEntry = ObyrBidLog.request( trace, label, endpoint, req.json );

        // This request is ready to fly: wait until every request has reached
        // this point, but no longer than START_GATE_TIMEOUT_MS.
        if ( followers != null )
        {
            // Counting down before waiting is what lets each request release the others. With
            // three requests and a count of 3, all three pass once the third arrives.
            followers.countDown();
            try
            {
                // The wait is bounded: if the others are late, this request is sent alone after
                // 1000 ms.
                if ( !followers.await( START_GATE_TIMEOUT_MS, TimeUnit.MILLISECONDS ) )
                {
                    ObyrDebug.event( trace, "REQUEST", label + " sent without waiting for the other request(s)" );
                }
            }
            catch ( final InterruptedException e )
            {
                // An interrupt restores the interrupt status and the request is still sent.
                Thread.currentThread().interrupt();
            }
        }

        Log.d( "ObyrAdapter", "Sending " + label + " at " + System.currentTimeMillis() );
        final long networkStart = System.nanoTime();
        final ObyrHttp.Response response;
        try
        {
            // The specific catch blocks come first: a timeout maps to TIMEOUT, an unknown host to
            // NO_CONNECTION, and any other exception to a NO_CONNECTION code with the exception's
            // text.
            response = ObyrHttp.postJson( endpoint, req.json, userAgent, 5000 );
        }
        catch ( final SocketTimeoutException e )
        {
            ObyrBidLog.failure( bidLogEntry, ObyrDebug.elapsed( networkStart ), e );
            ObyrDebug.error( trace, label + " bid request timed out after " + ObyrDebug.elapsed( networkStart ) + " ms", e );
            throw new LoadException( MaxAdapterError.TIMEOUT );
        }
        catch ( final UnknownHostException e )
        {
            ObyrBidLog.failure( bidLogEntry, ObyrDebug.elapsed( networkStart ), e );
            ObyrDebug.error( trace, "Unknown host after " + ObyrDebug.elapsed( networkStart ) + " ms", e );
            throw new LoadException( MaxAdapterError.NO_CONNECTION );
        }
        catch ( final Exception e )
        {
            ObyrBidLog.failure( bidLogEntry, ObyrDebug.elapsed( networkStart ), e );
            ObyrDebug.error( trace, label + " bid request failed after " + ObyrDebug.elapsed( networkStart ) + " ms", e );
            throw new LoadException( new MaxAdapterError( MaxAdapterError.ERROR_CODE_NO_CONNECTION, e.toString() ) );
        }
        Log.d( "ObyrAdapter", "Response (" + label + ") " + response.code + " " + response.body );
        // The response is logged before the status is checked, so no-bid and error responses also
        // reach the bid log.
        ObyrBidLog.response( bidLogEntry, response.code, ObyrDebug.elapsed( networkStart ), response.headers, response.body );
        // Include the response headers in the trace as well as the body.
        ObyrDebug.event( trace, "RESPONSE", label + ": HTTP " + response.code + ( response.code == 204 ? " (no bid)" : "" )
                + " in " + ObyrDebug.elapsed( networkStart ) + " ms, " + response.body.length() + " chars",
                response.headers + "\n" + prettyJson( response.body ) );
        // Status mapping: 204 is no fill, 400 to 499 is BAD_REQUEST, and 500 and above is
        // SERVER_ERROR; anything else, such as 200, goes on to body parsing.
        if ( response.code == 204 )
        {
            ObyrHttp.logLong( "No bid (204) for " + label + ", response headers:\n" + response.headers );
            throw new LoadException( MaxAdapterError.NO_FILL );
        }
        if ( response.code >= 400 && response.code < 500 )
        {
            throw new LoadException( new MaxAdapterError( MaxAdapterError.ERROR_CODE_BAD_REQUEST, "HTTP " + response.code ) );
        }
        if ( response.code >= 500 )
        {
            throw new LoadException( new MaxAdapterError( MaxAdapterError.ERROR_CODE_SERVER_ERROR, "HTTP " + response.code ) );
        }

        final ObyrBid bid;
        try
        {
            // A body that cannot be parsed counts as a server error; a parse that yields null
            // counts as no fill.
            bid = ObyrBid.parse( response.body );
        }
        catch ( final Exception e )
        {
            ObyrBidLog.failure( bidLogEntry, ObyrDebug.elapsed( networkStart ), e );
            throw new LoadException( new MaxAdapterError( MaxAdapterError.ERROR_CODE_SERVER_ERROR, "Unparseable bid response: " + e.getMessage() ) );
        }
        if ( bid == null ) throw new LoadException( MaxAdapterError.NO_FILL );
        ObyrBidLog.bid( bidLogEntry, bid.price );
        logBid( trace, bid );
        return bid;
    }

    // Records the bid's price, markup and notice URLs in the trace.
    private static void logBid( final String trace, final ObyrBid bid )
    {
        // Returns early when debugging is off, so the large adm string is not concatenated.
        if ( !ObyrDebug.isEnabled() ) return;
        // The expiry is shown in whole seconds by integer division: 90500 ms left is shown as "90
        // s".
        ObyrDebug.event( trace, "BID", "Bid: price " + bid.price + ", "
                        + ( bid.isVast() ? "VAST" : "markup" ) + ", " + bid.w + "x" + bid.h
                        + ( bid.expiresAtMs > 0 ? ", expires in " + ( bid.expiresAtMs - System.currentTimeMillis() ) / 1000 + " s" : "" ),
                "nurl = " + bid.nurl + "\nburl = " + bid.burl + "\n\nadm (" + bid.adm.length() + " chars):\n" + bid.adm );
    }

    /**
     * Renders a bundle for logs, e.g. "{formats=both, close_countdown_ms=5000}"; a null bundle
     * gives "null".
     */
    private static String bundleToString( final Bundle bundle )
    {
        if ( bundle == null ) return "null";
        final StringBuilder builder = new StringBuilder( "{" );
        for ( final String key : bundle.keySet() )
        {
            if ( builder.length() > 1 ) builder.append( ", " );
            builder.append( key ).append( '=' ).append( bundle.get( key ) );
        }
        return builder.append( '}' ).toString();
    }

    // JSON rendering for logs: indent, and keep URLs readable (org.json
    // escapes '/' as "\/"). Non-JSON input is returned unchanged.
    public static String prettyJson( final String json )
    {
        try
        {
            // Indented by two spaces; unescaping "\/" keeps URLs readable in logs.
            return new JSONObject( json ).toString( 2 ).replace( "\\/", "/" );
        }
        catch ( final Exception e )
        {
            // Anything that is not a JSON object, such as VAST XML or an empty body, is returned
            // as it is.
            return json;
        }
    }

    /**
     * Turns one bid into a displayable ad. Only a bid that gets through this method has its nurl
     * pinged; any failure throws before the ping, which lets load fall back to the next bid.
     */
    private static ObyrAd prepare(final Context context,
                                  final MaxAdFormat format,
                                  final ObyrBid bid,
                                  final String userAgent,
                                  final String trace) throws LoadException
    {
        final long prepareStart = System.nanoTime();
        final ObyrAd ad;
        // The format is checked before the markup, so a NATIVE load always takes the native
        // branch, whatever the adm holds.
        if ( format == MaxAdFormat.NATIVE )
        {
            // The native assets come from the bid adm; the images download
            // here, on the loading thread.
            final ObyrNative nativeAd;
            try
            {
                nativeAd = ObyrNative.parse( bid.adm );
                ObyrDebug.event( trace, "MEDIA", "Native: \"" + nativeAd.title + "\", loading images",
                        "main image = " + nativeAd.mainImageUrl + "\nicon = " + nativeAd.iconUrl + "\nclick = " + nativeAd.clickUrl
                                + "\nimpression trackers = " + nativeAd.impressionTrackers + "\nclick trackers = " + nativeAd.clickTrackers );
                // The image downloads block this thread; the log below reports whether an icon was
                // obtained.
                nativeAd.loadImages( context, userAgent );
                ObyrDebug.event( trace, "MEDIA", "Native images loaded in " + ObyrDebug.elapsed( prepareStart ) + " ms (icon " + ( nativeAd.icon != null ? "ok" : "none" ) + ")" );
            }
            catch ( final Exception e )
            {
                ObyrDebug.error( trace, "Native ad unusable", e );
                // Parse and image failures alike are reported as missing native assets.
                throw new LoadException( new MaxAdapterError( MaxAdapterError.ERROR_CODE_MISSING_REQUIRED_NATIVE_AD_ASSETS, "Native ad unusable: " + e.getMessage() ) );
            }
            ad = new ObyrAd( format, trace, bid, userAgent, null, null, null, nativeAd );
        }
        else if ( bid.isVast() )
        {
            // Inline formats cannot play VAST, so such a bid is rejected here; in a multi-request
            // load the next bid is tried.
            if ( !ObyrBidRequest.isFullscreen( format ) )
            {
                // Reported as no fill for inline formats.
                throw new LoadException( new MaxAdapterError( MaxAdapterError.ERROR_CODE_NO_FILL, "VAST returned for an inline format" ) );
            }

            // The screen size is passed to resolve along with the markup.
            final DisplayMetrics dm = ObyrBidRequest.screenMetrics( context );
            final ObyrVast vast;
            try
            {
                // Any resolve failure is reported as no fill, not as a server error.
                vast = ObyrVast.resolve( bid.adm, dm.widthPixels, dm.heightPixels, userAgent );
                ObyrDebug.event( trace, "MEDIA", "VAST resolved in " + ObyrDebug.elapsed( prepareStart ) + " ms: duration " + vast.durationMs
                                + " ms, skip offset " + vast.skipOffsetMs + " ms",
                        "media = " + vast.mediaUrl + "\nclickThrough = " + vast.clickThrough
                                + "\nimpressions = " + vast.impressions + "\nerrors = " + vast.errors
                                + "\nclickTrackings = " + vast.clickTrackings + "\nevents = " + vast.events
                                + "\ncompanion = " + ( vast.companion != null
                                        ? vast.companion.width + "x" + vast.companion.height + ", clickThrough " + vast.companion.clickThrough
                                        + ", creativeView " + vast.companion.creativeViews : "none" ) );
            }
            catch ( final Exception e )
            {
                ObyrDebug.error( trace, "VAST error", e );
                throw new LoadException( new MaxAdapterError( MaxAdapterError.ERROR_CODE_NO_FILL, "VAST error: " + e.getMessage() ) );
            }

            // A random name in the app cache directory keeps concurrent loads from writing to the
            // same file; destroy deletes it later.
            final File video = new File( context.getCacheDir(), "obyr_" + UUID.randomUUID() + ".mp4" );
            final long mediaStart = System.nanoTime();
            try
            {
                // The download is capped at MAX_VIDEO_BYTES (30 MiB).
                ObyrHttp.download( vast.mediaUrl, video, userAgent, 30_000, MAX_VIDEO_BYTES );
                ObyrDebug.event( trace, "MEDIA", "Video downloaded in " + ObyrDebug.elapsed( mediaStart ) + " ms, " + video.length() / 1024 + " KB", vast.mediaUrl );
            }
            catch ( final Exception e )
            {
                ObyrDebug.error( trace, "Video download failed after " + ObyrDebug.elapsed( mediaStart ) + " ms", e );
                // Report the media failure to the VAST error trackers.
                ObyrHttp.ping( vast.errors, userAgent, trace, "VAST error" );
                throw new LoadException( new MaxAdapterError( MaxAdapterError.ERROR_CODE_NO_CONNECTION, "Video download failed: " + e.getMessage() ) );
            }

            ad = new ObyrAd( format, trace, bid, userAgent, null, vast, video, null );
        }
        else
        {
            // Neither native nor VAST: the adm is kept as inline markup to be rendered.
            ad = new ObyrAd( format, trace, bid, userAgent, bid.adm, null, null, null );
        }

        // Win notice, sent once the ad is ready to display.
        ObyrHttp.ping( bid.nurl, userAgent, trace, "nurl" );
        // At this point the nurl has been pinged, and the ad's landscape and close countdown are
        // still the defaults until the public load sets them.
        return ad;
    }
}
