/*
 * Covers ObyrConfig's static readers: the requester address, per-format video duration bounds, bid
 * endpoints and the config id. Each reads a config JSONObject or load and init Bundles and falls
 * back to a default when a value is missing or invalid.
 */
package com.applovin.mediation.adapters.obyr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObyrConfigTest {

    @Test
    public void requesterIpTakesAValidAddressFromRequesterIpOrElseDeviceIp() throws Exception {
        // requesterIp is trimmed and preferred; a blank one falls back to deviceIp.
        assertEquals("203.0.113.7", ObyrConfig.requesterIp(new JSONObject("{\"requesterIp\":\" 203.0.113.7 \",\"deviceIp\":\"1.1.1.1\"}")));
        assertEquals("1.1.1.1", ObyrConfig.requesterIp(new JSONObject("{\"requesterIp\":\" \",\"deviceIp\":\"1.1.1.1\"}")));
        assertEquals("2001:db8::1", ObyrConfig.requesterIp(new JSONObject("{\"requesterIp\":\"2001:db8::1\"}")));
        // An address with three parts or an octet over 255 is rejected, and with no deviceIp to
        // fall back to the result is null; a JSON null gives null as well.
        assertNull(ObyrConfig.requesterIp(new JSONObject("{\"requesterIp\":\"1.2.3\"}")));
        assertNull(ObyrConfig.requesterIp(new JSONObject("{\"requesterIp\":\"256.1.1.1\"}")));
        assertNull(ObyrConfig.requesterIp(new JSONObject("{\"requesterIp\":null}")));
    }

    @Test
    public void videoDurationTakesWholePositiveBoundsAndFallsBackOtherwise() throws Exception {
        // interstitial has a numeric min and a string max, rewarded a fractional min and a zero
        // max, and inverted a min above its max.
        JSONObject config = new JSONObject("{\"interstitial\":{\"minDuration\":15,\"maxDuration\":\"30\"},"
                + "\"rewarded\":{\"minDuration\":15.5,\"maxDuration\":0},\"inverted\":{\"minDuration\":30,\"maxDuration\":10}}");
        // The string "30" counts as a whole number; the rewarded and inverted sections, a missing
        // section and a null config all give back both defaults, 1 and 60.
        assertArrayEquals(new int[]{15, 30}, ObyrConfig.videoDuration(config, "interstitial", 1, 60));
        assertArrayEquals(new int[]{1, 60}, ObyrConfig.videoDuration(config, "rewarded", 1, 60));
        assertArrayEquals(new int[]{1, 60}, ObyrConfig.videoDuration(config, "inverted", 1, 60));
        assertArrayEquals(new int[]{1, 60}, ObyrConfig.videoDuration(config, "missing", 1, 60));
        assertArrayEquals(new int[]{1, 60}, ObyrConfig.videoDuration(null, "interstitial", 1, 60));
    }

    @Test
    public void endpointsAreUpgradedToHttpsAndConfigIdsComeFromTheLoadFirst() throws Exception {
        // The display endpoint is trimmed and its http scheme becomes https; a missing key gives
        // an empty string.
        JSONObject config = new JSONObject("{\"display\":\" http://bid.example/d \",\"video\":\"https://bid.example/v\"}");
        assertEquals("https://bid.example/d", ObyrConfig.endpointFor(config, "display"));
        assertEquals("https://bid.example/v", ObyrConfig.endpointFor(config, "video"));
        assertEquals("", ObyrConfig.endpointFor(config, "native"));

        Bundle load = new Bundle();
        Bundle init = new Bundle();
        init.putString("config_id", "from-init");
        // config_id from the load Bundle wins and is trimmed; without it the init Bundle's value
        // is used, and with both Bundles null the result is null.
        assertEquals("from-init", ObyrConfig.configId(load, init));
        load.putString("config_id", " from-load ");
        assertEquals("from-load", ObyrConfig.configId(load, init));
        assertNull(ObyrConfig.configId(null, null));
    }
}
