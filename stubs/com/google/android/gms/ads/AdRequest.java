/*
 * Stand-in for Google Mobile Ads, which no registry here serves: it serves no ad and uses no
 * network. Only the members that MainActivity calls.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
