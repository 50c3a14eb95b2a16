package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the VPN engine's state hub: keeps the last state and tells each registered
 * listener of every new one.
 */
public class VpnStatus {

    /** A listener for engine states. */
    public interface f_2 {
        void a(String state, String log, int resId, c_2 level);
    }

    /** Connection levels. */
    public enum c_2 {
        LEVEL_CONNECTED,
        LEVEL_NOTCONNECTED,
        LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT,
        UNKNOWN_LEVEL
    }

    private static final CopyOnWriteArrayList<f_2> listeners = new CopyOnWriteArrayList<>();
    public static String lastState = "NOPROCESS";
    public static c_2 lastLevel = c_2.LEVEL_NOTCONNECTED;

    public static void a(f_2 listener) {
        listeners.addIfAbsent(listener);
    }

    public static void b(f_2 listener) {
        listeners.remove(listener);
    }

    public static void a(String state, String log, int resId, c_2 level) {
        lastState = state;
        lastLevel = level;
        for (f_2 listener : listeners) {
            listener.a(state, log, resId, level);
        }
    }

    /** Logs an error given as a string resource id. */
    public static void a(int resId) {
        Log.e("VpnStatus", "error, string resource " + resId);
    }
}
