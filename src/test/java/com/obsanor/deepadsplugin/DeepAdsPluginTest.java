/*
 * Tests the plugin's random number helper and its install-referrer lookup. referrerData is the
 * common path: it starts a lookup for the listener "Listener", idles the main looper, and then
 * parses the JSON in the last game message. The store service installed through Device decides
 * what that JSON carries.
 */
package com.obsanor.deepadsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import playstore.InstallReferrerService;
import unity.example.Device;

@RunWith(RobolectricTestRunner.class)
public class DeepAdsPluginTest {

    private static JSONObject referrerData() throws Exception {
        DeepAdsPlugin.GetReferrerData(RuntimeEnvironment.getApplication(), "Listener");
        ShadowLooper.idleMainLooper();
        // The message has the form Listener.OnInstallReferrerReceived(json). The substring drops
        // the prefix and the closing parenthesis, so "Listener.OnInstallReferrerReceived({...})"
        // gives "{...}".
        String message = Device.unityMessages().get(Device.unityMessages().size() - 1);
        String prefix = "Listener.OnInstallReferrerReceived(";
        assertTrue(message, message.startsWith(prefix));
        return new JSONObject(message.substring(prefix.length(), message.length() - 1));
    }

    @Test
    public void randomIntsRunFrom0To99() {
        boolean[] seen = new boolean[100];
        // Any value outside 0..99 would throw ArrayIndexOutOfBoundsException here, so the range is
        // checked too. With 5000 draws, missing either end of the range by chance is vanishingly
        // unlikely.
        for (int i = 0; i < 5000; i++) seen[DeepAdsPlugin.GetRandomInt()] = true;
        assertTrue(seen[0] && seen[99]);
    }

    @Test
    public void referrerDataCarriesWhatThePlayStoreAnswered() throws Exception {
        Device.installPlayStore(new InstallReferrerService("utm_source=game", 1700000000L, 1700000100L, true));
        JSONObject data = referrerData();
        assertEquals("OK", data.getString("Result"));
        assertEquals("utm_source=game", data.getString("ReferrerUrl"));
        assertEquals(1700000000L, data.getLong("ReferrerClickTime"));
        assertEquals(1700000100L, data.getLong("AppInstallTime"));
        assertTrue(data.getBoolean("InstantExperienceLaunched"));
    }

    @Test
    public void failuresOfTheClientAndTheServiceReachTheGame() throws Exception {
        // This first lookup runs before the test installs a store, and it is expected to report
        // FEATURE_NOT_SUPPORTED.
        assertEquals("FEATURE_NOT_SUPPORTED", referrerData().getString("Result"));

        Device.installPlayStore(new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) throws RemoteException {
                throw new RemoteException("store crashed");
            }
        });
        JSONObject data = referrerData();
        assertEquals("EXCEPTION", data.getString("Result"));
        // With an EXCEPTION result, the JSON carries no referrer fields.
        assertTrue(!data.has("ReferrerUrl"));
    }
}
