/*
 * Carries one profile's connection data in public fields that callers set directly, and checks
 * that a server and a port are present. Each new instance draws its own uuid, while a Serializable
 * copy that is read back keeps the stored one.
 */
package app;

import android.content.Context;

import com.free.vpn.supervpn.R;

import java.io.Serializable;
import java.util.UUID;

/**
 * One VPN profile: the server and port to reach, the protocol, and the credentials that Main fills
 * in before connecting. The profile store keeps it by name.
 */
public class VpnProfile implements Serializable {

    public static final long serialVersionUID = 1L;

    public String name;
    public String uuid = UUID.randomUUID().toString();
    public String authUser;
    public String authPass;
    public String remoteServer;
    public String port;
    public boolean useUdp;
    public boolean antiDpi;

    public VpnProfile(String name) {
        this.name = name;
    }

    /**
     * Returns R.string.no_error_found, or the id of a string naming what is missing.
     */
    public int checkProfile(Context context) {
        // The server is checked before the port, so a profile lacking both reports only the
        // server. Blank or whitespace-only values count as missing.
        if (remoteServer == null || remoteServer.trim().isEmpty()) {
            return R.string.no_remote_server;
        }
        if (port == null || port.trim().isEmpty()) {
            return R.string.no_port;
        }
        return R.string.no_error_found;
    }
}
