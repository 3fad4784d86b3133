// Stand-in for Google Mobile Ads' AdRequest (play-services-ads, not on Maven Central).
// It carries nothing: the stand-in AdView only logs that a request was made.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
