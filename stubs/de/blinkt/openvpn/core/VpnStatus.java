package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the VPN engine's state hub: keeps the last state and tells each registered
 * listener of every new one.
 */
public class VpnStatus {

    /** A listener for engine states. */
    public interface StateListener {
        void updateState(String state, String log, int resId, ConnectionStatus level);
    }

    /** Connection levels. */
    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_NOTCONNECTED,
        LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT,
        UNKNOWN_LEVEL
    }

    private static final CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();
    public static String lastState = "NOPROCESS";
    public static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static void addStateListener(StateListener listener) {
        // A new listener is not told the last state here, whereas the real VpnStatus replays it on
        // adding.
        listeners.addIfAbsent(listener);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static void updateStateString(String state, String log, int resId, ConnectionStatus level) {
        lastState = state;
        lastLevel = level;
        for (StateListener listener : listeners) {
            listener.updateState(state, log, resId, level);
        }
    }

    /** Logs an error given as a string resource id. */
    public static void logError(int resId) {
        Log.e("VpnStatus", "error, string resource " + resId);
    }
}
