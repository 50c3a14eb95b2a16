/*
 * Carries the activity and retry count through a delayed Handler post, then hands the ad check to
 * the UI thread.
 */
package com.free.vpn.supervpn;

public class DelayedAdRunnable implements Runnable
{
    public final Main main;
    public final int retries;

    public DelayedAdRunnable(Main main, int retries)
    {
        this.main = main;
        this.retries = retries;
    }

    public void run()
    {
        main.runOnUiThread(new AdCheckRunnable(this));
    }
}
