/*
 * Checks how bidder responses become ObyrBid values: picking a bid from an OpenRTB-style seatbid
 * list, expanding auction macros in the markup and notice URL, reading expiry, and recognising
 * VAST markup. parse takes a full response and returns null when no bid has markup, while
 * fromBidResponse also takes a lone bid object or raw markup.
 */
package com.applovin.mediation.adapters.obyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObyrBidTest {

    @Test
    public void parseTakesTheFirstBidWithMarkupAndExpandsItsMacros() throws Exception {
        // The first seat's bid has empty adm at price 9, and B2 has price 5, yet B1 is expected:
        // bids without markup are skipped and the first usable bid wins, not the highest.
        ObyrBid bid = ObyrBid.parse("{\"id\":\"A1\",\"cur\":\"EUR\",\"seatbid\":["
                + "{\"seat\":\"s0\",\"bid\":[{\"id\":\"empty\",\"price\":9,\"adm\":\"\"}]},"
                + "{\"seat\":\"s1\",\"bid\":[{\"id\":\"B1\",\"impid\":\"I1\",\"price\":1.5,\"exp\":300,\"w\":320,\"h\":50,"
                + "\"adomain\":[\" shop.example \"],"
                + "\"adm\":\"p=${AUCTION_PRICE} a=${AUCTION_ID} b=${AUCTION_BID_ID} i=${AUCTION_IMP_ID} s=${AUCTION_SEAT_ID} "
                + "c=${AUCTION_CURRENCY} l=${AUCTION_LOSS} o=${OTHER}\","
                + "\"nurl\":\"https://n.example/?p=${AUCTION_PRICE}\"},"
                + "{\"id\":\"B2\",\"price\":5,\"adm\":\"second\"}]}]}");
        // Price expands with six decimals (1.5 to 1.500000), AUCTION_LOSS to empty, and unknown
        // macros such as ${OTHER} stay as written.
        assertEquals("p=1.500000 a=A1 b=B1 i=I1 s=s1 c=EUR l= o=${OTHER}", bid.adm);
        assertEquals("https://n.example/?p=1.500000", bid.nurl);
        assertEquals("", bid.burl);
        assertEquals(1.5, bid.price, 0);
        assertEquals("shop.example", bid.adomain);
        // exp is in seconds, so 300 puts the expiry about 300000 ms after parsing; a bid without
        // exp gets expiry 0.
        long left = bid.expiresAtMs - System.currentTimeMillis();
        assertTrue(left > 299_000 && left <= 300_000);

        assertNull(ObyrBid.parse(""));
        assertNull(ObyrBid.parse("{\"seatbid\":[{\"bid\":[{\"adm\":\"\"}]}]}"));
        assertEquals(0L, ObyrBid.parse("{\"seatbid\":[{\"bid\":[{\"adm\":\"x\"}]}]}").expiresAtMs);
    }

    @Test
    public void fromBidResponseAcceptsABareBidOrRawMarkupButNotBrokenJson() throws Exception {
        // Input is trimmed; a bare bid object is accepted, and the currency macro defaults to USD.
        ObyrBid bare = ObyrBid.fromBidResponse(" {\"adm\":\"<div>${AUCTION_CURRENCY}</div>\",\"price\":2} ");
        assertEquals("<div>USD</div>", bare.adm);
        assertEquals(2.0, bare.price, 0);

        ObyrBid markup = ObyrBid.fromBidResponse("  <div>ad</div> ");
        assertEquals("<div>ad</div>", markup.adm);
        assertEquals(0.0, markup.price, 0);

        // Text that starts like JSON but does not parse throws rather than being taken as markup.
        try {
            ObyrBid.fromBidResponse("{not json");
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void isVastSkipsAnXmlDeclarationAndIgnoresCase() throws Exception {
        // An XML declaration and whitespace before a lowercase vast root still count as VAST; an
        // unclosed declaration, or the word VAST inside other markup, does not.
        assertTrue(ObyrBid.fromBidResponse("<?xml version=\"1.0\"?>\n <vast version=\"3.0\"></vast>").isVast());
        assertTrue(!ObyrBid.fromBidResponse("<?xml version=\"1.0\" <VAST>").isVast());
        assertTrue(!ObyrBid.fromBidResponse("<div>VAST</div>").isVast());
    }
}
