package d.a.a.b;

import android.content.Context;
import android.content.Intent;

import app.VpnProfile;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * Stand-in for the VPN engine's launch helper: records the profile as connected in the store and
 * starts OpenVPNService, which runs that profile.
 */
public class j {

    public static void a(VpnProfile profile, Context context) {
        h.setConnected(context, profile);
        context.startService(new Intent(context, OpenVPNService.class));
    }
}
