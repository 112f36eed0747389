/*
 * Bridges the Play Install Referrer API to Unity. GetReferrerData opens an InstallReferrerClient
 * connection, records the setup outcome and any referrer details in a ReferrerData, serializes it
 * to JSON with Gson, and hands the JSON to the named GameObject's OnInstallReferrerReceived method
 * through UnitySendMessage. GetRandomInt is a separate helper.
 */
package com.obsanor.deepadsplugin;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.gson.GsonBuilder;
import com.unity3d.player.UnityPlayer;

import java.util.Random;

public class DeepAdsPlugin {
    public static int GetRandomInt(){
        Random rand = new Random();
        // nextInt(100) returns a value from 0 to 99 inclusive.
        return rand.nextInt(100);
    }

    public static class ReferrerData {
        public String Result;
        public String ReferrerUrl;
        public long ReferrerClickTime;
        public long AppInstallTime;
        public boolean InstantExperienceLaunched;

        public String ToJson(){
            return (new GsonBuilder())
                    .create()
                    .toJson(this, ReferrerData.class);
        }
    }

    public static void GetReferrerData(Context applicationContext, String ListenerGOName){
        // Declared final so the anonymous listener can fill it in; both callbacks write to this
        // one instance.
        final ReferrerData dataResult = new ReferrerData();
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(applicationContext).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Response codes other than these three leave Result null, and the JSON is still
                // sent below.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try
                        {
                            dataResult.Result = "OK";
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            dataResult.ReferrerUrl = response.getInstallReferrer();
                            // Both timestamps are in seconds, not milliseconds.
                            dataResult.ReferrerClickTime = response.getReferrerClickTimestampSeconds();
                            dataResult.AppInstallTime = response.getInstallBeginTimestampSeconds();
                            dataResult.InstantExperienceLaunched = response.getGooglePlayInstantParam();
                        }
                        catch (Exception ex)
                        {
                            // The referrer fields set before the failure keep their values, and
                            // the rest keep their defaults (null, 0, false).
                            dataResult.Result = "EXCEPTION";
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        dataResult.Result = "FEATURE_NOT_SUPPORTED";
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        dataResult.Result = "SERVICE_UNAVAILABLE";
                        break;
                }

                // Sends once per setup callback, whatever the outcome, and only then closes the
                // connection.
                UnityPlayer.UnitySendMessage(ListenerGOName, "OnInstallReferrerReceived", dataResult.ToJson());
                referrerClient.endConnection();
            }
            @Override
            public void onInstallReferrerServiceDisconnected() {
                // Only updates Result; nothing is sent to Unity from this callback.
                dataResult.Result = "SERVICE_DISCONNECTED";
            }
        });
    }
}
