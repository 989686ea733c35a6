// Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: no network, no ads.
// A load reports at once that an ad is ready; a show counts itself and closes at once, as a user
// closing the ad would.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
    public static int shownCount = 0;

    private AdListener adListener;

    public InterstitialAd(Context context)
    {
    }

    public void setAdUnitId(String adUnitId)
    {
    }

    public void setAdListener(AdListener adListener)
    {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest)
    {
        adListener.onAdLoaded();
    }

    public void show()
    {
        shownCount++;
        adListener.onAdClosed();
    }
}
