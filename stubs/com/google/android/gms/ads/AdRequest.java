// Stand-in for the Google Mobile Ads (AdMob) SDK, which cannot be had here.
// Loads and shows report through the listeners on the main looper.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
