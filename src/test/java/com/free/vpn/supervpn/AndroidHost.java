/*
 * Builds the Android side of a test around Main under Robolectric. The constructor starts the
 * gateway server, points the app's prefs at it, creates the OpenVPNService, registers its binder
 * and installs three sample apps. start builds Main, then settle loops, running the main looper
 * and answering whatever Main has asked of Android through playAndroid. The main field is only set
 * by start, so settle, playAndroid, the view getters and stop need start to have run first.
 */
package com.free.vpn.supervpn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import apiserver.GatewayServer;

import app.model.AppItem;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Android's part under Robolectric, played for the start and the tests: the API server stand-in
 * (pointed at through MyPrefs apiUrlList), sample apps on the package manager, the activity that
 * Main starts for result launched and its result handed back, the VPN consent answered as the user
 * would, the started OpenVPNService run and its binder given to bindService.
 */
public class AndroidHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final GatewayServer server;
    public final ServiceController<OpenVPNService> service;
    public ActivityController<Main> controller;
    public Main main;
    /** The user's answer to the VPN consent request. */
    public int consent = Main.RESULT_OK;
    /** Profile imports run. */
    public int imports;

    public AndroidHost() throws IOException {
        server = new GatewayServer();
        // The url has to be stored before Main starts, because ApiClient builds its url list from
        // apiUrlList in these prefs; commit writes it at once.
        app.getSharedPreferences(Main.PREFS_NAME, 0).edit().putString("apiUrlList", server.url()).commit();
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        service = Robolectric.buildService(OpenVPNService.class, bind).create();
        // The one service instance's binder is handed to every bindService for this component, so
        // Main always binds to the same service that playAndroid starts commands on.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.get().onBind(bind));
        installApp("com.android.chrome", "Chrome");
        installApp("com.whatsapp", "WhatsApp");
        installApp("org.example.notes", "Notes");
    }

    /** Installs an app that requests INTERNET and has a launcher activity. */
    public void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The MAIN/LAUNCHER filter lets queries for launcher activities find the package; the
        // package info alone only carries the INTERNET request and the label.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** Starts Main as Android would and lets sign-up, login and the launch ad settle. */
    public Main start() {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        settle();
        return main;
    }

    /** Ends Main as Android would (its listener and binding go) and the API server. */
    public void stop() {
        try {
            controller.pause().stop().destroy();
        } catch (RuntimeException ex) {
            // Main has already finished itself
        }
        server.stop();
    }

    /** Runs the main looper (its clock too) and plays Android's part until nothing is left. */
    public void settle() {
        // Stops only after eight rounds in a row in which playAndroid found nothing to do, and any
        // action resets the count. Each round moves the looper clock 500 ms and sleeps 25 ms of
        // real time, so work on other threads can post back; one call therefore runs at least 4 s
        // of looper time.
        int quiet = 0;
        while (quiet < 8) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (playAndroid()) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(25);
                } catch (InterruptedException ex) {
                    // An interrupt ends settling early and may leave work unrun.
                    return;
                }
            }
        }
    }

    /** Settles until a dialog shows, for work on the app's own threads; gives up after 100 rounds. */
    public void awaitDialog() throws InterruptedException {
        // Each round sleeps 100 ms and settles (itself at least 200 ms of real sleep), so a dialog
        // that never shows costs about 30 s or more, then returns without failing and leaves the
        // check to the caller.
        for (int i = 0; i < 100 && dialog() == null; i++) {
            Thread.sleep(100);
            settle();
        }
    }

    private boolean playAndroid() {
        boolean acted = false;
        ShadowActivity.IntentForResult request;
        // Drains every pending start-for-result. The profile import runs the real
        // VPNConfigConverter on the same intent and hands back its code and intent, and the VPN
        // consent gets the consent field with no data. Any other request is consumed unanswered
        // but still counts as acted.
        while ((request = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (request.requestCode == Main.IMPORT_PROFILE_REQUEST) {
                imports++;
                ShadowActivity converter = shadowOf(
                        Robolectric.buildActivity(VPNConfigConverter.class, request.intent).setup().get());
                shadowOf(main).receiveResult(request.intent, converter.getResultCode(), converter.getResultIntent());
            } else if (request.requestCode == Main.START_VPN_PROFILE) {
                shadowOf(main).receiveResult(request.intent, consent, null);
            }
            acted = true;
        }
        Intent started;
        // Each recorded service start is replayed into the one service instance, always with flags
        // 0 and start id 1.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(started).startCommand(0, 1);
            acted = true;
        }
        // True when any request or service start was handled, which tells settle to keep going.
        return acted;
    }

    public String buttonText() {
        return ((TextView) main.findViewById(R.id.connectVpnButton)).getText().toString();
    }

    public String infoText() {
        return ((TextView) main.findViewById(R.id.infoText)).getText().toString();
    }

    public boolean loadingShown() {
        return main.findViewById(R.id.loadingScreen).getVisibility() == android.view.View.VISIBLE;
    }

    public GridView grid() {
        return (GridView) main.findViewById(R.id.gvAppsList);
    }

    /**
     * Casts each adapter item to AppItem and keeps adapter order, so every item in the grid must
     * be an AppItem.
     */
    public List<String> tiles() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            labels.add(((AppItem) grid().getAdapter().getItem(i)).getLabel());
        }
        return labels;
    }

    /** The latest dialog while it shows, or null. */
    public static AlertDialog dialog() {
        // The latest dialog stays reachable after it is dismissed, so the isShowing check keeps an
        // old dialog from being returned.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String dialogText(AlertDialog dialog) {
        // Joins title and message as "title: message", the form the tests compare against.
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }
}
