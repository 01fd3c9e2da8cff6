// Stand-in for Google Mobile Ads (com.google.android.gms.ads), where no ad is ever served:
// a request for an ad.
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
