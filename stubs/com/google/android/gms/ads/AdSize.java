/*
 * Stand-in for Google Mobile Ads, which no registry here serves: it serves no ad and uses no
 * network. Only the members that MainActivity calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
