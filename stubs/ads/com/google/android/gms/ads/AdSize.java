/*
 * Stand-in for the ads SDK's banner size, for builds and runs without the ad service.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * BANNER here holds no width or height, unlike the SDK, whose BANNER is 320 by 50 dp.
     */
    public static final AdSize BANNER = new AdSize();
}
