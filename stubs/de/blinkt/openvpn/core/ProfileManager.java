package de.blinkt.openvpn.core;

import android.content.Context;

import app.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Stand-in for the VPN engine's profile store: the app's profiles by name, and the one recorded
 * as connected, kept in one file in the app's files dir across starts.
 */
public class ProfileManager {

    private static final String FILE_NAME = "profiles.bin";
    private static ProfileManager instance;

    private final Context app;
    private final File file;
    private HashMap<String, VpnProfile> profiles = new HashMap<>();
    private String connectedUuid;

    private ProfileManager(Context context) {
        app = context.getApplicationContext();
        file = new File(app.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                profiles = (HashMap<String, VpnProfile>) in.readObject();
                connectedUuid = (String) in.readObject();
            } catch (IOException | ClassNotFoundException ex) {
                profiles = new HashMap<>();
            }
        }
    }

    /** The app's one store (one per application object). */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new ProfileManager(context);
        }
        return instance;
    }

    /** The profile of that name, or null. */
    public VpnProfile getProfileByName(String name) {
        return profiles.get(name);
    }

    /** The profile with that uuid, or null. */
    public static VpnProfile get(Context context, String uuid) {
        for (VpnProfile profile : getInstance(context).profiles.values()) {
            if (profile.uuid.equals(uuid)) {
                return profile;
            }
        }
        return null;
    }

    /** Adds (or replaces, by name) a profile and saves the store. */
    public void addProfile(VpnProfile profile) throws IOException {
        // Profiles are keyed by name here, so a second profile with the same name replaces the
        // first; the real store keys profiles by uuid, and its addProfile does not save.
        profiles.put(profile.name, profile);
        save();
    }

    /** Records the profile as connected and saves the store. */
    public static void setConnected(Context context, VpnProfile profile) {
        recordConnected(context, profile.uuid);
    }

    /** The profile recorded as connected, or null. */
    public static VpnProfile getConnected(Context context) {
        String uuid = getInstance(context).connectedUuid;
        return uuid == null ? null : get(context, uuid);
    }

    /** Forgets the profile recorded as connected. */
    public static void setConnectedVpnProfileDisconnected(Context context) {
        recordConnected(context, null);
    }

    private static void recordConnected(Context context, String uuid) {
        ProfileManager store = getInstance(context);
        store.connectedUuid = uuid;
        try {
            store.save();
        } catch (IOException ex) {
            // the record stands in memory; the file keeps the old one until the next save
        }
    }

    private synchronized void save() throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(profiles);
            out.writeObject(connectedUuid);
        }
    }
}
