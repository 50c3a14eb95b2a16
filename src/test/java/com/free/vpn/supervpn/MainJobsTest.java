/*
 * Each test builds a fresh AndroidHost, sets the ad probabilities so ads always run, and starts
 * Main. It then drives Main through views, dialogs and VpnStatus updates and checks prefs, the
 * profile store, notifications and the gateway's call counts. tearDown stops Main and the server.
 * Most actions that hand work to Android or another thread need a settle before their effect
 * shows, because button text or profile fields only change after playAndroid answers.
 */
package com.free.vpn.supervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.VpnProfile;
import app.core.AesCrypto;
import app.core.ApiClient;

import com.google.android.gms.ads.AdView;

import de.blinkt.openvpn.core.ProfileManager;

import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.security.Permission;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** One test per job of the app, driving Main as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    private AndroidHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws IOException {
        host = new AndroidHost();
        // This is the same named store that Main and ApiClient use, so values written here are
        // what Main reads on start.
        prefs = host.app.getSharedPreferences(Main.PREFS_NAME, 0);
        // above 100, so the launch ad and the banner always run (randomChance needs draw < prob)
        prefs.edit().putInt("launchAdProb", 101).putInt("bannerProb", 101).commit();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    static void storeUsername(String username) throws Exception {
        // ApiClient writes through a throwaway activity into the same shared prefs, so Main finds
        // the username at start and skips sign-up.
        new ApiClient(Robolectric.buildActivity(android.app.Activity.class).get()).setValue("username", username);
    }

    private void tapConnect() {
        host.main.findViewById(R.id.connectVpnButton).performClick();
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 1, the one whose text the connect and disconnect
        // tests check.
        return shadowOf(shadowOf(manager).getNotification(1)).getContentText().toString();
    }

    private String startedUri() {
        // Consumes the next started activity, so two calls in a row see two different starts.
        return shadowOf(host.app).getNextStartedActivity().getDataString();
    }

    @Test
    public void signupStoresEncryptedUsernameThenLogsIn() throws Exception {
        host.start();
        String username = host.main.apiClient.getValue("username");
        assertEquals(32, username.length());
        // The pref key is the deterministic encryption of the name, and the plain username appears
        // among none of the stored values.
        assertTrue(prefs.contains(AesCrypto.encryptDefault("username")));
        assertFalse(prefs.getAll().containsValue(username));
        // Exactly one login shows that start does not repeat a login that succeeded.
        assertEquals(1, (int) host.server.calls.get("login"));
    }

    @Test
    public void signupWithoutServerShowsErrorAndExits() {
        host.server.stop();
        // Allows every permission but turns System.exit into a SecurityException, so Main's exit
        // cannot end the test JVM. The finally removes the manager even if start throws.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(noExit);
        try {
            host.start();
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals("Super VPN: VPN Server connection failed!", AndroidHost.dialogText(AndroidHost.dialog()));
        // isFinishing shows that Main ended itself after the error dialog.
        assertTrue(host.main.isFinishing());
    }

    @Test
    public void loginStoresServerSettingsAndHidesLoadingScreen() throws Exception {
        host.start();
        // Login data read back through ApiClient is stored encrypted, while autoPort, cpPort and
        // adInterval are read straight from plain prefs, and apiUrlList still holds the test
        // server's url.
        assertEquals("192.0.2.10", host.main.apiClient.getValue("serverIp0"));
        assertEquals("free", host.main.apiClient.getValue("vpnGroup"));
        assertTrue(prefs.getBoolean("autoPort", false));
        assertEquals("443", prefs.getString("cpPort", null));
        assertEquals("180", prefs.getString("adInterval", null));
        assertEquals(host.server.url(), prefs.getString("apiUrlList", null));
        assertFalse(host.loadingShown());
        assertNull(AndroidHost.dialog());
        // the ad unit ids of the data block serve the next start's ads (its own login cannot answer)
        host.stop();
        host.start();
        assertEquals("launch-interstitial", host.main.launchAdUnitId);
        assertEquals("connect-interstitial", host.main.connectAdUnitId);
        assertEquals("banner", host.main.bannerAdUnitId);
        // its login retries end (after about 6 s) here, not in a later test
        host.awaitDialog();
    }

    @Test
    public void loginOfUnknownUserShowsError() throws Exception {
        storeUsername("0123456789abcdef0123456789abcdef");
        host.start();
        // A stored username skips sign-up entirely. The gateway does not know this username, so
        // login fails, the error shows and the loading screen stays up.
        assertEquals(0, (int) host.server.calls.getOrDefault("signup", 0));
        assertEquals("Super VPN: VPN Server connection failed!", AndroidHost.dialogText(AndroidHost.dialog()));
        assertTrue(host.loadingShown());
    }

    @Test
    public void launchAdIsShownAndReported() throws Exception {
        host.start();
        // By the end of start the launch ad has been waited for and shown, its load is used up,
        // and the gateway has counted one ad view for this user.
        assertFalse(host.main.waitingForLaunchAd);
        assertFalse(host.main.interstitialAd.isLoaded());
        assertEquals(1, (int) host.server.adViews.get(host.main.apiClient.getValue("username")));
    }

    @Test
    public void bundledProfileIsImportedOnce() {
        host.start();
        // The bundled vpn profile comes in through the import request, which AndroidHost answers
        // by running VPNConfigConverter on it.
        VpnProfile profile = ProfileManager.getInstance(host.app).getProfileByName("vpn");
        assertEquals("vpn.example.net", profile.remoteServer);
        assertEquals("443", profile.port);
        assertFalse(profile.useUdp);
        host.stop();
        host.start();
        // One import over two starts, and an unchanged uuid, show that a profile already in the
        // store is not imported again.
        assertEquals(1, host.imports);
        assertEquals(profile.uuid, ProfileManager.getInstance(host.app).getProfileByName("vpn").uuid);
    }

    @Test
    public void connectRunsTheProfileWithLoginSettings() throws Exception {
        host.start();
        tapConnect();
        // Right after the tap the button reads Connecting, because the consent and the service
        // start are only answered by settle.
        assertEquals("Connecting", host.buttonText());
        host.settle();
        assertEquals("Disconnect", host.buttonText());
        assertEquals("VPN connection established.", host.infoText());
        assertEquals("Tap to disconnect.", notificationText());
        VpnProfile profile = ProfileManager.getInstance(host.app).getProfileByName("vpn");
        // Main fills the profile from login data before connecting. The user is the username and
        // the group joined by a space, and the server is one of three accepted values. Port,
        // protocol and anti-DPI match the first auto-port slot, the same 443:tcp:true that
        // autoPortSlotsAndManualPort sees for index 0.
        assertEquals(host.main.apiClient.getValue("username") + " free", profile.authUser);
        assertTrue(profile.remoteServer.matches("192\\.0\\.2\\.1[012]"));
        assertEquals("443", profile.port);
        assertFalse(profile.useUdp);
        assertTrue(profile.antiDpi);
    }

    @Test
    public void connectWithBrokenProfileShowsConfigError() {
        host.start();
        // Clearing the server on the stored instance makes the profile check fail on connect. The
        // dialog text is the error title and the missing field's string joined by dialogText.
        ProfileManager.getInstance(host.app).getProfileByName("vpn").remoteServer = null;
        tapConnect();
        host.settle();
        assertEquals(host.main.getString(R.string.config_error_found) + ": "
                + host.main.getString(R.string.no_remote_server), AndroidHost.dialogText(AndroidHost.dialog()));
    }

    @Test
    public void secondTapDisconnects() {
        host.start();
        tapConnect();
        host.settle();
        // A second tap while connected disconnects: the service holds no connection and the
        // connected flag is cleared.
        tapConnect();
        host.settle();
        assertEquals("Connect", host.buttonText());
        assertEquals("Tap to connect.", notificationText());
        assertNull(host.service.get().getConnection());
        assertFalse(prefs.getBoolean("connected", true));
    }

    @Test
    public void engineStatesMoveThePortClearFlagsAndShowTunError() throws Exception {
        host.start();
        tapConnect();
        host.settle();
        // A FATAL state while connected moves portIndex from 0 to 1 and reconnects with that slot,
        // which uses UDP, so the button still reads Disconnect.
        VpnStatus.updateStateString("FATAL", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        host.settle();
        assertEquals(1, prefs.getInt("portIndex", 0));
        assertEquals("Disconnect", host.buttonText());
        assertTrue(ProfileManager.getInstance(host.app).getProfileByName("vpn").useUdp);

        // AUTH_FAILED ends the session: connected is cleared and the button goes back to Connect.
        VpnStatus.updateStateString("AUTH_FAILED", "", 0, VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED);
        host.settle();
        assertFalse(prefs.getBoolean("connected", true));
        assertEquals("Connect", host.buttonText());

        // a FATAL state while still connecting: the engine is started and fails before it connects
        tapConnect();
        // Answers the consent by hand instead of settling, so the engine is started but has not
        // yet reached a connected state.
        shadowOf(host.main).receiveResult(shadowOf(host.main).getNextStartedActivityForResult().intent, Main.RESULT_OK, null);
        // Polls for up to 200 × 10 ms = 2 s for the service start, which arrives from another
        // thread. Taking it with getNextStartedService keeps a later settle from replaying it.
        for (int i = 0; i < 200 && shadowOf(host.app).peekNextStartedService() == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(shadowOf(host.app).getNextStartedService());
        VpnStatus.updateStateString("FATAL", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        host.settle();
        // This FATAL moves portIndex from 1 to 2, whose slot has port 80.
        assertEquals(2, prefs.getInt("portIndex", 0));
        assertEquals("Disconnect", host.buttonText());
        assertEquals("80", ProfileManager.getInstance(host.app).getProfileByName("vpn").port);

        // A NOPROCESS state carrying the TUN message, followed by CONNECTED, still ends with the
        // TUN error shown and the button on Connect.
        VpnStatus.updateStateString("NOPROCESS", "Cannot open TUN", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        host.settle();
        assertTrue(host.infoText().startsWith("Error: Cannot Open TUN."));
        assertEquals("Connect", host.buttonText());
    }

    @Test
    public void gridShowsSavedAppsAndLaunchesThem() {
        host.start();
        // Add App is always the first tile. The saved list also names a package that is not
        // installed (skype), and only installed packages get tiles.
        assertEquals("[Add App, Chrome, WhatsApp]", host.tiles().toString());
        assertTrue(prefs.getString("mAllowedAppsVpnString", "").startsWith("com.android.chrome;com.skype.raider;"));
        // Clearing earlier starts makes the next started activity the one launched by this click.
        shadowOf(host.app).clearNextStartedActivities();
        // Position 1 is the first app after the Add App tile.
        host.grid().performItemClick(null, 1, 1);
        assertEquals("com.android.chrome", shadowOf(host.app).getNextStartedActivity().getPackage());
    }

    @Test
    public void addAppAppendsTheChosenAppAndStopsTheVpnWhileConnected() {
        host.start();
        tapConnect();
        host.settle();
        // Position 0 is the Add App tile, which opens the chooser dialog.
        host.grid().performItemClick(null, 0, 0);
        host.settle();
        AlertDialog dialog = AndroidHost.dialog();
        assertEquals("Add App", shadowOf(dialog).getTitle().toString());
        // installed apps that request INTERNET and are not listed: Notes, and this app itself
        assertEquals("Notes", ((app.model.AppItem) shadowOf(dialog).getAdapter().getItem(0)).getLabel());
        assertEquals(2, shadowOf(dialog).getAdapter().getCount());
        // Choosing Notes appends its package to the end of the saved list, yet the tiles come out
        // in label order with Notes between Chrome and WhatsApp.
        shadowOf(dialog).clickOnItem(0);
        host.settle();
        assertTrue(prefs.getString("mAllowedAppsVpnString", "").endsWith(";org.example.notes"));
        assertEquals("[Add App, Chrome, Notes, WhatsApp]", host.tiles().toString());
        // the connect button's tap while connected turns the VPN off; the next connect takes the new list
        assertFalse(prefs.getBoolean("connected", true));
        assertNull(host.service.get().getConnection());
    }

    @Test
    public void longPressRemovesAnApp() {
        host.start();
        // Calls the listener directly with position 1, the Chrome tile; the positive button
        // confirms the removal.
        host.grid().getOnItemLongClickListener().onItemLongClick(host.grid(), null, 1, 1);
        AlertDialog dialog = AndroidHost.dialog();
        assertEquals("Do you want to remove Chrome?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(prefs.getString("mAllowedAppsVpnString", "").contains("com.android.chrome"));
        assertEquals("[Add App, WhatsApp]", host.tiles().toString());
    }

    @Test
    public void allNetworkCheckboxIsSavedAndStopsTheVpnWhileConnected() {
        host.start();
        tapConnect();
        host.settle();
        // performClick toggles the checkbox and fires its listener, which saves mAllNetwork and
        // drops the connection right away, without a settle.
        host.main.findViewById(R.id.checkbox_network).performClick();
        assertTrue(prefs.getBoolean("mAllNetwork", false));
        assertFalse(prefs.getBoolean("connected", true));
        assertEquals("Connect", host.buttonText());
    }

    @Test
    public void storePageOpensMarketOrFallsBackToWeb() {
        host.start();
        shadowOf(host.app).clearNextStartedActivities();
        // Activity checks are off by default, so the market Uri start is recorded even though
        // nothing handles it.
        host.main.findViewById(R.id.shareLayout).performClick();
        assertEquals("market://details?id=com.free.vpn.supervpn", startedUri());

        // With checks on, an intent that nothing resolves fails to start. The browser registered
        // for https lets the web fallback resolve, so the store's web page is started after the
        // market start fails.
        shadowOf(host.app).checkActivities(true);
        android.content.ComponentName browser = new android.content.ComponentName("org.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(browser, web);
        host.main.NewVersionClick(null);
        assertEquals("https://play.google.com/store/apps/details?id=com.free.vpn.supervpn", startedUri());
    }

    @Test
    public void rateDialogOnFifthCountedStartAndShareDialog() {
        // With connectedonce set and an openCount of 4, this start is the fifth counted one, which
        // shows the rate dialog and resets the count to 0.
        prefs.edit().putBoolean("connectedonce", true).commit();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("openCount", 4).commit();
        host.start();
        AlertDialog rate = AndroidHost.dialog();
        assertEquals("Love using VPN", shadowOf(rate).getTitle().toString());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("openCount", -1));
        shadowOf(host.app).clearNextStartedActivities();
        // The rate dialog's negative button opens the store page.
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertEquals("market://details?id=com.free.vpn.supervpn", startedUri());

        host.main.showShareDialog();
        // The share dialog's negative button starts a chooser that wraps an ACTION_SEND intent.
        AndroidHost.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void bannerAndConnectInterstitialWithItsInterval() {
        prefs.edit().putBoolean("connectedonce", true).commit();
        host.start();
        LinearLayout adContainer = (LinearLayout) host.main.findViewById(R.id.adView);
        // The banner is added as the first child of the adView container, and the ad manager
        // exists once start is done.
        assertTrue(adContainer.getChildAt(0) instanceof AdView);
        assertNotNull(host.main.adManager);

        // Robolectric's clock starts near 0: let more than adInterval pass since "no ad yet" (0)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(181));
        // tryShowInterstitial(0) returns true when the ad is shown: 181 s since the last show at 0
        // is more than the 180 s adInterval.
        assertTrue(host.main.tryShowInterstitial(0));
        host.settle();
        // the ad's close came back through onInterstitialFinished
        assertFalse(host.loadingShown());
        assertTrue(prefs.getLong("interstitialLastShow", 0) > 0);
        // a second ad within adInterval (180 s) is not shown
        assertFalse(host.main.tryShowInterstitial(0));
    }

    @Test
    public void notificationChannelListenerAndBindingFollowTheLifecycle() {
        host.start();
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Start creates notification channel "1" and binds the service, so vpnService is set.
        assertNotNull(manager.getNotificationChannel("1"));
        assertNotNull(host.main.vpnService);

        // Pausing drops the binding and the status listener, so a CONNECTED state now leaves the
        // connected pref unset.
        host.controller.pause();
        assertNull(host.main.vpnService);
        VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        assertFalse(prefs.getBoolean("connected", false));

        // Resume binds again, which needs a settle to deliver, and the listener writes connected
        // on the next CONNECTED state.
        host.controller.resume();
        host.settle();
        assertNotNull(host.main.vpnService);
        VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        assertTrue(prefs.getBoolean("connected", false));
    }
}
