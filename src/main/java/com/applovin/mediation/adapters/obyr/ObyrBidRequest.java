/*
 * Turns a MAX ad format, its adapter parameters, endpoint configuration and device state into one
 * OpenRTB JSON bid request, returned with a fresh UUID bid ID and the impression's media type. The
 * main build reads screen metrics, builds the impression through imp, then fills the app, privacy,
 * device, geo, regs, source and user objects in that order. The order matters because the consent
 * results decide whether identifiers are sent and whether the IP and geo are coarsened. Device
 * values that are costly to read (user agent, advertising ID, stored user ID) are cached in static
 * fields shared by every call. Privacy signals come first from IAB keys in the default shared
 * preferences, then from MAX parameters or the SDK configuration.
 */
package com.applovin.mediation.adapters.obyr;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters;
import com.applovin.sdk.AppLovinSdkConfiguration;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds an OpenRTB bid request from MAX's per-auction context
 * ({@link #build(Context, MaxAdFormat, MaxAdapterParameters, String, String, String,
 * AppLovinSdkConfiguration, JSONObject, Media, String)}), including the {@code imp},
 * {@code app}, {@code device}, {@code regs}, {@code user} and {@code geo} objects.
 */
public final class ObyrBidRequest {

    /** Media type of the generated impression. */
    public static final String TYPE_DISPLAY = "display";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_NATIVE = "native";

    /** Auction timeout in milliseconds. */
    public static final int TMAX_MS = 3_000;

    /**
     * Supply chain asi value written into the single schain node.
     */
    private static final String SCHAIN_ASI = "obyr.co";

    /** Media enabled on the configured placement. */
    public enum Media { ALL, BANNER, VIDEO }

    /**
     * Random UUID used as the request id, as the schain rid and, when no tid is given, as
     * source.tid.
     */
    public final String id;
    /**
     * Serialized request body produced by root.toString().
     */
    public final String json;
    /**
     * One of the TYPE_ constants, chosen by impType from the finished impression.
     */
    public final String impType;

    private ObyrBidRequest(String id, String json, String impType) {
        this.id = id;
        this.json = json;
        this.impType = impType;
    }

    /**
     * Convenience overload that allows every media type (Media.ALL) and passes no transaction ID,
     * so source.tid falls back to the bid ID.
     */
    public static ObyrBidRequest build(Context ctx, MaxAdFormat format, MaxAdapterParameters p,
                                       String tagid, String appId, String adapterVersion,
                                       AppLovinSdkConfiguration sdkConfig, JSONObject endpointConfig)
            throws JSONException {
        return build(ctx, format, p, tagid, appId, adapterVersion, sdkConfig, endpointConfig, Media.ALL, null);
    }

    /**
     * Same as the full build with forcePortrait false; the endpoint configuration can still force
     * portrait through ObyrConfig.
     */
    public static ObyrBidRequest build(Context ctx, MaxAdFormat format, MaxAdapterParameters p,
                                       String tagid, String appId, String adapterVersion,
                                       AppLovinSdkConfiguration sdkConfig, JSONObject endpointConfig,
                                       Media media, String tid) throws JSONException {
        return build(ctx, format, p, tagid, appId, adapterVersion, sdkConfig, endpointConfig,
                media, tid, false);
    }

    /**
     * @param forcePortrait For fullscreen ads, swap the canvas dimensions when they are in
     *   landscape order.
     * @return the request JSON, its generated bid ID and the impression's media type.
     */
    public static ObyrBidRequest build(Context ctx, MaxAdFormat format, MaxAdapterParameters p,
                                       String tagid, String appId, String adapterVersion,
                                       AppLovinSdkConfiguration sdkConfig, JSONObject endpointConfig,
                                       Media media, String tid, boolean forcePortrait)
            throws JSONException {
        // A new UUID on every call, so two builds never share an ID even for the same auction.
        String bidId = UUID.randomUUID().toString();
        DisplayMetrics metrics = screenMetrics(ctx);
        // Canvas size is in dp. For example, 1080x2400 pixels at density 2.625 gives 411x914. The
        // imp uses this size for orientation and interstitial size checks, while device w and h
        // keep raw pixels.
        int canvasW = Math.round(metrics.widthPixels / metrics.density);
        int canvasH = Math.round(metrics.heightPixels / metrics.density);

        Bundle custom = p.getCustomParameters();
        boolean fullscreen = isFullscreen(format);
        boolean interstitial = format == MaxAdFormat.INTERSTITIAL;
        boolean rewarded = format == MaxAdFormat.REWARDED
                || format == MaxAdFormat.REWARDED_INTERSTITIAL;
        int orientation = orientation(canvasW, canvasH);
        // The swap applies only to fullscreen formats on a landscape canvas, and only when the
        // argument or the endpoint configuration asks for it. For example, 914x411 becomes
        // 411x914, so imp builds portrait banner and video sizes and reports portrait in
        // imp.ext.orientation.
        if (fullscreen && (forcePortrait || ObyrConfig.forcePortraitOrientation(endpointConfig))
                && canvasW > canvasH) {
            // Swap to portrait dimensions for the imp; orientation above keeps the real screen value.
            int oldW = canvasW;
            canvasW = canvasH;
            canvasH = oldW;
        }
        // The floor comes from the custom parameter floor, given as a Number or a numeric string.
        // A missing or unparseable value gives 0, and imp later sends any non-positive or infinite
        // floor as 0.
        double bidfloor = parseDouble(custom != null ? custom.get("floor") : null);
        // Duration bounds are read from the endpoint configuration under the interstitial or
        // rewarded key, with 1 and 60 passed through; every other format uses
        // DEFAULT_VIDEO_DURATION.
        int[] videoDur = interstitial
                ? ObyrConfig.videoDuration(endpointConfig, "interstitial", 1, 60)
                : rewarded
                        ? ObyrConfig.videoDuration(endpointConfig, "rewarded", 1, 60)
                        : DEFAULT_VIDEO_DURATION;
        // isTablet is passed so that interstitialSizes can offer the large size.
        JSONObject imp = imp(format, media, tagid, bidfloor, adapterVersion, canvasW, canvasH,
                isTablet(ctx), videoDur);

        String packageName = ctx.getPackageName();
        // The snake_case key wins; pubId is read only when pub_id is missing or empty.
        String pubId = customString(custom, "pub_id");
        if (TextUtils.isEmpty(pubId)) pubId = customString(custom, "pubId");
        String pubName = customString(custom, "pub_name");
        String pubDomain = customString(custom, "pub_domain");
        // The publisher ID falls back from pub_id to pubId, then to the appId argument, then to
        // the package name.
        String pubIdValue = !TextUtils.isEmpty(pubId) ? pubId
                : (TextUtils.isEmpty(appId) ? packageName : appId);

        JSONObject publisher = new JSONObject().put("id", pubIdValue);
        if (!TextUtils.isEmpty(pubName)) publisher.put("name", pubName);
        if (!TextUtils.isEmpty(pubDomain)) publisher.put("domain", pubDomain);

        JSONObject app = new JSONObject();
        // app.id may be the appId argument, while app.bundle and the store URL always use the
        // package name.
        app.put("id", TextUtils.isEmpty(appId) ? packageName : appId);
        app.put("bundle", packageName);
        app.put("name", appName(ctx));
        // An empty or missing version name leaves ver out.
        String version = appVersion(ctx);
        if (!TextUtils.isEmpty(version)) app.put("ver", version);
        app.put("storeurl", "https://play.google.com/store/apps/details?id=" + packageName);
        if (!TextUtils.isEmpty(pubDomain)) app.put("domain", pubDomain);
        app.put("publisher", publisher);

        // IAB TCF, US privacy and GPP values are read from the app's default shared preferences
        // under their IAB key names.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // regsExt and userExt collect privacy values across several steps and are attached only
        // when they end up non-empty.
        JSONObject regsExt = new JSONObject();
        JSONObject userExt = new JSONObject();

        // gdpr stays null when the preference is missing or not numeric and the SDK geography is
        // neither GDPR nor OTHER; in that case no gdpr field is written anywhere.
        Integer gdpr = prefInt(prefs, "IABTCF_gdprApplies");
        if (gdpr == null && sdkConfig != null) {
            AppLovinSdkConfiguration.ConsentFlowUserGeography geography =
                    sdkConfig.getConsentFlowUserGeography();
            if (geography == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR) gdpr = 1;
            else if (geography == AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER) gdpr = 0;
        }
        if (gdpr != null) {
            regsExt.put("gdpr", gdpr);
            userExt.put("gdpr", gdpr);
        }

        // The stored TCF string takes precedence, and the MAX parameters' consent string is used
        // only when it is missing or empty.
        String consent = prefString(prefs, "IABTCF_TCString");
        if (TextUtils.isEmpty(consent)) consent = p.getConsentString();
        if (!TextUtils.isEmpty(consent)) userExt.put("consent", consent);

        // Both values are nullable. Null means unknown and does not by itself block identifiers
        // below.
        Boolean hasConsent = p.hasUserConsent();
        Boolean doNotSell = p.isDoNotSell();
        String usPrivacy = prefString(prefs, "IABUSPrivacy_String");
        // Without a stored string, doNotSell picks the value: true gives 1YYN, false gives 1YNN,
        // and null leaves it empty.
        if (TextUtils.isEmpty(usPrivacy) && doNotSell != null) {
            usPrivacy = doNotSell ? "1YYN" : "1YNN";
        }
        if (TextUtils.isEmpty(usPrivacy) && rewarded && media == Media.VIDEO) {
            // Rewarded video-only requests default to a no-opt-out signal.
            usPrivacy = "1YNN";
        }
        if (!TextUtils.isEmpty(usPrivacy)) regsExt.put("us_privacy", usPrivacy);
        // ccpa is set when doNotSell is true or the third character of us_privacy is Y. For
        // example, 1YYN sets it, 1YNN does not, and strings shorter than three characters never
        // set it.
        if (Boolean.TRUE.equals(doNotSell)
                || (usPrivacy != null && usPrivacy.length() >= 3 && usPrivacy.charAt(2) == 'Y')) {
            regsExt.put("ccpa", 1);
        }

        String gppString = prefString(prefs, "IABGPP_HDR_GppString");
        JSONArray gppSid = null;
        // The SID list is parsed only when a GPP string exists. For example, 7_8 gives [7, 8] and
        // 2_x gives [2], because parts that are not integers are skipped; a list with no valid
        // parts is dropped.
        if (!TextUtils.isEmpty(gppString)) {
            regsExt.put("gpp", gppString);
            String sidString = prefString(prefs, "IABGPP_GppSID");
            if (!TextUtils.isEmpty(sidString)) {
                JSONArray sids = new JSONArray();
                for (String part : sidString.split("_")) {
                    try {
                        sids.put(Integer.parseInt(part.trim()));
                    } catch (NumberFormatException ignored) {
                    }
                }
                if (sids.length() > 0) {
                    gppSid = sids;
                    regsExt.put("gpp_sid", gppSid);
                }
            }
        }

        // Integer.valueOf(1).equals avoids unboxing a null gdpr and counts null as not applying.
        boolean gdprApplies = Integer.valueOf(1).equals(gdpr);
        // Identifiers are withheld when GDPR applies without a consent string, when user consent
        // is explicitly false, or when do-not-sell is explicitly true. A null signal alone never
        // withholds them.
        boolean canUseIds = !(gdprApplies && TextUtils.isEmpty(consent))
                && !Boolean.FALSE.equals(hasConsent)
                && !Boolean.TRUE.equals(doNotSell);

        JSONObject device = new JSONObject();
        String ua = userAgent(ctx);
        if (!TextUtils.isEmpty(ua)) device.put("ua", ua);
        device.put("os", "Android");
        device.put("osv", Build.VERSION.RELEASE);
        device.put("make", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("hwv", Build.DEVICE);
        // Device type follows isTablet: 5 when the smallest width is at least 600dp, otherwise 4.
        device.put("devicetype", isTablet(ctx) ? 5 : 4);
        // Unlike the imp canvas, device w and h are physical pixels and are never swapped.
        device.put("w", metrics.widthPixels);
        device.put("h", metrics.heightPixels);
        device.put("ppi", metrics.densityDpi);
        device.put("pxratio", metrics.density);
        device.put("language", Locale.getDefault().getLanguage());
        device.put("js", 1);
        device.put("connectiontype", connectionType(ctx));
        device.put("ext", new JSONObject().put("orientation", orientation));
        putCarrier(ctx, device);
        // This must run before the reads of gaid and limitAdTracking below, because it is what
        // fills those static fields.
        loadAdvertisingId(ctx);
        // With an unknown tracking state, neither lmt nor dnt is sent.
        if (limitAdTracking != null) {
            device.put("lmt", limitAdTracking ? 1 : 0);
            device.put("dnt", limitAdTracking ? 1 : 0);
        }
        // The advertising ID is sent only when identifiers are allowed and tracking is not
        // limited; an unknown tracking state does not block it.
        if (canUseIds && !TextUtils.isEmpty(gaid) && !Boolean.TRUE.equals(limitAdTracking)) {
            device.put("ifa", gaid);
        }

        String requesterIp = endpointConfig != null ? ObyrConfig.requesterIp(endpointConfig) : null;
        // Coarsening applies whenever identifiers are not allowed or tracking is limited. The same
        // flag also strips precise fields from geo.
        boolean anonymizeIp = !canUseIds || Boolean.TRUE.equals(limitAdTracking);
        if (!TextUtils.isEmpty(requesterIp)) {
            boolean ipv6 = requesterIp.indexOf(':') >= 0;
            device.put(ipv6 ? "ipv6" : "ip", anonymizeIp ? truncateIp(requesterIp, ipv6) : requesterIp);
        }

        JSONObject geo = geo(ctx, sdkConfig, endpointConfig, anonymizeIp);
        if (geo.length() > 0) device.put("geo", geo);

        JSONObject regs = new JSONObject();
        // True gives coppa 1, false gives 0, and an unavailable signal leaves coppa out.
        Boolean coppa = isAgeRestrictedUser(p);
        if (coppa != null) regs.put("coppa", coppa ? 1 : 0);
        // The GPP string and SID list are written both at the regs top level and inside regs.ext.
        if (!TextUtils.isEmpty(gppString)) regs.put("gpp", gppString);
        if (gppSid != null) regs.put("gpp_sid", gppSid);
        if (regsExt.length() > 0) regs.put("ext", regsExt);

        JSONObject source = new JSONObject();
        // A caller-supplied transaction ID is used when present; otherwise the bid ID stands in.
        source.put("tid", TextUtils.isEmpty(tid) ? bidId : tid);
        source.put("fd", 0);
        // The supply chain node is added only when a publisher ID was configured explicitly, not
        // when pubIdValue falls back to the appId or package name.
        if (!TextUtils.isEmpty(pubId)) {
            JSONObject node = new JSONObject();
            node.put("asi", SCHAIN_ASI);
            node.put("sid", pubId);
            node.put("hp", 1);
            node.put("rid", bidId);
            if (!TextUtils.isEmpty(pubName)) node.put("name", pubName);
            if (!TextUtils.isEmpty(pubDomain)) node.put("domain", pubDomain);

            JSONObject schain = new JSONObject();
            schain.put("complete", 1);
            schain.put("ver", "1.0");
            schain.put("nodes", new JSONArray().put(node));
            source.put("ext", new JSONObject().put("schain", schain));
        }

        JSONObject root = new JSONObject();
        root.put("id", bidId);
        root.put("at", 1);
        root.put("tmax", TMAX_MS);
        root.put("cur", new JSONArray().put("USD"));
        // Block lists come from the endpoint configuration through stringList, and a missing or
        // empty list leaves its key out.
        for (String key : new String[]{"badv", "bapp", "bcat"}) {
            JSONArray values = stringList(endpointConfig, key);
            if (values != null && values.length() > 0) root.put(key, values);
        }
        // The request always carries exactly one impression, whose id is 1.
        root.put("imp", new JSONArray().put(imp));
        root.put("app", app);
        root.put("device", device);
        root.put("source", source);
        if (regs.length() > 0) root.put("regs", regs);

        JSONObject user = new JSONObject();
        // The persisted user ID passes the same gate as ifa. When it is withheld or unreadable,
        // user holds at most ext and is omitted when empty.
        String uid = canUseIds && !Boolean.TRUE.equals(limitAdTracking)
                ? userId(ctx)
                : null;
        if (!TextUtils.isEmpty(uid)) user.put("id", uid);
        if (userExt.length() > 0) user.put("ext", userExt);
        if (user.length() > 0) root.put("user", user);

        // Test mode in the MAX parameters marks the request with test 1.
        if (p.isTesting()) root.put("test", 1);

        // The impression type is read back from the built imp rather than from the format, so
        // media filtering is reflected.
        return new ObyrBidRequest(bidId, root.toString(), impType(imp));
    }

    /**
     * Native is checked first, then video. A fullscreen imp with both banner and video counts as
     * video, and one with only a banner counts as display.
     */
    static String impType(JSONObject imp) {
        if (imp.has("native")) return TYPE_NATIVE;
        return imp.has("video") ? TYPE_VIDEO : TYPE_DISPLAY;
    }

    /**
     * Overload for callers without configured durations; it uses DEFAULT_VIDEO_DURATION.
     */
    static JSONObject imp(MaxAdFormat format, Media media, String tagid, double bidfloor,
                          String adapterVersion, int canvasW, int canvasH, boolean tablet)
            throws JSONException {
        return imp(format, media, tagid, bidfloor, adapterVersion, canvasW, canvasH, tablet,
                DEFAULT_VIDEO_DURATION);
    }

    static JSONObject imp(MaxAdFormat format, Media media, String tagid, double bidfloor,
                          String adapterVersion, int canvasW, int canvasH, boolean tablet,
                          int[] videoDur) throws JSONException {
        // fullscreen is true for every fullscreen format, including app open and rewarded, while
        // isInterstitial is true only for INTERSTITIAL.
        boolean fullscreen = isFullscreen(format);
        boolean isInterstitial = format == MaxAdFormat.INTERSTITIAL;
        boolean rewarded = format == MaxAdFormat.REWARDED
                || format == MaxAdFormat.REWARDED_INTERSTITIAL;
        // Landscape is taken from the canvas passed in, which build may already have swapped to
        // portrait.
        boolean landscape = canvasW > canvasH;

        JSONObject imp = new JSONObject();
        imp.put("id", "1");
        // The tag ID is optional; when present it is also copied to ext.gpid.
        if (tagid != null && !tagid.isEmpty()) imp.put("tagid", tagid);
        imp.put("instl", fullscreen ? 1 : 0);
        imp.put("secure", 1);
        imp.put("displaymanager", "obyr-applovin-max");
        imp.put("displaymanagerver", semver(adapterVersion));
        imp.put("bidfloorcur", "USD");
        // NaN, zero, negative and infinite floors are all sent as 0, because NaN fails the > 0
        // test.
        imp.put("bidfloor", bidfloor > 0 && !Double.isInfinite(bidfloor) ? bidfloor : 0);

        // Interstitial gets a fixed-size banner and native gets only the native object. Every
        // other format builds a banner, sized from the canvas when fullscreen or from the format's
        // own size otherwise.
        if (isInterstitial) {
            putInterstitialBanner(imp, landscape, media);
        } else if (format == MaxAdFormat.NATIVE) {
            imp.put("native", ObyrNative.buildImpNative());
        } else {
            JSONObject banner = new JSONObject();
            if (fullscreen) {
                JSONArray sizes = interstitialSizes(canvasW, canvasH, tablet);
                banner.put("format", sizes);
                // The primary w and h copy the first offered size: the large tablet size when it
                // fits, otherwise the 480x320 or 320x480 fallback.
                banner.put("w", sizes.getJSONObject(0).getInt("w"));
                banner.put("h", sizes.getJSONObject(0).getInt("h"));
            } else {
                banner.put("w", format.getSize().getWidth());
                banner.put("h", format.getSize().getHeight());
            }
            banner.put("pos", fullscreen ? 7 : 0);
            banner.put("api", new JSONArray().put(3).put(5));
            // A video-only request drops the banner, so a fullscreen format then relies on the
            // video object alone.
            if (media != Media.VIDEO) imp.put("banner", banner);
        }

        // Video is added for every fullscreen format unless media is BANNER, so an interstitial
        // with Media.ALL carries both banner and video.
        if (fullscreen && media != Media.BANNER) {
            // Interstitial video lists MP4 and WebM, while the other fullscreen formats add 3GPP.
            JSONArray mimes = isInterstitial
                    ? new JSONArray().put("video/mp4").put("video/webm")
                    : new JSONArray().put("video/mp4").put("video/3gpp").put("video/webm");
            imp.put("video", fullscreenVideo(mimes, landscape, rewarded, videoDur));
            // Rewarded impressions get the same 1800 exp that interstitials get, but only when
            // video is included.
            if (rewarded) {
                imp.put("exp", 1800);
            }
        }

        JSONObject ext = new JSONObject();
        // rwdd is 1 for rewarded formats, 0 for other impressions carrying video, and absent
        // otherwise, for example on banners and native.
        if (rewarded) {
            imp.put("rwdd", 1);
            ext.put("is_rewarded_inventory", 1);
        } else if (imp.has("video")) {
            imp.put("rwdd", 0);
        }
        ext.put("orientation", orientation(canvasW, canvasH));
        if (tagid != null && !tagid.isEmpty()) ext.put("gpid", tagid);
        imp.put("ext", ext);

        return imp;
    }

    /**
     * exp is set even when media is VIDEO and the banner is left out. The size ignores the canvas
     * and the tablet flag and depends only on orientation.
     */
    private static void putInterstitialBanner(JSONObject imp, boolean landscape, Media media) throws JSONException {
        int width = landscape ? 480 : 320;
        int height = landscape ? 320 : 480;
        imp.put("exp", 1800);
        JSONObject banner = new JSONObject();
        banner.put("mimes", new JSONArray().put("image/jpeg").put("image/png").put("image/gif")
                .put("text/html").put("application/javascript"));
        banner.put("format", new JSONArray().put(size(width, height)));
        banner.put("w", width);
        banner.put("h", height);
        banner.put("pos", 7);
        banner.put("api", new JSONArray().put(3).put(5));
        if (media != Media.VIDEO) imp.put("banner", banner);
    }

    /**
     * durationS must hold at least two values: index 0 is the minimum and index 1 the maximum, in
     * seconds.
     */
    static JSONObject fullscreenVideo(JSONArray mimes, boolean landscape, boolean rewardedInventory,
                                      int[] durationS) throws JSONException {
        JSONObject video = new JSONObject();
        video.put("mimes", mimes);
        // Landscape picks a 1280x720 player and portrait picks 720x1280, with orientation 2 or 1
        // matching orientation().
        video.put("w", landscape ? 1280 : 720);
        video.put("h", landscape ? 720 : 1280);
        video.put("orientation", landscape ? 2 : 1);
        video.put("minduration", durationS[0]);
        video.put("maxduration", durationS[1]);
        video.put("protocols", new JSONArray().put(2).put(3).put(5).put(6).put(7).put(8));
        video.put("placement", 5);
        video.put("plcmt", 3);
        video.put("linearity", 1);
        video.put("startdelay", 0);
        // Rewarded video is sent as unskippable; other fullscreen video is sent as skippable after
        // 5 seconds.
        if (rewardedInventory) {
            video.put("skip", 0);
        } else {
            video.put("skip", 1);
            video.put("skipmin", 5);
            video.put("skipafter", 5);
        }
        video.put("playbackmethod", new JSONArray().put(1));
        video.put("pos", 7);
        video.put("api", new JSONArray().put(3).put(5).put(6));
        video.put("battr", new JSONArray());
        video.put("boxingallowed", 1);
        video.put("minbitrate", 56);
        video.put("maxbitrate", 4096);
        // There are two companion slots: one at the fixed interstitial size for the orientation
        // and one at 300x250.
        video.put("companionad", new JSONArray()
                .put(companion("1", landscape ? 480 : 320, landscape ? 320 : 480))
                .put(companion("2", 300, 250)));
        video.put("companiontype", new JSONArray().put(1).put(2).put(3));
        video.put("ext", new JSONObject()
                .put("rewarded", rewardedInventory ? 1 : 0)
                .put("videotype", rewardedInventory ? "rewarded" : "skippable")
                .put("orientation", landscape ? 2 : 1));
        return video;
    }

    /**
     * Image-only companion with fixed mimes and api lists; only the id and size vary.
     */
    private static JSONObject companion(String id, int width, int height) throws JSONException {
        JSONObject companion = new JSONObject();
        companion.put("id", id);
        companion.put("w", width);
        companion.put("h", height);
        companion.put("mimes", new JSONArray().put("image/jpeg").put("image/png").put("image/gif"));
        companion.put("pos", 7);
        companion.put("api", new JSONArray().put(3).put(5));
        companion.put("vcm", 1);
        return companion;
    }

    static String semver(String version) {
        String[] p = version != null ? version.split("\\.") : new String[0];
        if (p.length <= 3) return version;
        return p[0] + "." + p[1] + "." + p[p.length - 1];
    }

    /**
     * Interstitial, app open, rewarded and rewarded interstitial count as fullscreen; every other
     * format does not.
     */
    public static boolean isFullscreen(MaxAdFormat format) {
        return format == MaxAdFormat.INTERSTITIAL
                || format == MaxAdFormat.APP_OPEN
                || format == MaxAdFormat.REWARDED
                || format == MaxAdFormat.REWARDED_INTERSTITIAL;
    }

    public static String userAgent(Context ctx) {
        // The first result is cached in a static volatile field and reused. An empty fallback is
        // cached too, so later calls do not retry WebSettings.
        if (userAgent != null) return userAgent;
        String value;
        try {
            value = WebSettings.getDefaultUserAgent(ctx);
        } catch (Throwable t) {
            value = System.getProperty("http.agent", "");
        }
        userAgent = value;
        return value;
    }

    private static volatile String userAgent;

    /**
     * Loads the advertising identifier and limit-ad-tracking state through reflection; an
     * all-zero identifier is discarded.
     */
    private static void loadAdvertisingId(Context ctx) {
        // Returns at once when either value is already known, so the lookup normally runs once per
        // process. A failure clears limitAdTracking, and a later call with both values still null
        // tries again.
        if (gaid != null || limitAdTracking != null) return;
        try {
            // Reflection means no Play services classes are needed at compile time. When the class
            // is absent at run time, the catch leaves the values unknown.
            Class<?> clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object adInfo = clientClass.getMethod("getAdvertisingIdInfo", Context.class)
                    .invoke(null, ctx);
            Method getId = adInfo.getClass().getMethod("getId");
            Method isLimitAdTrackingEnabled =
                    adInfo.getClass().getMethod("isLimitAdTrackingEnabled");
            gaid = (String) getId.invoke(adInfo);
            if (gaid != null && gaid.replace("-", "").matches("0*")) gaid = null;
            limitAdTracking = (Boolean) isLimitAdTrackingEnabled.invoke(adInfo);
        } catch (Throwable t) {
            limitAdTracking = null;
        }
    }

    private static volatile String gaid;
    private static volatile Boolean limitAdTracking;

    /**
     * Starts from the endpoint configuration's geo object, skipping null entries, then trims
     * precise data, normalizes the region and fills a missing country.
     */
    private static JSONObject geo(Context ctx, AppLovinSdkConfiguration sdkConfig,
                                  JSONObject endpointConfig, boolean anonymizeIp) throws JSONException {
        JSONObject geo = new JSONObject();
        JSONObject fromServer = endpointConfig != null ? endpointConfig.optJSONObject("geo") : null;
        if (fromServer != null) {
            Iterator<String> keys = fromServer.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!fromServer.isNull(key)) geo.put(key, fromServer.get(key));
            }
        }
        if (anonymizeIp) {
            // Only the six listed fine-grained keys are removed; any other keys supplied by the
            // server stay.
            for (String key : new String[]{"city", "zip", "metro", "lat", "lon", "accuracy"}) geo.remove(key);
        }

        // The region is trimmed and upper-cased, so " ca" becomes "CA"; a blank region is left as
        // it was.
        String region = geo.optString("region", "").trim();
        if (!region.isEmpty()) geo.put("region", region.toUpperCase(Locale.US));

        // A country supplied by the server is kept as given. Only a missing one is filled, from
        // the SDK country code, then the network and SIM country, and converted to alpha-3; for
        // example, de gives DEU.
        String countryCode = geo.optString("country");
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = sdkConfig != null ? sdkConfig.getCountryCode() : null;
            if (TextUtils.isEmpty(countryCode)) countryCode = simCountry(ctx);
            String iso3 = iso3Country(countryCode);
            if (iso3 != null) geo.put("country", iso3);
        }
        // type 2 is added only when geo has content and the server gave no type. An empty geo
        // stays empty, so build omits it.
        if (geo.length() > 0 && !geo.has("type")) geo.put("type", 2);
        return geo;
    }

    /**
     * Returns null when the key is absent. Otherwise it returns a new array of trimmed strings
     * with empty entries and the literal text null removed; for example, [" x ", "", null] gives
     * ["x"].
     */
    private static JSONArray stringList(JSONObject endpointConfig, String key) {
        JSONArray raw = endpointConfig != null ? endpointConfig.optJSONArray(key) : null;
        if (raw == null) return null;
        JSONArray values = new JSONArray();
        for (int i = 0; i < raw.length(); i++) {
            String value = raw.optString(i, "").trim();
            if (!value.isEmpty() && !"null".equals(value)) values.put(value);
        }
        return values;
    }

    /**
     * Private preferences file that holds the generated user ID, separate from the default
     * preferences read for IAB keys.
     */
    private static final String PREFS_NAME = "com.applovin.mediation.adapters.obyr";
    private static final String PREF_USER_ID = "user_id";
    /**
     * Process-wide cache of the user ID, read and written only inside the synchronized userId
     * method.
     */
    private static String userId;

    /** Returns a persisted random user ID, creating it on first use. */
    private static synchronized String userId(Context ctx) {
        // After the first success the cached value is returned. A failure caches nothing and
        // returns null, so the next call tries again.
        if (userId != null) return userId;
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String stored = prefs.getString(PREF_USER_ID, null);
            if (TextUtils.isEmpty(stored)) {
                stored = UUID.randomUUID().toString();
                // apply writes in the background; the in-memory value is returned and cached
                // immediately.
                prefs.edit().putString(PREF_USER_ID, stored).apply();
            }
            userId = stored;
            return stored;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Falls back to the package name when the label cannot be read.
     */
    private static String appName(Context ctx) {
        try {
            ApplicationInfo ai = ctx.getApplicationInfo();
            return String.valueOf(ctx.getPackageManager().getApplicationLabel(ai));
        } catch (Throwable t) {
            return ctx.getPackageName();
        }
    }

    /**
     * A missing package or version name yields an empty string, which build treats as no version.
     */
    private static String appVersion(Context ctx) {
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pInfo.versionName != null ? pInfo.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // Default {min, max} video duration in seconds.
    static final int[] DEFAULT_VIDEO_DURATION = {1, 60};

    /**
     * Fixed-size interstitial formats: the large size is offered first, only on tablets and only
     * where both dimensions fit, followed by the 480x320 or 320x480 fallback.
     */
    static JSONArray interstitialSizes(int w, int h, boolean tablet) throws JSONException {
        // For example, a tablet canvas of 800x1280 dp is portrait and 768x1024 fits, so the list
        // is 768x1024 then 320x480. A tablet at 600x960 gets only 320x480, because 768 exceeds
        // 600.
        boolean landscape = w > h;
        JSONArray fmt = new JSONArray();

        int largeW = landscape ? 1024 : 768;
        int largeH = landscape ? 768 : 1024;
        if (tablet && largeW <= w && largeH <= h) fmt.put(size(largeW, largeH));
        fmt.put(landscape ? size(480, 320) : size(320, 480));

        return fmt;
    }

    private static JSONObject size(int w, int h) throws JSONException {
        return new JSONObject().put("w", w).put("h", h);
    }

    /**
     * Ties count as portrait, so a square canvas gives 1.
     */
    static int orientation(int w, int h) {
        return w > h ? 2 : 1;
    }

    /** Returns the real display metrics, falling back to the resources' display metrics. */
    static DisplayMetrics screenMetrics(Context ctx) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            // Real metrics include the areas taken by system bars, unlike the resources' metrics
            // used as the fallback.
            wm.getDefaultDisplay().getRealMetrics(metrics);
            if (metrics.widthPixels > 0 && metrics.heightPixels > 0) return metrics;
        }
        // Used when there is no window manager or the real metrics report a zero dimension.
        return ctx.getResources().getDisplayMetrics();
    }

    /** Classifies portrait or landscape from physical pixels, not configuration orientation. */
    public static boolean isLandscape(Context ctx) {
        DisplayMetrics m = screenMetrics(ctx);
        return m.widthPixels > m.heightPixels;
    }

    // Tablet when the smallest screen width is at least 600dp.
    private static boolean isTablet(Context ctx) {
        return ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Returns null when the signal is unavailable, so that no COPPA value is sent.
     */
    private static Boolean isAgeRestrictedUser(MaxAdapterParameters parameters) {
        try {
            return parameters.isAgeRestrictedUser();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String prefString(SharedPreferences prefs, String key) {
        try {
            // Reading through getAll returns the value whatever type it was stored as, where
            // getString would throw ClassCastException for a stored integer. For example, an
            // Integer 1 becomes "1".
            Object value = prefs.getAll().get(key);
            return value != null ? String.valueOf(value) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Reads a preference as an integer, whether it is stored as a number or a numeric string. */
    private static Integer prefInt(SharedPreferences prefs, String key) {
        String value = prefString(prefs, key);
        if (TextUtils.isEmpty(value)) return null;
        try {
            // For example, " 1 " and an Integer 1 both give 1, while "true" gives null.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** IAB OpenRTB connection type; unknown (0) when not connected or on failure. */
    private static int connectionType(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            // No active network, or one that is not connected, reports 0.
            if (info == null || !info.isConnected()) return 0;
            // Wi-Fi maps to 2 and Ethernet to 1. Mobile subtypes are grouped into 4 for the older
            // listed technologies, 5 for the UMTS, HSPA and EVDO family, 6 for LTE and 7 for NR,
            // and any other mobile subtype gets 3.
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI: return 2;
                case ConnectivityManager.TYPE_ETHERNET: return 1;
                case ConnectivityManager.TYPE_MOBILE:
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_LTE: return 6;
                        case TelephonyManager.NETWORK_TYPE_NR: return 7;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN: return 4;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD: return 5;
                        default: return 3;
                    }
                default: return 0;
            }
        } catch (Throwable t) {
            return 0;
        }
    }

    private static void putCarrier(Context ctx, JSONObject device) throws JSONException {
        TelephonyManager telephony = (TelephonyManager)
                ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, neither carrier nor mccmnc is written.
        if (telephony == null) return;
        String carrier = telephony.getNetworkOperatorName();
        if (!TextUtils.isEmpty(carrier)) device.put("carrier", carrier);
        String mccmnc = telephony.getNetworkOperator();
        // The operator code is split after three digits, so 12345 becomes 123-45; shorter or
        // missing codes are skipped.
        if (mccmnc != null && mccmnc.length() >= 5) {
            device.put("mccmnc", mccmnc.substring(0, 3) + "-" + mccmnc.substring(3));
        }
    }

    /**
     * Network country is preferred and SIM country is the fallback. Either may be lower-case or
     * empty, which iso3Country handles by upper-casing and returning null.
     */
    private static String simCountry(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm != null ? tm.getNetworkCountryIso() : null;
        if (TextUtils.isEmpty(country)) country = tm != null ? tm.getSimCountryIso() : null;
        return country;
    }

    /** Zeroes the last IPv4 octet, or keeps only the first 48 bits of an IPv6 address. */
    private static String truncateIp(String ip, boolean ipv6) {
        // IPv4 keeps everything up to and including the last dot, so an input without a dot
        // becomes just 0.
        if (!ipv6) return ip.substring(0, ip.lastIndexOf('.') + 1) + "0";
        try {
            byte[] bytes = InetAddress.getByName(ip).getAddress();
            if (bytes.length != 16) return null;
            // The first three 16-bit groups are printed in hex, so 2001:db8:1:2::5 becomes
            // 2001:db8:1::.
            return String.format(Locale.US, "%x:%x:%x::",
                    ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF),
                    ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF),
                    ((bytes[4] & 0xFF) << 8) | (bytes[5] & 0xFF));
        } catch (Throwable t) {
            return null;
        }
    }

    /** Converts an ISO 3166-1 alpha-2 country code to alpha-3. */
    private static String iso3Country(String code) {
        if (TextUtils.isEmpty(code)) return null;
        try {
            // Unknown codes make getISO3Country throw, which returns null, so no country is
            // written.
            return new Locale("", code.toUpperCase(Locale.US)).getISO3Country();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Non-string values are stringified and trimmed, so an Integer 42 gives "42". A missing bundle
     * or key gives null.
     */
    private static String customString(Bundle custom, String key) {
        Object value = custom != null ? custom.get(key) : null;
        return value != null ? String.valueOf(value).trim() : null;
    }

    /**
     * Numbers convert directly and strings are parsed, so 2.5 and "2.5" both give 2.5. Anything
     * else, including null, Booleans and text such as abc, gives 0.
     */
    static double parseDouble(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
