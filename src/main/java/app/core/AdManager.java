/*
 * Drives one interstitial ad for a host activity and keeps the current ad network index in shared
 * preferences. The constructor restores the saved network and weights, then calls saveAdState,
 * which stamps the time and, for network 0, builds the ad and starts a load. Callers poll
 * checkAdReady. When nothing is ready and no recent load is running, selectNetwork makes a
 * weighted roll and restarts loading. Listener callbacks reach back into the host Main activity.
 * The preferences and the weights are static, so all instances share them.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import com.free.vpn.supervpn.Main;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

public class AdManager {

    /**
     * The host must be a Main activity, because the ad callbacks cast it to Main.
     */
    public AdManager(Activity hostActivity, String defaultAdUnitId) {
        prefsName = Main.PREFS_NAME;
        currentNetwork = 0;
        activity = hostActivity;
        adUnitId = defaultAdUnitId;
        prefs = hostActivity.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        currentNetwork = prefs.getInt("lastAdNetwork", -1);
        // If no network was saved yet, the first-run choice is used, defaulting to 0.
        if (currentNetwork == -1)
        {
            currentNetwork = prefs.getInt("firstAdNetwork", 0);
        }
        // A saved index from a larger network count is reset to 0. With networkCount 1 that means
        // any value of 1 or more.
        if (currentNetwork >= networkCount)
        {
            currentNetwork = 0;
        }
        // The static prefs must be set before loadAdWeights runs, since it reads them. saveAdState
        // then persists the network and starts the ad.
        loadAdWeights();
        saveAdState();
    }

    /**
     * Builds the ad only if none exists, then asks for a load every time. Exceptions are
     * swallowed, so a failure leaves the ad null or unloaded.
     */
    private void initAd() {
        try {
            if (interstitialAd == null)
            {
                interstitialAd = new InterstitialAd(activity);
                // A unit id saved under connectIntId takes precedence over the one given to the
                // constructor.
                interstitialAd.setAdUnitId(prefs.getString("connectIntId", adUnitId));
                interstitialAd.setAdListener(new AdListener() {

                    @Override
                    public void onAdClosed() {
                        try {
                            // Closing notifies the host only while network 0 is active. Exceptions
                            // from the host are ignored.
                            if (currentNetwork == 0)
                            {
                                ((Main)getActivity(AdManager.this)).onInterstitialFinished();
                            }
                        } catch (Exception exception) { }
                    }

                    @Override
                    public void onAdLoaded() {
                        try {
                            // A load that finishes while the connecting flag is set asks the host
                            // to try showing the ad with the argument 500.
                            if (currentNetwork == 0 && getPrefs().getBoolean("connecting", false))
                            {
                                ((Main)getActivity(AdManager.this)).tryShowInterstitial(500);
                            }
                        } catch (Exception exception) { }
                    }
                });
            }
            requestAd();
        } catch (Exception exception) { }
    }

    /**
     * Any exception, or a null ad, reads as not loaded.
     */
    private boolean isAdLoaded() {
        try {
            if (interstitialAd == null || !interstitialAd.isLoaded())
            {
                return false;
            }
        }
        catch (Exception exception) {
            return false;
        }
        return true;
    }

    /**
     * Like isAdLoaded: a null ad or an exception means not loading.
     */
    private boolean isAdLoading() {
        try {
            if (interstitialAd == null || !interstitialAd.isLoading())
            {
                return false;
            }
        }
        catch (Exception exception) {
            return false;
        }
        return true;
    }

    /**
     * Callers make sure the ad exists first. A null ad ends in the swallowed exception.
     */
    private void requestAd() {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        } catch (Exception exception) { }
    }

    /**
     * An ad that is not loaded, or a failure to show, including a null ad, returns false, so no
     * show time is recorded.
     */
    private boolean showAd() {
        if (!isAdLoaded()) {
            return false;
        }
        try {
            interstitialAd.show();
        } catch (Exception exception) {
            return false;
        }
        return true;
    }

    /**
     * Clears the listener so a released ad no longer calls back into the host.
     */
    public void destroy() {
        if (interstitialAd != null)
        {
            interstitialAd.setAdListener(null);
            interstitialAd = null;
        }
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onResume() {
    }

    public void onStart() {
    }

    /**
     * Dropping the ad makes the next initAd build a fresh one, reading connectIntId again.
     */
    public void resetAd() {
        if (currentNetwork == 0)
        {
            try {
                interstitialAd = null;
            } catch (Exception exception) { }
        }
    }

    public void saveAdState() {
        // The timestamp is in seconds, matching the 180-second check in checkAdReady.
        long now = System.currentTimeMillis() / 1000L;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("lastAdNetwork", currentNetwork);
        editor.putLong("lastAdInit", now);
        editor.commit();
        if (currentNetwork == 0)
        {
            initAd();
        }
    }

        /**
         * Resets the ad, advances through the networks with weighted rolls, then saves and
         * reloads. With one network the index stays 0. A weight of 0 never wins, so all 100 rolls
         * run.
         */
        public void selectNetwork() {
        Random r = new Random();
        resetAd();
        // Step through the networks until one wins a 1..100 roll against its weight
        for (int i=100; i>0; i--)
        {
            currentNetwork = (currentNetwork + 1) % networkCount;
            // Example: a weight of 30 wins on a roll from 1 to 30, about 30 times in 100. A weight
            // of 100 or more always wins.
            if ((r.nextInt(100) + 1) <= adWeights[currentNetwork])
            {
                break;
            }
        }
        saveAdState();
    }

        /**
         * Returns true only when network 0 has a loaded ad. Otherwise it may switch networks as a
         * side effect.
         */
        public boolean checkAdReady() {
        boolean ready = false;
        if (currentNetwork == 0 && isAdLoaded())
        {
            ready = true;
        }
        boolean loading = isLoadingAd();
        // Example: a load started at 1000 s and still running at 1200 s is 200 s old, more than
        // 180, so a new network is picked.
        long lastInit = prefs.getLong("lastAdInit", 0L);
        long now = System.currentTimeMillis() / 1000L;
        // Switch network unless an ad is ready or a recent load is still running
        if (!ready && (!loading || (loading && now - lastInit > 180L)))
        {
            selectNetwork();
        }
        return ready;
    }

    /**
     * adWeights is sized from this value when the class loads, so changing it later does not
     * resize the array.
     */
    public static int networkCount = 1;
    public static int adWeights[] = new int[networkCount];
    public Activity activity;

    public String adUnitId;
    public InterstitialAd interstitialAd;
    public int currentNetwork;
    public final String prefsName;
    /**
     * Static and shared by all instances. Each constructor overwrites it with the host's
     * application preferences.
     */
    public static SharedPreferences prefs;
    public static Activity getActivity(AdManager adManager){
        return adManager.activity;
    }
        public static SharedPreferences getPrefs() {
        return prefs;
    }
    /**
     * Reads keys adWeight0, adWeight1 and so on, up to networkCount - 1. A missing or unreadable
     * key gives weight 0.
     */
    public static void loadAdWeights() {
        int i=0;
        try {
            for (; i<networkCount; i++)
            {
                try {
                    adWeights[i] = prefs.getInt("adWeight" + String.valueOf(i), 0);
                } catch (Exception ex) {
                    adWeights[i] = 0;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Always false, so blocking is never reported.
     */
    public boolean isAdBlocked() {
        return false;
    }

        /**
         * Only network 0 can report a running load.
         */
        public boolean isLoadingAd() {
        boolean loading = false;
        if (currentNetwork == 0 && isAdLoading())
        {
            loading = true;
        }
        return loading;
    }

        /**
         * Shows the ad only on network 0, and records the show time only when show() succeeded.
         */
        public boolean showInterstitial() {
        boolean shown = false;
        if (currentNetwork == 0)
        {
            shown = showAd();
        }
        if (shown)
        {
            try {
                Time time = new Time();
                time.setToNow();
                SharedPreferences.Editor editor = prefs.edit();
                // This time is in milliseconds, unlike lastAdInit, which is in seconds.
                editor.putLong("interstitialLastShow", time.toMillis(true));
                editor.commit();
            } catch (Exception ex) { }
        }
        return shown;
    }
}
