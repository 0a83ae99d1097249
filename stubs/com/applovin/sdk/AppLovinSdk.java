/*
 * Stand-in for the ad SDK: there is no ad service here. Initializing it loads one interstitial ad.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    public static boolean adLoaded;

    public static void initializeSdk(Context context) {
        adLoaded = true;
    }
}
