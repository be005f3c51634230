/*
 * Stand-in for the ads SDK's full-screen ad, for builds and runs without the ad service: no ad is
 * ever loaded, so isLoaded() is always false and show() has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    /**
     * No ad unit id is required here. The SDK's loadAd throws when setAdUnitId has not been called
     * first.
     */
    public void loadAd(AdRequest request) {}

    public boolean isLoaded() {
        return false;
    }

    public void show() {}
}
