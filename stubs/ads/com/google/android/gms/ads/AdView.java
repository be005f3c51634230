/*
 * Stand-in for the ads SDK's banner view, for builds and runs without the ad service: an empty
 * view that never loads an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {}

    public void setAdSize(AdSize adSize) {}

    /**
     * loadAd ignores its request and never checks its setup. The SDK throws when the ad size or ad
     * unit id has not been set before loadAd.
     */
    public void loadAd(AdRequest request) {}

    public void pause() {}

    public void resume() {}

    public void destroy() {}
}
