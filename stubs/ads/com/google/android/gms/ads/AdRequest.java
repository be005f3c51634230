/*
 * Stand-in for the ads SDK's ad request, for builds and runs without the ad service: it carries
 * nothing, since no ad is ever loaded.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        /**
         * Only build() is offered, and the request it makes holds no targeting; the SDK's builder
         * also takes keywords and test devices.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
