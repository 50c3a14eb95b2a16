package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import app.VpnProfile;

/**
 * Stand-in for the VPN engine's launch helper: records the profile as connected in the store and
 * starts OpenVPNService, which runs that profile.
 */
public class VPNLaunchHelper {

    public static void startOpenVpn(VpnProfile profile, Context context) {
        ProfileManager.setConnected(context, profile);
        // The intent carries no profile, unlike the real start intent, which names its uuid; the
        // service reads the store instead.
        context.startService(new Intent(context, OpenVPNService.class));
    }
}
