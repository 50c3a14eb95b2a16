package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import app.VpnProfile;

/**
 * Plain stand-in for the VPN engine and its TUN device (not rebuilt): it opens no tunnel and
 * dials nothing. Started, it takes the profile that the store records as connected and reports
 * CONNECTED through VpnStatus, naming the server, port, protocol and the apps it would route;
 * its connection's stopVPN() stops it and reports NOTCONNECTED.
 */
public class OpenVPNService extends Service {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    /** The binder handed to clients that bind with START_SERVICE. */
    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    /** The running connection's control. */
    public class Connection {
        /** Stops the connection and the service. */
        public void stopVPN() {
            connection = null;
            VpnStatus.updateStateString("NOPROCESS", "VPN stopped", 0,
                    VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
        }
    }

    private final IBinder binder = new LocalBinder();
    private Connection connection;

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        // Other binds get null here; the real service extends VpnService and passes them to its
        // onBind.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.getConnected(this);
        if (profile == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        String routed = prefs.getBoolean("mAllNetwork", false)
                ? "all apps" : "apps " + prefs.getString("mAllowedAppsVpnString", "");
        connection = new Connection();
        // CONNECTED is reported at once here, while the real engine passes through intermediate
        // states first.
        VpnStatus.updateStateString("CONNECTED", "Connected to " + profile.remoteServer + " port " + profile.port
                        + (profile.useUdp ? " udp" : " tcp") + ", routing " + routed, 0,
                VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    /** The running connection's control, or null when none runs. */
    public Connection getConnection() {
        return connection;
    }
}
