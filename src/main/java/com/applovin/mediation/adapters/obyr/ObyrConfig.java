package com.applovin.mediation.adapters.obyr;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Fetches and caches the ad-endpoints config, keyed by config id and active network, with a 1h TTL. */
public final class ObyrConfig
{
    // Config id used when neither the custom nor the server parameters carry a `config_id`.
    public static final String DEFAULT_CONFIG_ID = "00000000-0000-0000-0000-000000000000";

    private static final String BASE_URL = "https://config.example/api/public/ad-endpoints/";
    /**
     * 60 × 60 × 1000 = 3,600,000 ms.
     */
    private static final long TTL_MS = 60L * 60L * 1000L;

    /**
     * All cache fields are read and written only inside synchronized static methods, under the
     * class lock.
     */
    private static JSONObject cached;
    private static String cachedId;
    private static long cachedAt;
    private static String cachedNetwork;

    private ObyrConfig() {}

    /** config_id from the custom parameters, else from the server parameters; null if neither has one. */
    public static String configId(final Bundle customParameters, final Bundle serverParameters)
    {
        String configId = customParameters != null ? customParameters.getString( "config_id" ) : null;
        // An empty custom value also falls through to the server parameters.
        if ( TextUtils.isEmpty( configId ) && serverParameters != null )
        {
            configId = serverParameters.getString( "config_id" );
        }
        // The trim runs after the emptiness check, so a whitespace-only value comes back as "".
        // load and url then map that to DEFAULT_CONFIG_ID.
        return ( TextUtils.isEmpty( configId ) ? null : configId.trim() );
    }

    /** Fetch the config (cached). DEFAULT_CONFIG_ID stands in when configId is empty. Returns the
     * stale copy on error when a config for the same id was fetched before. */
    public static synchronized JSONObject load(final Context context, final String configId,
                                               final String userAgent) throws Exception
    {
        final String id = TextUtils.isEmpty( configId ) ? DEFAULT_CONFIG_ID : configId;
        final String network = networkKey( context );
        // The time is taken before the request, so the TTL counts from when the fetch started, not
        // from when it finished.
        final long now = System.currentTimeMillis();
        if ( isFresh( id, network, now ) )
        {
            ObyrDebug.event( null, "CONFIG", "Config " + id + " from cache (age " + ( ( now - cachedAt ) / 1000L ) + " s, network " + network + ")" );
            return cached;
        }
        final long t0 = System.nanoTime();
        try
        {
            final String url = url( context, id );
            cached = new JSONObject( ObyrHttp.get( url, userAgent, 10_000 ) );
            // The remote debug permission follows every successful fetch. Cache hits and failed
            // fetches leave it unchanged.
            ObyrDebugPanel.setRemoteAllowed( allowDebugMenu( cached ) );
            // These are assigned only after the download and parse succeed. A throw from
            // ObyrHttp.get or the JSONObject constructor leaves the previous entry in place.
            cachedId = id; cachedAt = now; cachedNetwork = network;
            if ( ObyrDebug.isEnabled() )
            {
                ObyrDebug.event( null, "CONFIG", "Config " + id + ( isDevEnv( context ) ? " (env=dev)" : " (production)" )
                        + " fetched in " + ObyrDebug.elapsed( t0 ) + " ms (network " + network
                        + ", requesterIp " + requesterIp( cached ) + ")",
                        "GET " + url + "\n\n" + ObyrAd.prettyJson( cached.toString() ) );
            }
            return cached;
        }
        catch ( Exception e )
        {
            ObyrDebug.error( null, "Config " + id + " fetch failed after " + ObyrDebug.elapsed( t0 ) + " ms"
                    + ( cached != null && id.equals( cachedId ) ? "; using stale copy" : "" ), e );
            // The stale fallback checks only the id. It ignores the network and the age, so a copy
            // fetched on another network or hours ago is still returned.
            if ( cached != null && id.equals( cachedId ) ) { return cached; }
            throw e;
        }
    }

    /** The config endpoint URL: base + id, plus ?env=dev in a debuggable build. */
    public static String url(final Context context, final String configId)
    {
        final String id = TextUtils.isEmpty( configId ) ? DEFAULT_CONFIG_ID : configId;
        // The system property obyr.config.url points the config at another server, e.g. a local one.
        return System.getProperty( "obyr.config.url", BASE_URL ) + id + ( isDevEnv( context ) ? "?env=dev" : "" ); // debuggable builds use the dev env
    }

    public static boolean isDevEnv(final Context context)
    {
        // This flag drives both the ?env=dev query and the dev/production label in the fetch log.
        return ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0;
    }

    /** Drop the cache and fetch fresh; on failure the stale copy is returned by load. */
    public static synchronized JSONObject refresh(final Context context, final String configId,
                                                  final String userAgent) throws Exception
    {
        // Zeroing only the timestamp forces isFresh() to fail, since now minus 0 exceeds the TTL.
        // The entry and its id are kept, so the catch block in load can still return the stale
        // copy for the same id.
        cachedAt = 0L;
        return load( context, configId, userAgent );
    }

    /** Time the cached config was fetched, or 0 if there is none. */
    public static synchronized long cachedAtMs() { return cached != null ? cachedAt : 0L; }

    /** The cached config if still fresh for the current network, else null; no network access. */
    public static synchronized JSONObject cached(final Context context)
    {
        final boolean fresh = cached != null && isFresh( cachedId, networkKey( context ), System.currentTimeMillis() );
        return fresh ? cached : null;
    }

    /** Requester IP from the fresh cached config (null if none or not an IPv4/IPv6). */
    public static String cachedRequesterIp(final Context context)
    {
        final JSONObject cfg = cached( context );
        return cfg != null ? requesterIp( cfg ) : null;
    }

    /** Requester IP from a config: requesterIp, else deviceIp; null if neither is an IPv4/IPv6. */
    public static String requesterIp(final JSONObject config)
    {
        String ip = string( config, "requesterIp" ).trim();
        if ( ip.isEmpty() ) { ip = string( config, "deviceIp" ).trim(); }
        // The ':' test keeps dotted strings out of the loose IPv6 pattern. For example, "1.2.3"
        // fails IPv4, has no colon, and yields null.
        if ( IPV4.matcher( ip ).matches() || ( ip.indexOf( ':' ) >= 0 && IPV6.matcher( ip ).matches() ) ) { return ip; }
        return null;
    }

    private static boolean isFresh(final String id, final String network, final long now)
    {
        // TextUtils.equals treats two nulls as equal. An entry fetched while the network was
        // unknown stays fresh while it is still unknown.
        return cached != null && id.equals( cachedId ) && ( now - cachedAt ) < TTL_MS
                && TextUtils.equals( network, cachedNetwork );
    }

    // Identifies the active network so that `isFresh()` refuses a cache entry fetched on a
    // different network. null when it can't be determined.
    private static String networkKey(final Context context)
    {
        try
        {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
            if ( cm == null ) { return null; }
            final Network net = cm.getActiveNetwork();
            return ( net != null ? net.toString() : null );
        }
        catch ( Throwable ignored ) { return null; }
    }

    /**
     * Per-kind duration window (seconds) from config.{structuredKey}.{minDuration,maxDuration},
     * each falling back to the given default; the defaults are used if min exceeds max.
     * Returns an int[]{min, max}.
     */
    public static int[] videoDuration(final JSONObject cfg, final String structuredKey,
                                      final int defaultMin, final int defaultMax)
    {
        final JSONObject block = cfg != null ? cfg.optJSONObject( structuredKey ) : null;
        if ( block == null ) { return new int[]{ defaultMin, defaultMax }; }
        final int min = positiveInt( block, "minDuration", defaultMin );
        final int max = positiveInt( block, "maxDuration", defaultMax );
        // An inverted pair is not swapped. For example, min 30 with max 10 returns both defaults.
        if ( min > max ) { return new int[]{ defaultMin, defaultMax }; }
        return new int[]{ min, max };
    }

    /** True when the server (vpnBlock) asks for ads to be blocked while a VPN is up. */
    public static boolean vpnBlock(final JSONObject cfg)
    {
        return cfg != null && cfg.optBoolean( "vpnBlock", false );
    }

    /** True when the server (allowDebugMenu) permits the on-device debug panel. */
    public static boolean allowDebugMenu(final JSONObject cfg)
    {
        return cfg != null && cfg.optBoolean( "allowDebugMenu", false );
    }

    /** True when the server (forcePortraitOrientation) asks for portrait orientation. */
    public static boolean forcePortraitOrientation(final JSONObject cfg)
    {
        return cfg != null && cfg.optBoolean( "forcePortraitOrientation", false );
    }

    /**
     * Whether a VPN is up right now. Primary: NetworkCapabilities.hasTransport(TRANSPORT_VPN) on
     * the active network, whose answer is final when capabilities are available. Fallback, when
     * they aren't: look for an up tun/ppp/ipsec/wg interface. False if neither finds one or both error.
     */
    public static boolean isVpnActive(final Context context)
    {
        try
        {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );    // primary
            if ( cm != null )
            {
                final NetworkCapabilities caps = cm.getNetworkCapabilities( cm.getActiveNetwork() );
                if ( caps != null )
                {
                    // When capabilities exist, this answer is final, including false, and the
                    // interface scan below is skipped.
                    return caps.hasTransport( NetworkCapabilities.TRANSPORT_VPN );
                }
            }
        }
        catch ( Throwable ignored ) { }

        try
        {
            // If getNetworkInterfaces returns null, Collections.list throws. The catch then turns
            // that into false.
            for ( final NetworkInterface nif : Collections.list( NetworkInterface.getNetworkInterfaces() ) )
            {
                final String name = nif.getName();
                if ( nif.isUp() && name != null
                        && ( name.startsWith( "tun" ) || name.startsWith( "ppp" )
                          || name.startsWith( "ipsec" ) || name.startsWith( "wg" ) ) )
                {
                    return true;    // a VPN tunnel/transport interface is up
                }
            }
        }
        catch ( Throwable ignored ) { }

        return false;
    }

    private static int positiveInt(final JSONObject obj, final String key, final int fallback)
    {
        // isNull is true both for a missing key and for an explicit JSON null.
        if ( obj.isNull( key ) ) { return fallback; }
        final double v = obj.optDouble( key, Double.NaN );
        // Accepts only whole numbers from 1 to Integer.MAX_VALUE; numeric strings also parse. For
        // example, 15 gives 15, while 15.5, 0, -3 or "abc" give the fallback.
        if ( Double.isNaN( v ) || v < 1.0 || v != Math.floor( v ) || v > Integer.MAX_VALUE ) { return fallback; }
        return (int) v;
    }

    private static String string(final JSONObject obj, final String key)
    {
        return ( obj.isNull( key ) ? "" : obj.optString( key, "" ) );
    }

    /** The endpoint for the given imp type, with http:// upgraded to https://; otherwise as is. */
    public static String endpointFor(final JSONObject config, final String impType)
    {
        final String endpoint = string( config, impType ).trim();
        return ( endpoint.startsWith( "http://" ) ? "https://" + endpoint.substring( "http://".length() ) : endpoint );
    }

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$" );
    // Permissive IPv6 screen; callers also require a ':' so plain IPv4 doesn't match here.
    private static final Pattern IPV6 = Pattern.compile( "^[0-9A-Fa-f:.]{2,45}$" );
}
