/*
 * Keeps one full-screen interstitial ad loading in the background and shows it only after showAd
 * has been called more than five times since the last showing. registerAndLoadAd must run first,
 * because it stores the ActivityWrapper and ad unit key that showAd and loadGoogleAd read from
 * static fields. The ad listener moves the loaded instance into the field showAd checks, and
 * reloads that instance each time it is closed. The click count is kept in the default shared
 * preferences, so it carries over between launches.
 */
package me.empirical.android.application.fillmemory;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class App extends Application
{
    private static final String LOG_TAG = "App";

    /**
     * Preferences key for the click counter that showAd increments and resets.
     */
    private static final String SHOW_ADS_COUND_CLICKED = "SHOW_ADS_COUND_CLICKED";
    /**
     * The instance showAd may display. It stays null until the first onAdLoaded callback, so
     * showAd never shows anything before an ad has finished loading.
     */
    private static InterstitialAd interstitialAdGoogle = null;
    /**
     * The instance being loaded. onAdLoaded publishes it through setInterestitialADGoogle, and
     * onAdClosed reloads it with a new request.
     */
    private static InterstitialAd interstitialAdGoogleLocal = null;
    private static ActivityWrapper activityWrapper;

    private static String keyGoogle;

    public static void setInterestitialADGoogle(InterstitialAd interstitialAdGoogleLocal)
    {
        interstitialAdGoogle = interstitialAdGoogleLocal;
    }

    /**
     * Stores the wrapper and ad unit key in statics for showAd, then creates and loads the
     * interstitial with that key.
     */
    public void registerAndLoadAd(final ActivityWrapper activityWrapper, String keyGoogle)
    {
        App.activityWrapper = activityWrapper;
        App.keyGoogle = keyGoogle;
        loadGoogleAd();
    }

    /**
     * Called on every button click, and it requires registerAndLoadAd to have run, since
     * activityWrapper is dereferenced at once. It returns without counting when the wrapper has no
     * Activity, because the preferences need a Context.
     */
    public static void showAd()
    {
        if (activityWrapper.getActivity() == null)
            return;

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(activityWrapper.getActivity());
        int showAdsCountClicker = sPref.getInt(SHOW_ADS_COUND_CLICKED, 0);
        showAdsCountClicker++;

        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(SHOW_ADS_COUND_CLICKED, showAdsCountClicker);
        // commit writes synchronously, so the new count is stored before the threshold check.
        editor.commit();

        // Example: starting from 0, calls one to five store 1 to 5 and show nothing, and the sixth
        // stores 6, passes 6 > 5, resets the count to 0 and shows the ad. If no ad has loaded yet,
        // the count keeps rising, and the first call after loading shows it.
        if (interstitialAdGoogle != null && showAdsCountClicker > 5)
        {
            editor.putInt(SHOW_ADS_COUND_CLICKED, 0);
            editor.commit();

            // show is posted to the UI thread, so showAd does not depend on which thread calls it.
            activityWrapper.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    interstitialAdGoogle.show();
                }
            });
        }
    }

    private AdListener adListenerGoogle = new AdListener()
    {
        public void onAdLoaded()
        {
            Log.d("google onAdLoaded", "runned");
            App.setInterestitialADGoogle(interstitialAdGoogleLocal);
        }

        public void onAdFailedToLoad(int errorCode)
        {
            Log.e("google onAdFailedToLoad", "runned");
        }

        public void onAdLeftApplication()
        {
            Log.d("google onAdLeftApplica", "runned");
        }

        // Once the ad is closed, a fresh ad is loaded into the same instance, so one is ready for
        // the next time the threshold is passed.
        public void onAdClosed()
        {
            Log.d("google onAdClosed", "runned");

            AdRequest liveRequest = new AdRequest.Builder()
                    .addTestDevice("75167D7DB46D90E147983645FA49C6F8")
                    .build();

            interstitialAdGoogleLocal.setAdListener(adListenerGoogle);
            interstitialAdGoogleLocal.loadAd(liveRequest);
        }

    };

    /**
     * Reads keyGoogle, so it must follow the assignment in registerAndLoadAd. The listener is set
     * before loadAd, so the load's callbacks reach it.
     */
    private void loadGoogleAd()
    {
        interstitialAdGoogleLocal = new InterstitialAd(this);
        interstitialAdGoogleLocal.setAdUnitId(keyGoogle);

        AdRequest liveRequest = new AdRequest.Builder()
                .addTestDevice("75167D7DB46D90E147983645FA49C6F8")
                .build();

        interstitialAdGoogleLocal.setAdListener(adListenerGoogle);
        interstitialAdGoogleLocal.loadAd(liveRequest);
    }
}
