/*
 * Stand-in for the interstitial ad: it is ready once AppLovinSdk was initialized, and showing it
 * uses it up.
 */
package com.applovin.adview;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
    public static boolean isAdReadyToDisplay(Activity activity) {
        return AppLovinSdk.adLoaded;
    }

    public static void show(Activity activity) {
        AppLovinSdk.adLoaded = false;
    }
}
