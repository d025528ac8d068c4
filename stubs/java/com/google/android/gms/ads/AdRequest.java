/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms:play-services-ads), which no
 * registry reached here serves.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /**
         * Names a test device; only the real ad service reads it.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
