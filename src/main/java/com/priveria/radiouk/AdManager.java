/*
 * Holds one interstitial ad in a static field so it outlives any single instance. loadAd creates
 * the ad, sets its unit id, builds a request and starts loading; getInterstitial then hands that
 * same object to callers.
 */
package com.priveria.radiouk;

import android.content.Context;
import android.util.Log;

import com.equipme.radiouk.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdManager {

    /**
     * Shared across all AdManager instances; it stays null until the first loadAd call, and each
     * later call replaces it.
     */
    private static InterstitialAd interstitialAd;
    private static String TAG = "AdManager";
    public void loadAd(Context context){
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.admobUnitIntersticial));
        String deviceId1 = "8DE181D040F14AB39488AAE949FFAC85";
        String deviceId2 = "88E9148472EECCB39E54E1E9B7A264F4";
        String deviceId3 = "2007e34aca8416b92f894e4c7ce4c034";
        String deviceId4 = "A6B522E7755318FAFF62E9290D7D495C";
        // Four fixed strings are passed to addTestDevice before build() produces the request.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(deviceId1)
                .addTestDevice(deviceId2)
                .addTestDevice(deviceId3)
                .addTestDevice(deviceId4)
                .build();
        interstitialAd.loadAd(adRequest);
        Log.d(TAG, "Interstitial personalized requested");
    }

    /**
     * Logs and returns the static ad, or null if loadAd has never run.
     */
    public static InterstitialAd getInterstitial(){
        Log.d(TAG, "Interstitial GetAd called");
        return interstitialAd;
    }
}
