/*
 * Turns a VAST XML response into one playable ad, fetching each wrapper's VASTAdTagURI until a
 * document yields a playable linear MediaFile. The static resolve entry point builds one instance
 * and calls parseDocument on each document in turn, so impressions, errors, click and event
 * trackers from every hop pile into the same public lists. parseDocument walks the XML with
 * boolean flags marking the enclosing Ad, Linear, NonLinearAds and CompanionAds blocks, and scores
 * each MediaFile through Candidate. The companion is picked by isBetterCompanion and exposed as
 * ready HTML through Companion.markup.
 */
package com.applovin.mediation.adapters.obyr;

import android.text.TextUtils;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * VAST parser: accepts the raw XML an ad tag returns and follows wrapper chains (up to 5 hops),
 * reading only the first Ad of each document. Picks the linear MediaFile closest to the screen,
 * an optional companion creative, and collects impression, error, click and tracking URLs.
 */
public final class ObyrVast {

    /**
     * Counts wrapper hops after the first document, so up to six documents are parsed before
     * resolve gives up.
     */
    private static final int MAX_WRAPPER_DEPTH = 5;

    public String mediaUrl;
    /**
     * Computed only once resolve has reached the inline document, because a percent offset needs
     * the final duration.
     */
    public long skipOffsetMs = -1; // -1 = not skippable
    public String clickThrough;
    public String adTitle;
    public String advertiser;
    /**
     * Taken from the Linear Duration of the latest document that has one; a percent Duration
     * yields -1, since it is parsed with a zero duration.
     */
    public long durationMs;
    /**
     * Shared across all wrapper hops, so wrapper and inline trackers end up in the same list in
     * document order.
     */
    public final List<String> impressions = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    public final List<String> clickTrackings = new ArrayList<>();
    /**
     * Keyed by the Tracking element's event attribute, such as "start" or "complete"; each key's
     * list gathers URLs from every hop.
     */
    public final Map<String, List<String>> events = new HashMap<>();
    /** Trackers of companions without a resource, merged into the chosen companion at the end. */
    private final List<String> wrapperCompanionViews = new ArrayList<>();
    private final List<String> wrapperCompanionClicks = new ArrayList<>();

    /** The chosen companion creative, or null. */
    public Companion companion;
    /**
     * The raw skipoffset attribute, kept as text because it is read on the Linear start tag,
     * before the Duration it may be a percent of.
     */
    private String skipOffsetRaw;

    public static final class Companion {
        public final int width, height;
        public String html, iframeUrl, staticUrl, clickThrough;
        /** creativeView tracking URLs. */
        public final List<String> creativeViews = new ArrayList<>();
        public final List<String> clickTrackings = new ArrayList<>();

        /**
         * Width and height come from attributes and are 0 when they are missing or not numeric.
         */
        Companion(int w, int h) {
            width = w;
            height = h;
        }

        /**
         * A companion counts only when it has at least one of the three resources that markup can
         * render.
         */
        boolean hasResource() {
            return !TextUtils.isEmpty(html) || !TextUtils.isEmpty(iframeUrl) || !TextUtils.isEmpty(staticUrl);
        }

        /** The companion's HTML: a clickTag script when a click-through is known, then the creative. */
        public String markup() {
            // Stays empty when there is no click-through, so each branch below can prepend it
            // unconditionally.
            final StringBuilder clickTagScript = new StringBuilder();
            if (!TextUtils.isEmpty(clickThrough)) {
                // JSONObject.quote turns the URL into a quoted, escaped string literal, so
                // characters in it stay inside the script value.
                clickTagScript.append("<script>var clickTag=").append(JSONObject.quote(clickThrough)).append(";</script>");
            }
            // Resources are tried in the order HTML, iframe, static image; only the first
            // non-empty one is rendered.
            if (!TextUtils.isEmpty(html)) return clickTagScript + html;
            if (!TextUtils.isEmpty(iframeUrl)) {
                return clickTagScript + "<iframe src=\"" + attr(iframeUrl) + "\" width=\"" + width
                        + "\" height=\"" + height
                        + "\" style=\"border:0;max-width:100vw;max-height:100vh\" scrolling=\"no\"></iframe>";
            }
            // Bare image creative: becomes clickable when the VAST names a landing page.
            final String image = "<img src=\"" + attr(staticUrl) + "\" style=\"display:block;max-width:100vw;max-height:100vh\">";
            // The static branch is reached only through hasResource, so staticUrl is non-empty
            // when neither html nor iframeUrl is set.
            return clickTagScript + (TextUtils.isEmpty(clickThrough)
                    ? image : "<a href=\"" + attr(clickThrough) + "\">" + image + "</a>");
        }

        private static String attr(String value) {
            // The ampersand is replaced first so the ampersands of the entities added afterwards
            // are not escaped again.
            return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        }
    }

    /** Tracking URLs for the given event name; an empty list if there are none. */
    public List<String> event(String key) {
        final List<String> urls = events.get(key);
        // The empty list is new on each call and is not stored, so adding to it registers nothing.
        return urls != null ? urls : new ArrayList<>();
    }

    /**
     * Resolves wrapper chains and returns the parsed ad.
     * Throws when nothing is playable or the wrapper chain is too deep.
     */
    public static ObyrVast resolve(final String vastXml, final int screenWidth,
                                   final int screenHeight, final String userAgent) throws Exception {
        final ObyrVast vast = new ObyrVast();

        String xml = vastXml;
        // Hop 0 parses the input itself; each later pass parses the body fetched for the previous
        // document's tag URI.
        for (int hop = 0; hop <= MAX_WRAPPER_DEPTH; hop++) {
            // Media found in a document wins over any VASTAdTagURI in that same document, since
            // finish returns null once mediaUrl is set.
            final String wrapperUrl = vast.parseDocument(xml, screenWidth, screenHeight);
            if (wrapperUrl == null) { // document carried a creative: no hop required
                if (TextUtils.isEmpty(vast.mediaUrl)) throw new Exception("VAST has no playable media file");
                // Example: skipoffset "20%" with a 30000 ms duration gives 6000 ms, while
                // "00:00:05" gives 5000 ms.
                if (vast.skipOffsetRaw != null) vast.skipOffsetMs = parseOffset(vast.skipOffsetRaw, vast.durationMs);
                // Companion trackers collected without a resource are dropped when no companion
                // with a resource was found in any hop.
                if (vast.companion != null) {
                    // The wrapper's own companion trackers ride along with whatever it carried inline.
                    vast.companion.creativeViews.addAll(vast.wrapperCompanionViews);
                    vast.companion.clickTrackings.addAll(vast.wrapperCompanionClicks);
                }
                return vast;
            }
            // A failing fetch propagates its exception out of resolve; the 10000 argument is
            // passed to ObyrHttp unchanged.
            xml = ObyrHttp.get(wrapperUrl, userAgent, 10_000);
        }
        // Reached after the sixth document also points to a wrapper.
        throw new Exception("VAST wrapper chain too deep");
    }

    /**
     * Parses one document. Returns the VASTAdTagURI to follow while no media file has been found,
     * otherwise null.
     */
    private String parseDocument(final String xml, final int screenWidth, final int screenHeight) throws Exception {
        final XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, tag names are compared exactly as written, prefix
        // included.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // Trimming removes leading whitespace that would otherwise precede the XML declaration and
        // fail the parse.
        parser.setInput(new StringReader(xml.trim()));

        boolean inAd = false, inLinear = false, inNonLinear = false, inCompanionAds = false;
        Candidate best = null;
        String wrapperUrl = null;
        Companion currentCompanion = null;
        String trackingEvent = null;

        // text() consumes the text and the end tag of the element it reads, so those end tags
        // never reach the END_TAG branch below.
        for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
            final String name = parser.getName();
            if (ev == XmlPullParser.START_TAG) {
                switch (name) {
                    case "Ad":
                        // Media found so far in the first Ad is kept, and everything after the
                        // second Ad start tag is skipped.
                        if (inAd) return finish(wrapperUrl, best); // only the first Ad is read
                        inAd = true;
                        break;
                    case "Linear":
                        inLinear = true;
                        final String offset = parser.getAttributeValue(null, "skipoffset");
                        // The last Linear carrying skipoffset across all hops decides.
                        if (offset != null) skipOffsetRaw = offset;
                        break;
                    case "NonLinearAds":
                    case "CompanionAds":
                        // CompanionAds also sets inNonLinear, so linear click handling stays off
                        // inside companion blocks.
                        inNonLinear = true;
                        if ("CompanionAds".equals(name)) inCompanionAds = true;
                        break;
                    case "Duration":
                        // Duration is read only inside Linear, so NonLinear or companion durations
                        // are ignored.
                        if (inLinear) durationMs = parseOffset(text(parser), 0);
                        break;
                    case "ClickThrough":
                        // A later document's non-empty ClickThrough replaces an earlier one, so
                        // the inline ad's landing page wins over a wrapper's.
                        if (inLinear && !inNonLinear) {
                            final String url = text(parser);
                            if (!TextUtils.isEmpty(url)) clickThrough = url;
                        }
                        break;
                    case "ClickTracking":
                        if (inLinear && !inNonLinear) add(clickTrackings, text(parser));
                        break;
                    case "MediaFile":
                        final String type = parser.getAttributeValue(null, "type");
                        final String api = parser.getAttributeValue(null, "apiFramework");
                        final int width = parseInt(parser.getAttributeValue(null, "width"));
                        final int height = parseInt(parser.getAttributeValue(null, "height"));
                        // The text is read even when the MediaFile is rejected, which moves the
                        // parser past its end tag.
                        final String url = text(parser);
                        if (inLinear && isPlayable(type, api, url)) {
                            final Candidate candidate = new Candidate(url, width, height, type, screenWidth, screenHeight);
                            // Example on a 1080x1920 screen: an MP4 at 3840x2160 scores 0 and
                            // beats one at 1920x1080 scoring 6,220,800; on equal scores the
                            // earlier file is kept.
                            if (best == null || candidate.score < best.score) best = candidate;
                        }
                        break;
                    case "Tracking":
                        // Outside Linear the attribute is not read here, so a non-Linear Tracking
                        // falls through to the companion check.
                        if (inLinear) trackingEvent = parser.getAttributeValue(null, "event");
                        if (inLinear && trackingEvent != null) {
                            List<String> bucket = events.get(trackingEvent);
                            if (bucket == null) {
                                bucket = new ArrayList<>();
                                events.put(trackingEvent, bucket);
                            }
                            // Empty URLs are skipped by add, but the event key is still created
                            // with an empty list.
                            add(bucket, text(parser));
                        } else if (currentCompanion != null
                                && "creativeView".equals(parser.getAttributeValue(null, "event"))) {
                            // Only creativeView trackers are kept for a companion; other companion
                            // events are ignored.
                            add(currentCompanion.creativeViews, text(parser));
                        }
                        break;
                    case "CompanionClickTracking":
                        if (currentCompanion != null) add(currentCompanion.clickTrackings, text(parser));
                        break;
                    case "Companion":
                        // Only companions inside CompanionAds are collected.
                        if (inCompanionAds) {
                            // Companions outside CompanionAds leave currentCompanion null, so
                            // their resources and trackers below are ignored.
                            currentCompanion = new Companion(parseInt(parser.getAttributeValue(null, "width")),
                                    parseInt(parser.getAttributeValue(null, "height")));
                        }
                        break;
                    case "StaticResource":
                        if (currentCompanion != null) {
                            final String creativeType = parser.getAttributeValue(null, "creativeType");
                            final String src = text(parser);
                            // The creativeType attribute decides when present; otherwise the URL
                            // extension does, e.g. "banner.JPG?v=2" matches.
                            final boolean looksImage = creativeType != null
                                    ? creativeType.toLowerCase().startsWith("image/")
                                    : src.matches("(?i).*\\.(png|jpe?g|gif|webp)(\\?.*)?$");
                            if (looksImage && !TextUtils.isEmpty(src)) currentCompanion.staticUrl = src;
                        }
                        break;
                    case "IFrameResource":
                        // Empty resources become null so hasResource and markup treat them as
                        // absent.
                        if (currentCompanion != null) currentCompanion.iframeUrl = emptyToNull(text(parser));
                        break;
                    case "HTMLResource":
                        if (currentCompanion != null) currentCompanion.html = emptyToNull(text(parser));
                        break;
                    case "CompanionClickThrough":
                        if (currentCompanion != null) currentCompanion.clickThrough = emptyToNull(text(parser));
                        break;
                    case "VASTAdTagURI":
                        // The last VASTAdTagURI in the document is the one returned.
                        wrapperUrl = text(parser);
                        break;
                    case "AdTitle":
                        // The first non-empty title across all hops is kept, so a wrapper's title
                        // wins over the inline one.
                        if (adTitle == null) adTitle = emptyToNull(text(parser));
                        break;
                    case "Advertiser":
                        if (advertiser == null) advertiser = emptyToNull(text(parser));
                        break;
                    case "Impression":
                        // Impressions are collected wherever they appear, including outside the
                        // first Ad until parsing stops.
                        add(impressions, text(parser));
                        break;
                    case "Error":
                        add(errors, text(parser));
                        break;
                }
            } else if (ev == XmlPullParser.END_TAG) {
                // The flags are plain booleans, not depth counters, so nested elements of the same
                // name would clear them early.
                if ("Linear".equals(name)) inLinear = false;
                if ("NonLinearAds".equals(name) || "CompanionAds".equals(name)) inNonLinear = false;
                if ("CompanionAds".equals(name)) inCompanionAds = false;
                if ("Companion".equals(name) && currentCompanion != null) {
                    // Companions are compared across hops too, because the companion field
                    // persists between parseDocument calls.
                    if (currentCompanion.hasResource()) {
                        // Keep the better-fitting companion, not simply the first.
                        if (isBetterCompanion(currentCompanion, companion, screenWidth, screenHeight))
                            companion = currentCompanion;
                    } else {
                        // Resource-less companion: its trackers are merged into the final companion.
                        wrapperCompanionViews.addAll(currentCompanion.creativeViews);
                        wrapperCompanionClicks.addAll(currentCompanion.clickTrackings);
                    }
                    // Cleared so trackers after this Companion closes are no longer attributed to
                    // it.
                    currentCompanion = null;
                }
            }
        }

        // A document with no Ad element, including one that reached END_DOCUMENT empty, fails the
        // whole resolve.
        if (!inAd) throw new Exception("Empty VAST");
        return finish(wrapperUrl, best);
    }

    private String finish(final String wrapperUrl, final Candidate best) {
        // A null best leaves any earlier mediaUrl untouched.
        if (best != null) mediaUrl = best.url;
        // Returns the wrapper URL (possibly null) only while no media has been found; a null
        // result ends the hop loop.
        return mediaUrl == null ? wrapperUrl : null;
    }

    private static boolean isBetterCompanion(final Companion candidate, final Companion current,
                                             final int screenWidth, final int screenHeight) {
        if (current == null) return true;
        final boolean screenLandscape = screenWidth > screenHeight;
        // A square creative counts as not landscape, so it fits a portrait or square screen.
        final boolean candidateFits = (candidate.width > candidate.height) == screenLandscape;
        final boolean currentFits = (current.width > current.height) == screenLandscape;
        // Example on a 1080x1920 screen: a 320x480 companion fits and beats a larger 728x90 that
        // does not.
        if (candidateFits != currentFits) return candidateFits; // orientation fit beats raw area
        // Areas are multiplied as long to avoid int overflow; equal areas keep the current
        // companion.
        return (long) candidate.width * candidate.height > (long) current.width * current.height;
    }

    /** A non-VPAID MediaFile with a URL and a supported video type (or an .mp4 URL when untyped). */
    private static boolean isPlayable(final String type, final String api, final String url) {
        if (TextUtils.isEmpty(url)) return false;
        // VPAID media needs script execution rather than plain playback, so it is rejected
        // regardless of type.
        if (api != null && api.toUpperCase().contains("VPAID")) return false;
        // Untyped files are accepted on a substring match, so ".mp4" anywhere in the URL, even in
        // the query, qualifies.
        if (type == null) return url.contains(".mp4");
        final String lower = type.toLowerCase();
        return lower.equals("video/mp4") || lower.equals("video/3gpp") || lower.equals("video/webm");
    }

    private static String text(final XmlPullParser parser) throws Exception {
        // nextText throws when the element contains child tags, and that exception propagates out
        // of resolve.
        final String value = parser.nextText();
        return value != null ? value.trim() : "";
    }

    private static String emptyToNull(final String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }

    private static void add(final List<String> list, final String url) {
        if (!TextUtils.isEmpty(url)) list.add(url);
    }

    private static int parseInt(final String value) {
        try {
            // Missing or non-numeric attribute values become 0, which the scoring and companion
            // comparison then treat as a zero area.
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    /** Parses both "00:00:05" and "20%" offsets; -1 when the value is malformed or the percent has no duration. */
    static long parseOffset(final String value, final long durationMs) {
        if (value == null) return -1;
        final String trimmed = value.trim();
        try {
            if (trimmed.endsWith("%")) {
                final double pct = Double.parseDouble(trimmed.substring(0, trimmed.length() - 1));
                // Example: "25%" of 40000 ms is 10000 ms; any percent with an unknown duration
                // gives -1.
                return durationMs > 0 ? (long) (durationMs * pct / 100) : -1;
            }
            final String[] parts = trimmed.split(":");
            // Only hh:mm:ss forms are accepted; "5" or "00:05" return -1.
            if (parts.length != 3) return -1;
            // Fractional seconds are kept, so "00:00:05.5" becomes 5500 ms.
            final double seconds = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                    + Double.parseDouble(parts[2]);
            return (long) (seconds * 1000);
        } catch (final NumberFormatException e) {
            return -1;
        }
    }

    /** Lower score is better: MP4 first, then closeness of the pixel area to four times the screen area. */
    private static final class Candidate {
        final String url;
        final long score;

        Candidate(final String url, final int width, final int height, final String type,
                  final int screenWidth, final int screenHeight) {
            this.url = url;
            // Aims at four times the screen area, so on a 1080x1920 screen the target is 8,294,400
            // pixels.
            final long pixelDiff = Math.abs((long) width * height - (long) screenWidth * screenHeight * 4);
            // A fixed penalty of one billion means an MP4 beats any other type unless its area
            // misses the target by more than that.
            final long formatPenalty = "video/mp4".equalsIgnoreCase(type) ? 0 : 1_000_000_000L;
            score = formatPenalty + pixelDiff;
        }
    }
}
