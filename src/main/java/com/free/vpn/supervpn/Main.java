/*
 * Drives a VPN client activity. On create it loads cached ad settings, then signs up or logs in
 * through ApiClient, and the loading overlay is removed only after login has stored server
 * addresses and the launch-ad wait has ended. A connect tap runs through toggleConnection, connect
 * and prepareVpn to the permission result, and then to configureAndConnect, which picks one of
 * three stored servers and a port/protocol pair and starts OpenVPN on a worker thread. VpnStatus
 * callbacks rewrite the shared prefs flags, step the port index after FATAL failures and redraw
 * the UI. A semicolon-joined package list in prefs feeds the app grid, and editing the grid
 * disconnects an active tunnel.
 */
package com.free.vpn.supervpn;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.VpnProfile;
import app.adapter.AppListAdapter;
import app.adapter.LayoutListAdapter;
import app.core.AdManager;
import app.core.ApiClient;
import app.model.AppItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Main activity: runs the connect and disconnect flow, the per-app grid, the ads, and receives VPN
 * state changes through updateState(...). Connection state lives in prefs as "connected" and
 * "connecting", and the button and notification are always redrawn from those two flags.
 */
public class Main extends Activity implements VpnStatus.StateListener
{
    /**
     * Request code whose result passes the returned profile UUID extra to ProfileManager.
     */
    public static final int SELECT_PROFILE = 92;
    public static final String EXTRA_HIDE_LOG_WINDOW = "vpn.openvpn.showNoLogWindow";
    public static final String EXTRA_SHORTCUT_PROFILE_NAME = "vpn.openvpn.shortcutProfileName";
    public static final String PREFS_NAME = "MyPrefs";
    /**
     * Request code for the import activity started by importProfile.
     */
    public static final int IMPORT_PROFILE_REQUEST = 231;
    /**
     * Request code for the system VPN permission dialog; prepareVpn also feeds this code straight
     * back when permission is already held.
     */
    public static final int START_VPN_PROFILE = 70;
    public static final String EXTRA_SHORTCUT_PROFILE_UUID = "vpn.openvpn.shortcutProfileUUID";
    public ApiClient apiClient;
    /**
     * Set by the service binding made in onResume and cleared on disconnect or pause;
     * toggleConnection uses it to stop the tunnel.
     */
    public OpenVPNService vpnService;
    public ServiceConnection serviceConnection;
    /**
     * prefs is the private "MyPrefs" file holding the connection flags, ad settings and app list;
     * prepareVpn and countAppOpen read the default preference file themselves.
     */
    public SharedPreferences prefs, defaultPrefs;
    /**
     * Counts empty login replies; RetryLoginRunnable sleeps 2 s per count, and the third empty
     * reply stops retrying.
     */
    public int loginRetries = 0;

    /**
     * serverReady and waitingForLaunchAd together gate the loading overlay. tunError freezes the
     * button in the TUN error state, and connectAfterAd makes onInterstitialFinished toggle the
     * connection.
     */
    public boolean serverReady = false, waitingForLaunchAd = true, tunError = false, connectAfterAd = false,
            connectClickBusy = false, activityVisible;
    public Random random = new Random();
    /**
     * Chances passed to randomChance: a value p succeeds p − 1 times in 100, so the default 100
     * gives 99 and 5 gives 4. LoginTask overwrites most of them from the server and persists them.
     */
    public int shareProb = 5, rateProb = 5, launchAdProb = 100, resumeAdProb = 100, connectAdProb = 100, bannerProb = 100;
    public boolean adsEnabled = true;
    public int adCounter = 0;
    /**
     * Used until loadAdSettings or LoginTask replaces them with stored or server-supplied ids.
     */
    public String launchAdUnitId = "YOUR_LAUNCH_INTERSTITIAL_AD_UNIT_ID";
    public String connectAdUnitId = "YOUR_CONNECT_INTERSTITIAL_AD_UNIT_ID";
    public String bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
    public String notificationChannelId = "1";
    /**
     * Read by configureAndConnect: autoPort selects the portIndex walk; otherwise the three custom
     * values are applied to the profile as stored.
     */
    public boolean autoPort = true, customAntiDpi = true, customUdp = false;
    public String customPort = "443";
    public TextView infoText, headerText, statusText, detailText, extraText, footerText;
    public AdView bannerView;
    public Button connectButton;
    public InterstitialAd interstitialAd;
    public InterstitialAd resumeInterstitialAd;
    /**
     * Index into 12 port/protocol combinations: an even index means TCP with antiDpi, an odd index
     * means UDP, and index / 2 picks the entry in ports.
     */
    public int portIndex;
    /**
     * Order in which the autoPort walk tries ports; its length times two is the modulus used in
     * updateState.
     */
    public String[] ports = new String[]{"443", "80", "45000", "4500", "5555", "8000"};
    /**
     * loadedProfile is the stored profile named "vpn"; profile is the one being launched, which
     * ProfileLoaderThread reads through getProfile.
     */
    public VpnProfile loadedProfile;
    public VpnProfile profile;
    /**
     * rootCommandSucceeded is set once any su command exits with 0 and is not cleared in this
     * class; prepareVpn then skips the chown step.
     */
    public boolean rootChecked = false;
    public boolean rootCommandSucceeded = false;
    public String username;
    /**
     * Created in onCreate only after a first successful connection; every use in this class checks
     * it for null.
     */
    public AdManager adManager;

    /**
     * Converts dp to whole pixels, truncating; at density 2.0, 92 dp becomes 184 px.
     */
    public static int dpToPx(float dp, Context context) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Adds the top offset of the view and of each ancestor until the parent is the root view,
     * giving the view's top within the root.
     */
    private int getTopInRoot(View view) {
        if (view.getParent() == view.getRootView()) {
            return view.getTop();
        }
        return view.getTop() + getTopInRoot((View) view.getParent());
    }

    /**
     * Formats seconds as zero-padded HH:MM:SS. For 3725, hour is 1 with 125 left, then minute 2
     * and second 5, giving "01:02:05". For 45 the short branch gives "00:00:45". Hours above 99
     * print with more digits.
     */
    private String formatDuration(long seconds) {
        String tmp;
        if (seconds >= 60) {
            int hour = (int) (seconds / 3600);
            seconds = seconds % 3600;
            int min = (int) (seconds / 60);
            seconds = seconds % 60;

            tmp = (hour <= 9 ? "0" : "") + hour + ":" + (min <= 9 ? "0" : "")
                    + min + ":" + (seconds > 9 ? "" : "0") + seconds;
        } else {
            tmp = "00:00:" + (seconds > 9 ? "" : "0") + seconds;
        }
        return tmp;
    }

    private void importProfile(Uri data) {
        // Starts the import activity from an AsyncTask, with the URI as its data; any exception is
        // dropped and the task returns no value.
        AsyncTask<Uri, Void, Void> task = new AsyncTask<Uri, Void, Void>() {
            @Override
            public Void doInBackground(Uri... params) {
                try {
                    Uri data = params[0];


                    Intent startImport = new Intent(getApplicationContext(), VPNConfigConverter.class);
                    startImport.setAction("vpn.openvpn.IMPORT_PROFILE");
                    startImport.setData(data);
                    // The import result arrives in onActivityResult under IMPORT_PROFILE_REQUEST.
                    startActivityForResult(startImport, IMPORT_PROFILE_REQUEST);
                } catch (Exception ex) {

                }
                return null;
            }
        };

        task.execute(data);
    }

    public void startVpn() {
        this.prepareVpn();
    }

    /**
     * Checks the profile first: any result other than no_error_found shows a dialog whose OK
     * finishes the activity. Optional root steps, taken from the default prefs, then run before
     * the permission request.
     */
    public void prepareVpn() {

        int resultCode = profile.checkProfile(this);
        if (resultCode != R.string.no_error_found) {
            showConfigError(resultCode);
            return;
        }

        // Returns an intent only when the user has not yet granted VPN permission; null means
        // permission is already held.
        Intent intent = VpnService.prepare(this);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean useCm9Fix = prefs.getBoolean("useCM9Fix", false);


        boolean loadTunModule = prefs.getBoolean("loadTunModule", false);
        if (loadTunModule)
            runRootCommand("insmod /system/lib/modules/tun.ko");

        // Skipped when an earlier su command, including the insmod just above, exited with 0.
        if (useCm9Fix && !rootCommandSucceeded)
            runRootCommand("chown system /dev/tun");


        if (intent != null) {

            // Publishes a waiting-for-user state before the permission dialog is launched.
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {

                startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {

                // No activity can handle the VPN permission intent, so the error is logged, the
                // activity finishes and the process exits.
                VpnStatus.logError(R.string.no_vpn_support_image);

                onBeforeStart();
                finish();
                System.exit(0);
            }
        } else {
            // Permission already held: this takes the same path as a granted dialog, so
            // configureAndConnect runs in both cases.
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    /**
     * Runs the command through "su -c" and blocks the calling thread until it exits. Only exit
     * code 0 sets rootCommandSucceeded; failures to start su, or an interrupt, are only printed.
     */
    private void runRootCommand(String command) {
        ProcessBuilder builder = new ProcessBuilder("su", "-c", command);
        try {
            if (builder.start().waitFor() == 0) {
                rootCommandSucceeded = true;
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Static accessor that lets the inner ProfileLoaderThread read the profile chosen for launch.
     */
    public static VpnProfile getProfile(Main main) {
        return main.profile;
    }

    /**
     * Rebuilds the app grid from the semicolon-joined package list in prefs, and seeds and saves a
     * default list on first use. Only installed packages appear, sorted by label ignoring case,
     * behind an "Add App" tile at position 0 whose package name is null. A tap launches the app or
     * opens AddAppTask, and a long tap offers removal. The grid height is then set from the row
     * count.
     */
    public void loadAppList() {
        List<String> finalAllowedAppsVpn;
        List<String> mAllowedAppsVpn = new ArrayList<>();
        final ArrayList<AppItem> appList = new ArrayList<>();

        CheckBox checkbox_network = findViewById(R.id.checkbox_network);
        // The checkbox only mirrors the stored flag here; onCheckNetworkClicked writes it back.
        boolean mAllNetwork = this.prefs.getBoolean("mAllNetwork", false);
        checkbox_network.setChecked(mAllNetwork);


        String mAllowedAppsVpnString = prefs.getString("mAllowedAppsVpnString", null);
        if (mAllowedAppsVpnString != null) {
            final String[] split = mAllowedAppsVpnString.split(";");
            mAllowedAppsVpn.addAll(Arrays.asList(split));
        } else {

            // Default list used when none is stored; it is written back below, so later edits
            // start from it.
            mAllowedAppsVpn.add("com.android.chrome");
            mAllowedAppsVpn.add("com.skype.raider");
            mAllowedAppsVpn.add("com.whatsapp");
            mAllowedAppsVpn.add("com.facebook.orca");
            mAllowedAppsVpn.add("com.viber.voip");
            mAllowedAppsVpn.add("com.tencent.mm");

            mAllowedAppsVpn.add("org.mozilla.firefox");
            mAllowedAppsVpn.add("com.opera.mini.native");
            mAllowedAppsVpn.add("com.google.android.browser");
            mAllowedAppsVpn.add("com.sec.android.app.sbrowser");
            mAllowedAppsVpn.add("com.android.browser");

            mAllowedAppsVpn.add("com.android.vending");
            mAllowedAppsVpn.add("com.instagram.android");
            mAllowedAppsVpn.add("com.snapchat.android");
            mAllowedAppsVpn.add("com.zhiliaoapp.musically");
            mAllowedAppsVpn.add("com.facebook.katana");
            mAllowedAppsVpn.add("com.google.android.youtube");

            mAllowedAppsVpn.add("org.zwanoo.android.speedtest");

            finalAllowedAppsVpn = new ArrayList<>();
            finalAllowedAppsVpn.addAll(mAllowedAppsVpn);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("mAllowedAppsVpnString", TextUtils.join(";", finalAllowedAppsVpn));
            editor.apply();
        }

        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        List<String> systemApps = new Vector<>();

        try {
            ApplicationInfo ai = pm.getApplicationInfo("android", PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }



        int counter = 0;
        String label;
        // Each stored package is looked up; uninstalled ones throw NameNotFoundException and are
        // skipped, so counter counts only the app tiles shown, not the Add App tile.
        for (String packageName : mAllowedAppsVpn) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                CharSequence labelCS = ai.loadLabel(pm);
                // Falls back to the package name when the app has no label.
                if (TextUtils.isEmpty(labelCS)) {
                    label = ai.packageName;
                } else {
                    label = labelCS.toString();
                }

                Drawable appIcon = ai.loadIcon(pm);

                appList.add(new AppItem(appIcon, label, packageName));
                counter++;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Sorted by label ignoring case before the Add App tile is inserted, so that tile stays
        // first.
        Collections.sort(appList, new Comparator<AppItem>() {
            @Override
            public int compare(AppItem appItem, AppItem appItem2) {
                return appItem.getLabel().compareToIgnoreCase(appItem2.getLabel());
            }
        });

        Drawable drawable = getResources().getDrawable(R.drawable.btn_add_app);
        // The null package name marks this tile; both click listeners test for it.
        appList.add(0, new AppItem(drawable, "Add App", null));
        GridView gvAppsList = findViewById(R.id.gvAppsList);
        gvAppsList.setAdapter(new LayoutListAdapter(this, R.layout.row_grid, appList));
        gvAppsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tile 0 opens the picker; other tiles launch their app, and any failure to launch
                // is caught and printed.
                if (appList.get(i).getPackageName() == null) {
                    (new AddAppTask()).execute();
                } else {
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appList.get(i).getPackageName());
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        gvAppsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // A long tap on the Add App tile is consumed without a dialog.
                if (appList.get(i).getPackageName() == null) {
                    return true;
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Main.this);
                    alertDialogBuilder.setTitle("Confirmation");
                    alertDialogBuilder.setMessage("Do you want to remove " + appList.get(i).getLabel() + "?");
                    alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Re-reads the stored list instead of using the grid's list;
                            // List.remove drops only the first matching entry.
                            String mAllowedAppsVpnString = prefs.getString("mAllowedAppsVpnString", null);
                            List<String> mAllowedAppsVpn = new ArrayList<>();
                            final String[] split = mAllowedAppsVpnString.split(";");
                            mAllowedAppsVpn.addAll(Arrays.asList(split));

                            mAllowedAppsVpn.remove(appList.get(i).getPackageName());

                            prefs.edit().putString("mAllowedAppsVpnString", TextUtils.join(";", mAllowedAppsVpn)).apply();
                            dialog.dismiss();

                            // A click while connected goes through toggleConnection, which
                            // disconnects; the grid is then rebuilt from the updated list.
                            if (prefs.getBoolean("connected", false)) {
                                connectButton.performClick();
                            }
                            loadAppList();
                        }
                    });

                    alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                return true;
            }
        });

        // Columns are the screen width divided by 92 dp, with a minimum of 4: a 1080 px screen at
        // density 3.0 gives 1080 / 276 = 3, so 4 is kept.
        int columns = 4;

        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int temp = (int) ((float) metrics.widthPixels / dpToPx(92, this));
            if (temp >= 4)
                columns = temp;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rows cover the shown apps plus the Add App tile: with counter 5 and 4 columns, (5 + 4 +
        // 1) / 4 = 2 rows, for a height of 184 dp.
        int rows = (counter + columns + 1) / columns;
        ViewGroup.LayoutParams params = gvAppsList.getLayoutParams();
        params.height = dpToPx(rows * 92, this);
        gvAppsList.setLayoutParams(params);
    }

    /**
     * Creates a new interstitial in the interstitialAd field on each call and starts loading it.
     * The listener shows the ad on load only after the launch-ad wait has ended and while the
     * activity is visible. Opening the ad reports it through AdMobTask, and closing it ends the
     * wait through onInterstitialClosed. A failed load is handled by the polling in
     * AdCheckRunnable, which finds the ad neither loaded nor loading.
     */
    public void loadLaunchInterstitial() {
        try {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(launchAdUnitId);

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (!waitingForLaunchAd && activityVisible) {
                        interstitialAd.show();
                    }

                }

                @Override
                public void onAdOpened() {
                    (new AdMobTask()).execute();
                }

                @Override
                public void onAdClosed() {
                    onInterstitialClosed();
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        } catch (Exception ex) {

        }
    }

    /**
     * With launchAdProb chance, this shows the overlay, loads an ad and polls it once a second
     * starting with 10 retries: at most 11 polls, roughly 11 seconds, before the wait ends.
     * Otherwise the overlay is hidden at once.
     */
    public void showLaunchAd() {
        if (randomChance(launchAdProb)) {
            showLoadingScreen();

            loadLaunchInterstitial();

            scheduleAdCheck(10);
        } else {
            hideLoadingScreen();
        }
    }

    /**
     * Shows the full-screen loading overlay; a missing view is ignored.
     */
    public void showLoadingScreen() {
        try {
            RelativeLayout loadingScreen = findViewById(R.id.loadingScreen);
            loadingScreen.setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }
    }

    /**
     * Reports an opened launch interstitial to the API as an "admob" request carrying the stored
     * username; the response and any failure are ignored.
     */
    public class AdMobTask extends android.os.AsyncTask<String, String, String> {

        public String doInBackground(String... params) {
            try {
                final String username = apiClient.getValue("username");

                return apiClient.sendRequest(new String[]{"admob", username});
            } catch (Exception ex) {
            }
            return "";
        }

        public void onPostExecute(String response) {

        }
    }

    /**
     * Starts the intent, returning false instead of throwing when no activity can handle it.
     */
    private boolean tryStartActivity(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            return false;
        }
    }

    /**
     * True when the system-app flag bit is set.
     */
    private boolean isSystemApp(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Hook called just before the profile launch in configureAndConnect, and before the process
     * exits in prepareVpn; it does nothing here.
     */
    public void onBeforeStart() {

    }

    /**
     * Ends the launch-ad wait. The overlay is hidden and the UI redrawn only if login has already
     * set serverReady; otherwise LoginTask does both on success, so whichever of the two finishes
     * last removes the overlay.
     */
    public void onInterstitialClosed() {
        try {
            waitingForLaunchAd = false;
            if (serverReady) {
                RelativeLayout loadingScreen = findViewById(R.id.loadingScreen);
                loadingScreen.setVisibility(View.GONE);


                updateConnectionUi();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Posts to the UI thread, so it can be called from the VPN state callback and from worker
     * threads. Once tunError is set, the button keeps the error state drawn by updateState(...).
     */
    public void updateConnectionUi() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // After a TUN error nothing is redrawn, leaving the error text from
                    // updateState in place.
                    if (tunError) {
                        return;
                    }

                    // connected is tested first, so it wins if both flags are set; the connected
                    // and idle branches also replace the status notification.
                    if (prefs.getBoolean("connected", false)) {
                        connectButton.setText("Disconnect");
                        connectButton.setBackgroundResource(R.drawable.button_green);
                        connectButton.setTextColor(getResources().getColor(R.color.button_green_color));
                        infoText.setText("VPN connection established.");

                        showNotification(getString(R.string.app_name), "Tap to disconnect.");

                        // Marks the first successful connection; on later starts onCreate uses
                        // this flag to create the AdManager and to count app opens.
                        if (!prefs.getBoolean("connectedonce", false)) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("connectedonce", true);
                            editor.commit();
                        }

                        return;

                    } else if (prefs.getBoolean("connecting", false)) {
                        connectButton.setText("Connecting");
                        connectButton.setBackgroundResource(R.drawable.button_red);
                        connectButton.setTextColor(getResources().getColor(R.color.button_orange_color));
                        infoText.setText("Waiting for VPN connection.");
                    } else {
                        connectButton.setText("Connect");
                        connectButton.setBackgroundResource(R.drawable.button_default);
                        connectButton.setTextColor(getResources().getColor(R.color.button_default_color));
                        infoText.setText("Tap button above to connect");

                        showNotification(getString(R.string.app_name), "Tap to connect.");

                        return;
                    }

                } catch (Exception e) {

                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This code arrives from the permission dialog or from the direct call in prepareVpn.
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                configureAndConnect();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Denying VPN permission publishes a not-connected state, then ends the process.
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "",
                        R.string.state_user_vpn_permission_cancelled, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
                finish();
                System.exit(0);
                return;
            }

        } else if (requestCode == SELECT_PROFILE) {

            // Passes the returned UUID extra to ProfileManager; data is dereferenced, so this
            // branch needs a result intent.
            ProfileManager.get(this, data.getStringExtra("vpn.openvpn.profileUUID"));
        }
    }

    /**
     * Registers with the API when no username is stored. The reply must be JSON with status "OK"
     * and an info.username of exactly 32 characters; that name is then stored and initialize()
     * runs. An empty reply, any other status, a name of another length or a parse error shows a
     * failure message and exits the app.
     */
    public class SignupTask extends AsyncTask<String, String, String> {
        public String doInBackground(String... params) {
            try {
                return apiClient.sendRequest(new String[]{"signup"});
            } catch (Exception ex) {
            }
            return "";
        }

        public void onPostExecute(final String response) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {

                        // doInBackground returns an empty string when the request throws.
                        if (response.isEmpty()) {
                            showMessage("VPN Server connection failed!");
                            exitApp();
                            return;
                        }
                    } catch (Exception ex) {
                        return;
                    }

                    try {
                        JSONParser jsonParser = new JSONParser();
                        JSONObject ret = (JSONObject) jsonParser.parse(response);
                        String status = (String) ret.get("status");
                        if (status.equals("OK")) {
                            JSONObject info = (JSONObject) ret.get("info");
                            username = (String) info.get("username");
                            if (username.length() == 32) {
                                apiClient.setValue("username", username);

                                initialize();
                            } else {
                                showMessage("VPN Server connection failed!");
                                exitApp();
                            }
                        } else {
                            showMessage("VPN Server connection failed!");
                            exitApp();
                        }

                    } catch (Exception ex) {
                        try {
                            showMessage("VPN Server connection failed!");
                            exitApp();
                        } catch (Exception ex2) {
                        }
                    }
                }
            });

        }
    }

    /**
     * On API 21 and above, removes the task from recents; it then finishes and kills the process,
     * swallowing exceptions.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void exitApp() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                finishAndRemoveTask();
            }
            finish();
            System.exit(0);
        } catch (Exception ex) {
        }
    }

    /**
     * Passes the current profile and the application context to VPNLaunchHelper.startOpenVpn on a
     * separate thread, off the UI thread.
     */
    public class ProfileLoaderThread extends Thread {
        public void run() {
            VPNLaunchHelper.startOpenVpn(getProfile(Main.this), getApplicationContext());
        }
    }

    /**
     * Fills the stored "vpn" profile with the values LoginTask saved, then starts it on
     * ProfileLoaderThread. Any exception while filling is shown as a message, but the launch still
     * goes ahead with whatever was set.
     */
    private void configureAndConnect() {

        profile = ProfileManager.getInstance(this).getProfileByName("vpn");

        try {
            // The user name is the username and group joined by a space; the password is empty.
            profile.authUser = apiClient.getValue("username") + " " + apiClient.getValue("vpnGroup");
            profile.authPass = "";

            Random rnd = new Random();
            // nextInt(100) picks the server: 67–99 (33 values) gives serverIp0, 34–66 (33 values)
            // gives serverIp1, and 0–33 (34 values) gives serverIp2.
            int choice = rnd.nextInt(100);
            if (choice > 66) {
                profile.remoteServer = apiClient.getValue("serverIp0");
            } else if (choice > 33) {
                profile.remoteServer = apiClient.getValue("serverIp1");
            } else {
                profile.remoteServer = apiClient.getValue("serverIp2");
            }

            autoPort = prefs.getBoolean("autoPort", true);
            if (autoPort) {
                // portIndex is advanced by updateState(...) after each FATAL state, so repeated
                // failures walk through every port and protocol pair.
                portIndex = prefs.getInt("portIndex", 0);
                // portIndex 5 gives UDP on ports[2] = "45000"; portIndex 0 gives TCP with antiDpi
                // on "443".
                int protocol = portIndex % 2;
                boolean tcp = protocol == 0;
                int p = portIndex / 2;
                if (tcp) {
                    profile.antiDpi = true;
                    profile.useUdp = false;
                } else {
                    profile.antiDpi = false;
                    profile.useUdp = true;
                }

                try {
                    // A stored index of 12 or more overruns ports; the catch then falls back to
                    // TCP with antiDpi on 443.
                    profile.port = ports[p];
                } catch (Exception ex) {
                    profile.antiDpi = true;
                    profile.useUdp = false;
                    profile.port = "443";
                }
            } else {
                // Manual mode applies the values LoginTask stored from the server, defaulting to
                // TCP with antiDpi on 443.
                customAntiDpi = prefs.getBoolean("cpAntiDPI", true);
                customUdp = prefs.getBoolean("cpUDP", false);
                customPort = prefs.getString("cpPort", "443");
                profile.antiDpi = customAntiDpi;
                profile.useUdp = customUdp;
                profile.port = customPort;
            }
        } catch (Exception ex) {
            showMessage(ex.getMessage());
        }

        onBeforeStart();

        // OpenVPN is started off the UI thread.
        new ProfileLoaderThread().start();
    }

    /**
     * Creates the low-importance channel that showNotification posts to; channels exist only from
     * API 26, so older versions skip this.
     */
    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Super VPN Notification";
            String description = "Super VPN Connection Notification";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(notificationChannelId, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts notification id 1, so each call replaces the previous one; tapping it opens Main
     * through a PendingIntent that cancels any earlier one. Failures are swallowed.
     */
    private void showNotification(final String title, final String text) {
        try {
            Notification.Builder builder =
                    new Notification.Builder(this, notificationChannelId)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(title)
                            .setContentText(text);

            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Main.class),
                    PendingIntent.FLAG_CANCEL_CURRENT));
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationManager.notify(1, builder.build());
        } catch (Exception ex) {

        }
    }

    /**
     * commit writes synchronously, so a read right after this call sees the new value.
     */
    private void putBooleanPref(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private void putStringPref(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Runs on its own thread: it waits loginRetries × 2 s, which is 2 s after the first empty
     * reply and 4 s after the second, then starts a new LoginTask.
     */
    public class RetryLoginRunnable implements Runnable {
        public void run() {
            try {
                Thread.sleep(loginRetries * 2000);
            } catch (Exception ex) {

            }

            new LoginTask().execute();
        }
    }

    /**
     * Logs in with the stored username and applies the reply. An empty reply is retried twice
     * before a failure message. A valid reply may update ad settings, ad-network weights and the
     * API URL list, each in its own try, so one bad part does not block the others. Server
     * addresses and connection settings are stored only when ip0 is a valid IPv4 address, which
     * also sets serverReady; the other failures show a message and clear "connecting".
     */
    public class LoginTask extends AsyncTask<String, String, String> {
        public String doInBackground(String... params) {
            try {
                final String username = apiClient.getValue("username");

                return apiClient.sendRequest(new String[]{"login", username});
            } catch (Exception ex) {
            }
            return "";
        }

        public void onPostExecute(final String response) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {

                        // An empty string means the request threw in doInBackground.
                        if (response.isEmpty()) {
                            loginRetries++;
                            if (loginRetries < 3) {
                                new Thread(new RetryLoginRunnable()).start();
                            } else {
                                showMessage("VPN Server connection failed!");
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("connecting", false);
                                editor.commit();
                            }

                            return;
                        }

                        try {


                            JSONParser jsonParser = new JSONParser();
                            JSONObject ret = (JSONObject) jsonParser.parse(response);
                            String status = (String) ret.get("status");
                            if (status.equals("OK")) {
                                JSONObject info = (JSONObject) ret.get("info");
                                String ip0 = (String) info.get("ip0");
                                String ip1 = (String) info.get("ip1");
                                String ip2 = (String) info.get("ip2");

                                String timeout;
                                String sap, sdpi, sudp, sport, adi, adil, adir, adb, adurl;
                                sap = (String) info.get("sap");
                                sdpi = (String) info.get("sdpi");
                                sudp = (String) info.get("sudp");
                                sport = (String) info.get("sport");
                                adi = (String) info.get("adi");
                                adil = (String) info.get("adil");
                                adir = (String) info.get("adir");
                                adb = (String) info.get("adb");
                                // The "mi" value is stored as "adInterval", the number of seconds
                                // tryShowInterstitial waits between interstitials.
                                adurl = (String) info.get("mi");

                                timeout = (String) info.get("timeout");
                                String group = (String) info.get("group");
                                String rate = (String) info.get("rate");

                                try {
                                    // Ad settings come from the nested "data" object. A missing
                                    // key or a non-numeric value aborts the block before the save,
                                    // but fields assigned before the failure keep their new values
                                    // in memory.
                                    JSONObject data = (JSONObject) info.get("data");

                                    try {

                                        connectAdProb = Integer.parseInt((String) data.get("connectAdProb"));
                                        launchAdProb = Integer.parseInt((String) data.get("launchAdProb"));
                                        bannerProb = Integer.parseInt((String) data.get("bannerProb"));
                                        launchAdUnitId = (String) data.get("launchIntId");
                                        connectAdUnitId = (String) data.get("connectIntId");
                                        bannerAdUnitId = (String) data.get("bannerId");
                                        shareProb = Integer.parseInt((String) data.get("shareProb"));
                                        rateProb = Integer.parseInt((String) data.get("rateProb"));

                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("connectAdProb", connectAdProb);
                                        editor.putInt("launchAdProb", launchAdProb);
                                        editor.putInt("bannerProb", bannerProb);
                                        editor.putInt("shareProb", shareProb);
                                        editor.putInt("rateProb", rateProb);
                                        editor.putString("launchIntId", launchAdUnitId);
                                        editor.putString("connectIntId", connectAdUnitId);
                                        editor.putString("bannerId", bannerAdUnitId);
                                        editor.commit();
                                    } catch (Exception ex) {

                                    }

                                } catch (Exception ex) {

                                }
                                try {
                                    // Weights are read from keys "ad0" up to networkCount − 1, and
                                    // a missing or non-numeric weight is stored as 0. The editor
                                    // is committed, and AdManager reloads the weights, only when
                                    // adManager exists; otherwise firstAdNetwork is not saved here
                                    // either.
                                    int firstAdNetwork = Integer.valueOf(((String) info.get("ads")));

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("firstAdNetwork", firstAdNetwork);

                                    if (adManager != null) {
                                        for (int i = 0; i < AdManager.networkCount; i++) {

                                            try {
                                                if (info.containsKey("ad" + String.valueOf(i))) {
                                                    int adWeight = Integer.valueOf(((String) info.get("ad" + String.valueOf(i))));
                                                    editor.putInt("adWeight" + String.valueOf(i), adWeight);
                                                } else {
                                                    editor.putInt("adWeight" + String.valueOf(i), 0);
                                                }
                                            } catch (Exception ex) {
                                                editor.putInt("adWeight" + String.valueOf(i), 0);
                                                continue;
                                            }
                                        }

                                        editor.commit();
                                        AdManager.loadAdWeights();
                                    }
                                } catch (Exception ex) {

                                }

                                try {
                                    List<String> urlList = new ArrayList<>();

                                    // Collects url0, url1 and so on up to url9, stopping at the
                                    // first missing key; the list is saved joined with ";".
                                    for (int i = 0; i < 10; i++) {
                                        try {
                                            if (info.containsKey("url" + String.valueOf(i))) {
                                                urlList.add((String) info.get("url" + String.valueOf(i)));
                                            } else {
                                                break;
                                            }
                                        } catch (Exception ex) {

                                        }
                                    }

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("apiUrlList", TextUtils.join(";", urlList)).apply();

                                } catch (Exception ex) {

                                }

                                // Only ip0 is checked as IPv4; ip1 and ip2 are stored as received.
                                if (ApiClient.isValidIpv4(ip0)) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("adInterval", adurl);
                                    editor.putString("timeout", timeout);
                                    // Flags arrive as strings: "1" means true and any other value
                                    // means false. A null field throws here and takes the outer
                                    // failure path.
                                    editor.putBoolean("autoPort", sap.equals("1"));
                                    editor.putBoolean("cpAntiDPI", sdpi.equals("1"));
                                    editor.putBoolean("cpUDP", sudp.equals("1"));
                                    editor.putString("cpPort", sport);
                                    editor.commit();

                                    apiClient.setValue("serverIp0", ip0);
                                    apiClient.setValue("serverIp1", ip1);
                                    apiClient.setValue("serverIp2", ip2);
                                    apiClient.setValue("vpnGroup", group);

                                    // Pairs with onInterstitialClosed: whichever of the two runs
                                    // second hides the overlay and redraws.
                                    serverReady = true;

                                    if (waitingForLaunchAd == false) {
                                        RelativeLayout loadingScreen = findViewById(R.id.loadingScreen);
                                        loadingScreen.setVisibility(View.GONE);
                                        updateConnectionUi();
                                    }


                                } else {
                                    showMessage("VPN Server connection failed!");
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("connecting", false);
                                    editor.commit();
                                }
                            } else {
                                showMessage("VPN Server connection failed!");
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("connecting", false);
                                editor.commit();
                            }

                        } catch (Exception ex) {
                            try {
                                showMessage("VPN Server connection failed!");
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("connecting", false);
                                editor.commit();
                            } catch (Exception ex2) {
                                showMessage("VPN Server connection failed!");
                            }
                        }

                    } catch (Exception ex) {
                        showMessage("VPN Server connection failed!");
                    }
                }
            });

            return;
        }
    }

    // Waits until a proxy port has been stored, then prepares the VPN.
    public class ProxyWaitRunnable implements Runnable {
        /**
         * Each pass sleeps 500 ms. While PROXYPORT still reads -1 it starts a fresh thread for the
         * next pass; otherwise it calls prepareVpn from this background thread.
         */
        public void run() {
            try {
                Thread.sleep(500L);
            } catch (Exception ex) {

            }

            if (prefs.getInt("PROXYPORT", -1) == -1) {
                new Thread(new ProxyWaitRunnable()).start();
            } else {
                prepareVpn();
            }
        }
    }

    /**
     * The overlay is shown before the request, so the screen stays covered until signup ends in
     * initialize() or in an exit.
     */
    private void signUp() {
        showLoadingScreen();
        new SignupTask().execute();
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while the ad manager reports ads as blocked.
        if (adManager != null && adManager.isAdBlocked()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Disables HTTP keep-alive for connections made through the platform URL stack in this
        // process.
        System.setProperty("http.keepAlive", "false");

        try {
            random = new Random();
        } catch (Exception ex) {

        }

        apiClient = new ApiClient(this);

        prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Cached ad settings must be loaded before the AdManager and the banner below read the
        // unit ids and the banner chance.
        loadAdSettings();

        try {
            username = apiClient.getValue("username");
        } catch (Exception ex) {
            showMessage(ex.getMessage());
        }

        // The AdManager exists only once a connection has succeeded in some earlier run.
        if (prefs.getBoolean("connectedonce", false)) {
            adManager = new AdManager(this, connectAdUnitId);
        }

        setupBanner();

        // No stored username means a first run: signUp calls initialize() on success.
        if (username.isEmpty()) {
            signUp();
        } else {
            initialize();
        }

        // App opens are counted only after a first successful connection.
        if (prefs.getBoolean("connectedonce", false)) {
            countAppOpen();
        }

        createNotificationChannel();

        // loadAppList reads the prefs field, so it must run after prefs is assigned above.
        loadAppList();

    }

    /**
     * Starts login and the launch ad together, resets the connection flags, and imports the
     * bundled asset profile when no profile named "vpn" exists. It assigns connectButton and
     * infoText, which updateConnectionUi needs, and wires the share area to the store page and the
     * connect button to toggleConnection.
     */
    private void initialize() {
        new LoginTask().execute();

        showLaunchAd();

        SharedPreferences.Editor editor = prefs.edit();
        // Both flags start false; a later CONNECTED state from VpnStatus sets connected again
        // through updateState.
        editor.putBoolean("connecting", false);
        editor.putBoolean("connected", false);
        editor.commit();
        ProfileManager.getInstance(getApplicationContext());

        loadedProfile = ProfileManager.getInstance(getApplicationContext()).getProfileByName("vpn");

        if (loadedProfile == null) {
            // The import runs asynchronously; its result comes back under IMPORT_PROFILE_REQUEST.
            importProfile(Uri.parse("file:///android_asset/vpn.ovpn"));
        }


        connectButton = findViewById(R.id.connectVpnButton);
        infoText = findViewById(R.id.infoText);

        View li = findViewById(R.id.shareLayout);
        li.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStorePage();
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!connectClickBusy) {
                    connectClickBusy = true;
                    toggleConnection(true);
                }
                connectClickBusy = false;
            }
        });
    }

    /**
     * Restores the values LoginTask saved, keeping each field's current value as the default when
     * a key is missing.
     */
    private void loadAdSettings() {
        try {
            connectAdProb = prefs.getInt("connectAdProb", connectAdProb);
            resumeAdProb = prefs.getInt("resumeAdProb", resumeAdProb);
            launchAdProb = prefs.getInt("launchAdProb", launchAdProb);
            bannerProb = prefs.getInt("bannerProb", bannerProb);
            shareProb = prefs.getInt("shareProb", shareProb);
            rateProb = prefs.getInt("rateProb", rateProb);
            launchAdUnitId = prefs.getString("launchIntId", launchAdUnitId);
            connectAdUnitId = prefs.getString("connectIntId", connectAdUnitId);
            bannerAdUnitId = prefs.getString("bannerId", bannerAdUnitId);
        } catch (Exception ex) {

        }
    }

    /**
     * nextInt(100) + 1 ranges from 1 to 100 and the test is strict, so p succeeds p − 1 times in
     * 100: 100 gives 99%, 5 gives 4%, and 0 or 1 never succeed.
     */
    private boolean randomChance(int prob) {
        if (random.nextInt(100) + 1 < prob) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the store listing through a market URI, falling back to the web page when no app
     * handles that URI.
     */
    private void openStorePage() {
        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
        storeIntent.setData(Uri.parse("market://details?id=com.free.vpn.supervpn"));
        if (!tryStartActivity(storeIntent)) {
            Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=com.free.vpn.supervpn");
            storeIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivity(storeIntent);
        }
    }

    /**
     * Shows a progress dialog, then on a worker thread gathers installed packages that request
     * INTERNET and are not yet in the stored list, sorted by label. On completion it lists them in
     * a dialog; choosing one appends it to the stored list, disconnects an active tunnel through
     * the button, and rebuilds the grid.
     */
    public class AddAppTask extends AsyncTask<Void, Void, Void> {

        public ArrayList<String> internetPackages = new ArrayList<>();
        public ArrayList<AppItem> appList = new ArrayList<>();
        public PackageManager packageManager = getPackageManager();
        public ProgressDialog progressDialog;

        @Override
        public void onPreExecute() {
            progressDialog = ProgressDialog.show(Main.this, "", "Loading...", true, false);
        }

        @Override
        public Void doInBackground(Void... params) {
            String[] requestedPermissions;
            // Packages that request no permissions have a null array and are skipped; the first
            // INTERNET match breaks the inner loop, so each package is added once.
            for (PackageInfo packageinfo : packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS) ) {
                requestedPermissions = packageinfo.requestedPermissions;
                if (requestedPermissions == null) {
                    continue;
                }
                for (String permissions : requestedPermissions) {
                    if (TextUtils.equals(permissions, Manifest.permission.INTERNET)) {
                        internetPackages.add(packageinfo.packageName);
                        break;
                    }
                }
            }

            String label;
            PackageManager pm = getPackageManager();

            String mAllowedAppsVpnString = prefs.getString("mAllowedAppsVpnString", null);

            final List<String> mAllowedAppsVpn = new ArrayList<>();

            // Needs the stored list to exist; loadAppList writes a default list on first run.
            String[] split = mAllowedAppsVpnString.split(";");
            mAllowedAppsVpn.addAll(Arrays.asList(split));

            for (String packageName : internetPackages) {
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                    CharSequence labelCS = ai.loadLabel(pm);

                    // Packages already in the list are left out, so they cannot be added twice
                    // from here.
                    if (!mAllowedAppsVpn.contains(ai.packageName)) {
                        if (TextUtils.isEmpty(labelCS)) {
                            label = ai.packageName;
                        } else {
                            label = labelCS.toString();
                        }

                        Drawable appIcon = ai.loadIcon(pm);

                        appList.add(new AppItem(appIcon, label, packageName));
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            Collections.sort(appList, new Comparator<AppItem>() {
                @Override
                public int compare(AppItem appItem, AppItem appItem2) {
                    return appItem.getLabel().compareToIgnoreCase(appItem2.getLabel());
                }
            });

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if( progressDialog != null && progressDialog.isShowing() ){
                progressDialog.dismiss();
            }

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main.this);
            alertDialog.setTitle("Add App");
            alertDialog.setAdapter(new AppListAdapter(Main.this, appList), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String packageName = appList.get(which).getPackageName();

                    String mAllowedAppsVpnString = prefs.getString("mAllowedAppsVpnString", null);
                    List<String> mAllowedAppsVpn = new ArrayList<>();
                    String[] split = mAllowedAppsVpnString.split(";");
                    mAllowedAppsVpn.addAll(Arrays.asList(split));
                    // Appended at the end; loadAppList sorts the tiles by label when it rebuilds.
                    mAllowedAppsVpn.add(packageName);
                    prefs.edit().putString("mAllowedAppsVpnString", TextUtils.join(";", mAllowedAppsVpn)).apply();

                    if (prefs.getBoolean("connected", false)) {
                        connectButton.performClick();
                    }

                    loadAppList();
                }
            });
            alertDialog.create().show();
        }
    }

    /**
     * Same store fallback as openStorePage; its View parameter matches the signature of layout
     * onClick handlers.
     */
    public void NewVersionClick(View v) {
        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
        storeIntent.setData(Uri.parse("market://details?id=com.free.vpn.supervpn"));
        if (!tryStartActivity(storeIntent)) {
            Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=com.free.vpn.supervpn");
            storeIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivity(storeIntent);
        }
    }

    /**
     * With connectAdProb chance, and only when checkAdZone is true, an interstitial may be shown
     * first. Then a connected VPN is turned off, an idle one is started, and one that is still
     * connecting is left alone. The FATAL retry in updateState(...) passes false, so port retries
     * never trigger an ad.
     */
    private void toggleConnection(boolean checkAdZone) {
        if (randomChance(connectAdProb) && checkAdZone) {
            tryShowInterstitial(0);
        }
        // Disconnecting clears both flags before stopping the VPN, so the later NOTCONNECTED
        // callback finds connected already false and leaves the flags alone.
        if (prefs.getBoolean("connected", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("connected", false);
            editor.putBoolean("connecting", false);
            editor.commit();

            ProfileManager.setConnectedVpnProfileDisconnected(this);
            // The binding can be absent, before onServiceConnected or after onPause; the flags are
            // cleared either way.
            if (vpnService != null && vpnService.getConnection() != null) {
                vpnService.getConnection().stopVPN();
            }
        } else if (!prefs.getBoolean("connected", false) && !prefs.getBoolean("connecting", false)) {
            // Idle: connect() sets connecting and starts the launch.
            connect();
        } else if (!prefs.getBoolean("connected", false) && prefs.getBoolean("connecting", false)) {

        }

        updateConnectionUi();
        connectAfterAd = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (adManager != null) {
            adManager.onStart();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Read by the launch-ad listener and by tryShowInterstitial before showing an ad.
        activityVisible = true;

        if (bannerView != null) {
            bannerView.resume();
            bannerView.setEnabled(true);
        }

        if (adManager != null) {
            adManager.onResume();
        }

        // A new connection is bound on every resume; onPause unbinds it and clears both
        // references, so vpnService is set from onServiceConnected until the next pause or
        // disconnect.
        try {
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.START_SERVICE");
            serviceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
                    vpnService = binder.getService();

                }

                public void onServiceDisconnected(ComponentName arg0) {
                    vpnService = null;
                }
            };
            // The listener is added here and removed in onPause, onStop and onDestroy.
            VpnStatus.addStateListener(this);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            // Redraws from the stored flags, since state callbacks may have changed them while the
            // activity was paused.
            updateConnectionUi();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (adManager != null) {
            adManager.onStop();
        }

        try {
            VpnStatus.removeStateListener(this);
            // Unbinds only while vpnService is set; after onPause it is already null, so this is
            // skipped.
            if (vpnService != null) {
                unbindService(serviceConnection);
            }

        } catch (Exception ex) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        activityVisible = false;

        if (resumeAdProb != 0 && resumeInterstitialAd == null) {
            prefs.getBoolean("connectedonce", false);
        }

        if (bannerView != null) {
            bannerView.pause();
            bannerView.setEnabled(false);
        }

        try {
            VpnStatus.removeStateListener(this);
        } catch (Exception ex) {

        }
        // Clearing serviceConnection after the unbind stops onDestroy from unbinding the same
        // connection again.
        try {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                serviceConnection = null;
                vpnService = null;
            }
        } catch (Exception ex) {

        }

        if (adManager != null) {
            adManager.onPause();
        }
    }


    /**
     * Shows an AdManager interstitial when one is ready and more than adInterval seconds have
     * passed since the stored "interstitialLastShow" time; adInterval falls back to 180 when
     * missing or not numeric. Returns true once the show path is taken, even if the activity is
     * hidden and nothing is shown. Returns false with no AdManager, no ready ad, or inside the
     * interval. Exceptions clear connectAfterAd and run onInterstitialFinished.
     */
    public boolean tryShowInterstitial(int prob) {
        try {

            Time timeNow = new Time();
            timeNow.setToNow();
            int adInterval = 180;
            try {
                adInterval = Integer.parseInt(prefs.getString("adInterval", "180"));
            } catch (Exception ex) {

            }

            if (adManager == null) {
                return false;
            }

            if (adManager.checkAdReady()) {
                // toMillis(true) gives epoch milliseconds: with adInterval 180, a last show 200 s
                // ago passes and one 120 s ago does not.
                if (TimeUnit.MILLISECONDS.toSeconds(timeNow.toMillis(true) - prefs.getLong("interstitialLastShow", 0)) > adInterval) {

                    showLoadingScreen();

                    try {
                        if (activityVisible) {
                            adManager.showInterstitial();
                        } else {
                            connectAfterAd = false;
                            hideLoadingScreen();
                        }
                    } catch (Exception ex) {
                        connectAfterAd = false;
                        onInterstitialFinished();
                    }

                    return true;
                }

            }

            return false;

        } catch (Exception ex) {
            connectAfterAd = false;
            onInterstitialFinished();
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }

        try {
            VpnStatus.removeStateListener(this);
        } catch (Exception ex) {

        }
        try {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                serviceConnection = null;
                vpnService = null;
            }
        } catch (Exception ex) {

        }

        if (adManager != null) {
            adManager.destroy();
            adManager = null;
        }

        apiClient = null;


    }

    /**
     * Guarded by both flags, so a second call during a launch does nothing. connecting is
     * committed before the launch, so updateConnectionUi shows the connecting state.
     */
    public void connect() {
        if (!prefs.getBoolean("connecting", false) && !prefs.getBoolean("connected", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("connecting", true);
            editor.commit();


            loadedProfile = ProfileManager.getInstance(getApplicationContext()).getProfileByName("vpn");
            startProfile(this.loadedProfile);
        }
    }

    /**
     * Sets the profile that prepareVpn checks and ProfileLoaderThread later starts.
     */
    private void startProfile(VpnProfile vp) {
        profile = vp;
        startVpn();
    }

    /**
     * Shows a dialog with a single OK button; failures while building or showing it are swallowed.
     */
    public void showMessage(String error) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
            builder.setTitle("Super VPN");
            builder.setMessage(error);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });

            builder.show();
        } catch (Exception ex) {

        }
    }

    /**
     * VPN state callback. The flag writes happen on the calling thread and all view changes go
     * through runOnUiThread. Disconnect-type levels clear the flags only if "connected" was set; a
     * failure while still connecting leaves them unchanged, except a FATAL state, which clears
     * "connecting" so that the next port can be tried.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId,
                            VpnStatus.ConnectionStatus level) {
        try {
            SharedPreferences.Editor editor;
            // UNKNOWN_LEVEL and AUTH_FAILED are handled like a disconnect.
            if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED
                    || level == VpnStatus.ConnectionStatus.UNKNOWN_LEVEL
                    || level == VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED) {
                if (prefs.getBoolean("connected", false)) {

                    editor = prefs.edit();
                    editor.putBoolean("connected", false);
                    editor.putBoolean("connecting", false);
                    editor.commit();
                }
            } else if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                // firstconnected is set on every connection and is not cleared in this class.
                editor = prefs.edit();
                editor.putBoolean("connected", true);
                editor.putBoolean("firstconnected", true);
                editor.putBoolean("connecting", false);
                editor.commit();
            }

            if (state.contains("FATAL")) {
                // The engine has given up, so an attempt that is still connecting ends here too.
                putBooleanPref("connecting", false);
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (autoPort) {
                                SharedPreferences.Editor editor = prefs.edit();
                                // Steps to the next port/protocol pair modulo 12, so index 11
                                // wraps to 0. The step starts from the in-memory portIndex that
                                // configureAndConnect set.
                                editor.putInt("portIndex", (portIndex + 1) % (ports.length * 2));
                                editor.commit();

                                // With connecting cleared above, this reconnects on the next pair
                                // unless connected is still set, in which case it disconnects;
                                // passing false skips the ad.
                                toggleConnection(false);
                            }
                        } catch (Exception ex) {

                        }
                    }
                });
            }

            // Runs after the flag writes, so the redraw sees them.
            updateConnectionUi();

            // The TUN error sticks: tunError stays set, so updateConnectionUi stops redrawing and
            // this message remains.
            if (logmessage.contains("Cannot open TUN")) {
                tunError = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        connectButton.setText("Connect");
                        connectButton.setBackgroundResource(R.drawable.button_default);
                        connectButton.setTextColor(getResources().getColor(R.color.button_default_color));

                        infoText.setTextColor(Color.RED);
                        infoText.setText("Error: Cannot Open TUN. Possible solutions:\n" +
                                "1. You device maybe not supported tun interface.\n" +
                                "2. Android bug, re-start device and try again. Re-install the application if its not working continuously.");
                    }
                });

            }
        } catch (Exception ex) {

        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so callers need a thread with one;
     * showLaunchAd and AdCheckRunnable call this on the UI thread.
     */
    public void scheduleAdCheck(int retries) {
        new Handler().postDelayed(new DelayedAdRunnable(this, retries), 1000L);
    }

    /**
     * Hides the overlay, lets the AdManager select its next network, and resumes a connect that
     * waited on the ad when connectAfterAd is set; that toggle passes true, so it may try another
     * ad.
     */
    public void onInterstitialFinished() {
        try {
            hideLoadingScreen();

            if (adManager != null) {
                adManager.selectNetwork();
            }

            if (connectAfterAd) {
                toggleConnection(true);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Unlike showLoadingScreen, this throws to the caller if the view is missing.
     */
    public void hideLoadingScreen() {
        RelativeLayout loadingScreen = findViewById(R.id.loadingScreen);
        loadingScreen.setVisibility(View.GONE);
    }

    /**
     * Compares dotted versions part by part as integers, treating missing parts as 0. "1.2"
     * against "1.10" compares 2 < 10 and returns true; "1.2.0" against "1.2" is equal and returns
     * false. A non-numeric part returns false.
     */
    private boolean isOutdated(String runningVersion, String newestVersion) {
        try {
            boolean isOutdated = false;
            String[] runningVersionSplit = runningVersion.split("\\.");
            String[] newestVersionSplit = newestVersion.split("\\.");

            int maxIndex = Math.max(runningVersionSplit.length, newestVersionSplit.length);
            for (int i = 0; i < maxIndex; i++) {
                int ver1 = 0;
                int ver2 = 0;

                if (i < runningVersionSplit.length) {
                    ver1 = Integer.parseInt(runningVersionSplit[i]);
                }

                if (i < newestVersionSplit.length) {
                    ver2 = Integer.parseInt(newestVersionSplit[i]);
                }

                if (ver1 < ver2) {
                    isOutdated = true;
                    break;
                }

                if (ver1 > ver2) {
                    isOutdated = false;
                    break;
                }
            }

            return isOutdated;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The message is the string resource id returned by checkProfile; OK finishes the activity.
     */
    public void showConfigError(int error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.config_error_found);
        builder.setMessage(error);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                finish();
            }

        });
        builder.show();
    }

    /**
     * Here the negative button carries the store action, and the positive "Not now" button only
     * dismisses.
     */
    public void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Love using " + getString(R.string.app_name));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage("If you enjoy using " + getString(R.string.app_name)
                + ", please take a moment to rate us with a 5-stars. Thank you!");
        builder.setPositiveButton("Not now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        builder.setNegativeButton("Rate it", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                openStorePage();
            }
        });
        builder.show();
    }

    public void showShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sharing is caring");
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage("Share " + getString(R.string.app_name) + " with your friends. Thank you!");
        builder.setPositiveButton("Not now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        // As in showRateDialog, the action sits on the negative button.
        builder.setNegativeButton("Share", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                shareApp();
            }
        });
        builder.show();
    }

    /**
     * Saves the checkbox state and, if connected, clicks the button, which disconnects through
     * toggleConnection.
     */
    public void onCheckNetworkClicked(View view) {
        CheckBox checkbox_network = findViewById(R.id.checkbox_network);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mAllNetwork", checkbox_network.isChecked());
        editor.commit();

        if (prefs.getBoolean("connected", false)) {
            connectButton.performClick();
        }
    }

    /**
     * Opens the system chooser with a plain-text message that contains the store link.
     */
    public void shareApp() {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Super VPN");
        sharingIntent.putExtra(
                android.content.Intent.EXTRA_TEXT,
                "Super VPN unblocks websites and apps, secures your internet connection when using public wifi hotspots.\nGet it for free on Android!\n\nhttps://play.google.com/store/apps/details?id=com.free.vpn.supervpn");
        startActivity(Intent.createChooser(sharingIntent, "Share Super VPN"));
    }

    /**
     * Posts to the UI thread. With bannerProb chance, and only while bannerView is null, it shows
     * the container, inserts a standard-size banner at index 0 and requests an ad.
     */
    private void setupBanner() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (randomChance(bannerProb)) {
                        if (bannerView == null) {
                            findViewById(R.id.adView).setVisibility(View.VISIBLE);
                            LinearLayout adContainer = findViewById(R.id.adView);
                            bannerView = new AdView(getApplicationContext());
                            bannerView.setAdUnitId(bannerAdUnitId);
                            bannerView.setAdSize(AdSize.BANNER);
                            adContainer.addView(bannerView, 0);
                            AdRequest adRequest = new AdRequest.Builder().build();
                            bannerView.loadAd(adRequest);
                        }
                    }
                } catch (Exception ex) {

                }
            }
        });
    }

    /**
     * Counts opens modulo 5 in the default preferences rather than in prefs. The rate dialog
     * appears when the count read was 4, that is, on every fifth counted open: 0→1, 1→2, 2→3, 3→4,
     * then 4→0 with the dialog.
     */
    private void countAppOpen() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Integer openCount = prefs.getInt("openCount", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("openCount", (openCount + 1) % 5);
            editor.commit();

            if (openCount == 4) {
                new Random().nextInt(100);
                showRateDialog();
            }

        } catch (Exception ex) {

        }
    }

}
