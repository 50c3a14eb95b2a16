/*
 * Runs as a short-lived activity that shows no UI. onCreate reads the import request from the
 * intent. importConfig opens the file either from the app's assets or through the content
 * resolver, picks the remote, port and proto lines out of it, and stores the resulting profile.
 * onCreate then reports the outcome and finishes at once. Only an IOException is turned into a
 * cancel result.
 */
package com.free.vpn.supervpn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.VpnProfile;

import de.blinkt.openvpn.core.ProfileManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Imports an OpenVPN config file given as the intent's Uri (file:///android_asset/... from the
 * app's assets) into the profile store, under the file's name less ".ovpn". Answers RESULT_OK
 * with the profile's uuid, or RESULT_CANCELED when the file cannot be read.
 */
public class VPNConfigConverter extends Activity {

    public static final String IMPORT_PROFILE = "vpn.openvpn.IMPORT_PROFILE";
    public static final String ASSET_PREFIX = "/android_asset/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // An intent with another action or without data still finishes, with no result set, so the
        // caller gets the activity's default cancel result.
        if (IMPORT_PROFILE.equals(intent.getAction()) && intent.getData() != null) {
            try {
                VpnProfile profile = importConfig(intent.getData());
                setResult(RESULT_OK, new Intent().putExtra("vpn.openvpn.profileUUID", profile.uuid));
            } catch (IOException ex) {
                setResult(RESULT_CANCELED);
            }
        }
        finish();
    }

    private VpnProfile importConfig(Uri uri) throws IOException {
        String name = uri.getLastPathSegment();
        if (name == null) {
            throw new IOException("No file name in " + uri);
        }
        // For example, the last segment "vpn.ovpn" gives the name "vpn"; a name without the suffix
        // is kept as it is.
        VpnProfile profile = new VpnProfile(name.endsWith(".ovpn")
                ? name.substring(0, name.length() - ".ovpn".length()) : name);
        String path = uri.getPath();
        // A file: Uri whose path begins with /android_asset/ is read from the assets with that
        // prefix cut off. Every other Uri, including an ordinary file, goes to the content
        // resolver.
        InputStream in = "file".equals(uri.getScheme()) && path != null && path.startsWith(ASSET_PREFIX)
                ? getAssets().open(path.substring(ASSET_PREFIX.length()))
                : getContentResolver().openInputStream(uri);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Splitting the trimmed line on runs of whitespace turns "remote host 443" into
                // three words, and a blank line yields one empty word that matches no branch.
                // Lines are applied in file order, so a later remote or port line overrides an
                // earlier port.
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("remote") && words.length > 1) {
                    profile.remoteServer = words[1];
                    if (words.length > 2) {
                        profile.port = words[2];
                    }
                } else if (words[0].equals("port") && words.length > 1) {
                    profile.port = words[1];
                } else if (words[0].equals("proto") && words.length > 1) {
                    // Any proto word starting with udp sets UDP, and any other proto clears it.
                    profile.useUdp = words[1].startsWith("udp");
                }
            }
        }
        // The profile is stored only after the whole file has been read without an IOException, so
        // a failed open or read leaves the store untouched.
        ProfileManager.getInstance(this).addProfile(profile);
        return profile;
    }
}
