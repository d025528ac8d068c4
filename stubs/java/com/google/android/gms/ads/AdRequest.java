/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms:play-services-ads), which no
 * registry reached here serves. The single-letter names are the ones the app's code calls.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /**
         * Names a test device; only the real ad service reads it.
         */
        public Builder b(String deviceId) {
            return this;
        }

        /**
         * Builds the request.
         */
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
