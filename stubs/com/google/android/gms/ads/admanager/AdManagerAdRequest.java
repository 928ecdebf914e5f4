/*
 * Stand-in for Google Mobile Ads, which no registry here serves: it serves no ad and uses no
 * network. Only the members that MainActivity calls.
 */
package com.google.android.gms.ads.admanager;

public class AdManagerAdRequest {

    public static class Builder {
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
