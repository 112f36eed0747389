/*
 * Builds bid requests directly with ObyrBidRequest.build and reads the JSON back to check how
 * consent signals change what is sent. Privacy inputs come from Params fields (userConsent,
 * doNotSell, ageRestricted) and from IAB keys written into the default SharedPreferences, which
 * take effect through the context passed to build. The requester IP goes in through the config
 * object.
 */
package com.applovin.mediation.adapters.obyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.applovin.mediation.MaxAdFormat;

import obyr.example.Params;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Consent and privacy fields of the bid request. */
@RunWith(RobolectricTestRunner.class)
public class ObyrBidRequestTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the built request re-parsed from its json string; only params, the requester IP and
     * the media vary between calls.
     */
    private JSONObject build(Params params, String requesterIp, ObyrBidRequest.Media media) throws Exception {
        JSONObject config = new JSONObject().put("requesterIp", requesterIp);
        return new JSONObject(ObyrBidRequest.build(context, params.format, params, "tag", "", "1.0.0.0.3", null,
                config, media, null).json);
    }

    private void prefs(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Integers go in with putInt and any other value is cast to String, so other types would
        // throw ClassCastException; commit writes synchronously, so the next build sees the value.
        if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    @Test
    public void gdprWithoutConsentDropsTheIdsAndAnonymizesTheAddress() throws Exception {
        Params params = new Params("c");
        params.format = MaxAdFormat.BANNER;
        prefs("IABTCF_gdprApplies", 1);
        JSONObject request = build(params, "203.0.113.77", ObyrBidRequest.Media.ALL);
        assertEquals(1, request.getJSONObject("regs").getJSONObject("ext").getInt("gdpr"));
        assertEquals("203.0.113.0", request.getJSONObject("device").getString("ip"));
        assertFalse(request.getJSONObject("user").has("id"));
        // IPv6 keeps only its first three groups: 2001:db8:85a3:1::7334 becomes 2001:db8:85a3::.
        assertEquals("2001:db8:85a3::", build(params, "2001:db8:85a3:1::7334", ObyrBidRequest.Media.ALL)
                .getJSONObject("device").getString("ipv6"));

        // With a consent string stored, it is sent in user.ext.consent, and the user id and full
        // address come back.
        prefs("IABTCF_TCString", "CONSENT-STRING");
        request = build(params, "203.0.113.77", ObyrBidRequest.Media.ALL);
        assertEquals("CONSENT-STRING", request.getJSONObject("user").getJSONObject("ext").getString("consent"));
        assertTrue(request.getJSONObject("user").has("id"));
        assertEquals("203.0.113.77", request.getJSONObject("device").getString("ip"));

        // userConsent=false removes the id again even though a TC string is present.
        params.userConsent = false;
        assertFalse(build(params, "203.0.113.77", ObyrBidRequest.Media.ALL).getJSONObject("user").has("id"));
    }

    @Test
    public void usPrivacyGppAndCoppaReachTheRegs() throws Exception {
        Params params = new Params("c");
        params.format = MaxAdFormat.BANNER;
        // doNotSell=true sets the opt-out letter of the US privacy string (1YYN) and ccpa=1;
        // ageRestricted=true sets coppa=1.
        params.doNotSell = true;
        params.ageRestricted = true;
        JSONObject regs = build(params, "203.0.113.77", ObyrBidRequest.Media.ALL).getJSONObject("regs");
        assertEquals("1YYN", regs.getJSONObject("ext").getString("us_privacy"));
        assertEquals(1, regs.getJSONObject("ext").getInt("ccpa"));
        assertEquals(1, regs.getInt("coppa"));

        // With doNotSell unset and a rewarded format, a video request still carries 1YNN, while a
        // banner-only request has no regs.ext at all.
        params.doNotSell = null;
        params.format = MaxAdFormat.REWARDED;
        assertEquals("1YNN", build(params, null, ObyrBidRequest.Media.VIDEO).getJSONObject("regs").getJSONObject("ext").getString("us_privacy"));
        assertFalse(build(params, null, ObyrBidRequest.Media.BANNER).getJSONObject("regs").has("ext"));

        // Once an IAB US privacy string is stored, ccpa is no longer sent; the GPP section list
        // "2_x_6" becomes [2,6], skipping the part that is not a number, and the GPP string
        // appears at both regs.gpp and regs.ext.gpp.
        prefs("IABUSPrivacy_String", "1YNN");
        prefs("IABGPP_HDR_GppString", "DBABMA~CPXxRfAPXxRfAAfKABENB-CgAAAAAAAAAAYgAAAAAAAA");
        prefs("IABGPP_GppSID", "2_x_6");
        regs = build(params, null, ObyrBidRequest.Media.ALL).getJSONObject("regs");
        assertFalse(regs.getJSONObject("ext").has("ccpa"));
        assertEquals("[2,6]", regs.getJSONArray("gpp_sid").toString());
        assertEquals(regs.getString("gpp"), regs.getJSONObject("ext").getString("gpp"));
    }
}
