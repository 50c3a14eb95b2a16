/*
 * Polls the launch interstitial once on the UI thread: it shows the ad if loaded, reschedules with
 * one fewer retry while the ad is still loading, and otherwise ends the wait through
 * onInterstitialClosed.
 */
package com.free.vpn.supervpn;

public class AdCheckRunnable implements Runnable
{
    public final DelayedAdRunnable delayed;

    public AdCheckRunnable(DelayedAdRunnable delayed)
    {
        this.delayed = delayed;
    }

    public void run()
    {
        if (delayed.main.interstitialAd != null && delayed.main.interstitialAd.isLoaded()) {
            delayed.main.interstitialAd.show();
        } else {
            if (delayed.retries != 0 && delayed.main.interstitialAd != null
                    && delayed.main.interstitialAd.isLoading()) {
                delayed.main.scheduleAdCheck(delayed.retries - 1);
            } else {
                delayed.main.onInterstitialClosed();
            }
        }
    }
}
