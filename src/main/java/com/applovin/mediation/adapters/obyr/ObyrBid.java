package com.applovin.mediation.adapters.obyr;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One bid, parsed from an OpenRTB response — either the full {@code seatbid[].bid[]} shape, or a
 * bare {@code {"adm": ...}}. The ad markup is stored fully macro-expanded, so everything
 * downstream just renders {@link #adm}.
 */
public final class ObyrBid {

    /**
     * adm, nurl and burl are already macro-expanded. nurl and burl are "" rather than null when
     * absent.
     */
    public final String adm;
    public final String nurl;
    public final String burl;
    /** Bid price as returned. */
    public final double price;
    public final int w;
    public final int h;
    /** When the bid expires (epoch ms), or 0 if the response gave no {@code exp}. Derived from a
     *  relative {@code exp} at parse time. */
    public final long expiresAtMs;
    /** First advertiser domain from the OpenRTB {@code adomain} array, or null. */
    public final String adomain;

    private ObyrBid(String adm, String nurl, String burl, double price,
                    int w, int h, long expiresAtMs, String adomain) {
        this.adm = adm;
        this.nurl = nurl;
        this.burl = burl;
        this.price = price;
        this.w = w;
        this.h = h;
        this.expiresAtMs = expiresAtMs;
        this.adomain = adomain;
    }

    /** True if {@link #adm} is a VAST document (tolerating a leading XML declaration) rather than a
     *  plain banner/tag. */
    public boolean isVast() {
        String s = adm.trim();
        // tolerate a leading XML declaration / whitespace before <VAST
        if (s.startsWith("<?xml")) {
            int close = s.indexOf("?>");
            // Without a closing "?>", the declaration stays in place and the check below fails.
            if (close > 0) s = s.substring(close + 2).trim();
        }
        // The match ignores case and covers only the first five characters, so "<vast" also
        // counts.
        return s.regionMatches(true, 0, "<VAST", 0, 5);
    }

    /**
     * Turns whatever an Obyr endpoint returned into a bid: if the body is already an OpenRTB bid
     * response (or a bare {@code {"adm": ...}}) it's {@link #parse}d, otherwise the raw body is
     * taken as literal ad markup.
     */
    public static ObyrBid fromBidResponse(String body) throws Exception {
        // body must be non-null.
        String trimmed = body.trim();
        if (trimmed.startsWith("{")) {
            // A body that starts with "{" but is not valid JSON throws here. It does not fall back
            // to being treated as markup.
            JSONObject json = new JSONObject(trimmed);
            if (json.has("seatbid")) {
                // May return null if no bid carries non-empty markup.
                return parse(trimmed);
            }
            if (json.has("adm")) {
                // A bare bid is wrapped into a seatbid array so it goes through the same parse
                // path. With no root id or cur, the auction id becomes "" and the currency becomes
                // "USD".
                JSONObject wrapped = new JSONObject()
                        .put("seatbid", new JSONArray().put(new JSONObject()
                                .put("bid", new JSONArray().put(json))));
                return parse(wrapped.toString());
            }
        }
        // Non-JSON bodies, and JSON objects with neither seatbid nor adm, become raw markup with
        // price 0, size 0 and no expiry.
        return new ObyrBid(trimmed, "", "", 0D, 0, 0, 0L, null);
    }

    /** Parses a bid out of a BidResponse JSON body — the first bid with non-empty markup. */
    public static ObyrBid parse(String json) throws Exception {
        // Null or empty input gives null rather than an exception.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        JSONObject root = new JSONObject(json);
        JSONArray seatBids = root.optJSONArray("seatbid");
        if (seatBids == null) {
            return null;
        }
        // ${AUCTION_*} macros in the markup and urls are filled in here.
        String auctionId = root.optString("id", "");
        String cur = root.optString("cur", "USD");
        for (int s = 0; s < seatBids.length(); s++) {
            JSONArray bids = seatBids.optJSONObject(s) == null ? null : seatBids.optJSONObject(s).optJSONArray("bid");
            if (bids == null) continue;
            for (int b = 0; b < bids.length(); b++) {
                JSONObject bid = bids.optJSONObject(b);
                if (bid == null) continue;
                String adm = bid.optString("adm", "");
                // Bids without markup are skipped. The first bid with markup, in seat and bid
                // order, is returned, not the highest-priced one.
                if (TextUtils.isEmpty(adm)) continue;
                double price = bid.optDouble("price", 0D);
                Macros macros = new Macros(auctionId, bid.optString("id", ""),
                        bid.optString("impid", ""), seatBids.optJSONObject(s).optString("seat", ""),
                        cur, price);
                // `exp` is relative seconds on the bid; stored as an absolute wall-clock expiry.
                int expSeconds = bid.optInt("exp", 0);
                // The 1000L keeps the multiplication in long. For example, exp=300 gives now +
                // 300000 ms. An exp of zero or less means no expiry (0).
                long expiresAt = expSeconds > 0 ? System.currentTimeMillis() + expSeconds * 1000L : 0L;
                // OpenRTB bid.adomain[] is advertiser domains; we keep the first.
                JSONArray adomains = bid.optJSONArray("adomain");
                // An empty array yields "", which is stored as null below.
                String adomain = adomains != null ? adomains.optString(0, "").trim() : "";
                return new ObyrBid(macros.expand(adm), macros.expand(bid.optString("nurl", "")),
                        macros.expand(bid.optString("burl", "")), price,
                        bid.optInt("w", 0), bid.optInt("h", 0), expiresAt,
                        TextUtils.isEmpty(adomain) ? null : adomain);
            }
        }
        // Reached when no seat holds a bid with non-empty adm.
        return null;
    }

    /** Expands the common OpenRTB {@code ${AUCTION_*}} macros in markup/urls. Anything not listed is
     *  left intact. */
    private static final class Macros {
        private final String auctionId;
        private final String bidId;
        private final String impId;
        private final String seatId;
        private final String currency;
        private final String price;

        Macros(String auctionId, String bidId, String impId, String seatId, String currency, double price) {
            this.auctionId = auctionId;
            this.bidId = bidId;
            this.impId = impId;
            this.seatId = seatId;
            this.currency = currency;
            // Six decimals with Locale.US, so the decimal separator is always '.'. For example,
            // 1.5 becomes "1.500000".
            this.price = String.format(Locale.US, "%.6f", price);
        }

        String expand(String s) {
            // Fast path: strings without any ${AUCTION_ prefix are returned unchanged.
            if (TextUtils.isEmpty(s) || !s.contains("${AUCTION_")) return s;
            // ${AUCTION_LOSS} is replaced with an empty string. Any other ${...} macro is left as
            // is.
            return s
                    .replace("${AUCTION_PRICE}", price)
                    .replace("${AUCTION_ID}", auctionId)
                    .replace("${AUCTION_BID_ID}", bidId)
                    .replace("${AUCTION_IMP_ID}", impId)
                    .replace("${AUCTION_SEAT_ID}", seatId)
                    .replace("${AUCTION_CURRENCY}", currency)
                    .replace("${AUCTION_LOSS}", "");
        }
    }
}
