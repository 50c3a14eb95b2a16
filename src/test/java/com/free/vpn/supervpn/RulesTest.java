/*
 * Checks the building blocks Main relies on, one test each. They cover AES encryption of prefs,
 * the hex and MD5 helpers, IPv4 checks, ApiClient's failover over its url list, AdManager's
 * weights and stale-load check, the login retry rules, the auto-port slot table, checkProfile and
 * the config import. Most tests work on a bare activity and the same named prefs Main uses. Tests
 * that need Main build their own AndroidHost and stop it in finally, and fixedServer gives
 * one-reply HTTP servers on a free loopback port.
 */
package com.free.vpn.supervpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import app.VpnProfile;
import app.core.AdManager;
import app.core.AesCrypto;
import app.core.ApiClient;

import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.core.ProfileManager;

import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.SecretKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    private final SharedPreferences prefs = activity.getSharedPreferences(Main.PREFS_NAME, 0);

    /** A server that counts the posts of one function and answers each post with the reply given. */
    private static HttpServer fixedServer(String function, AtomicInteger hits, String reply) throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/gw.php", exchange -> {
            // Only posts whose body contains function=<name> are counted, but every post, of any
            // function, gets the same reply.
            if (new String(exchange.getRequestBody().readAllBytes(), "UTF-8").contains("function=" + function)) {
                hits.incrementAndGet();
            }
            byte[] body = reply.getBytes("UTF-8");
            // An empty reply is sent with length -1, meaning no body, so the client sees an empty
            // answer.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void aesRoundTripAndDeterministicDefault() throws Exception {
        byte[] salt = new byte[AesCrypto.SALT_LENGTH];
        AesCrypto.secureRandom.nextBytes(salt);
        SecretKey key = AesCrypto.deriveKey(salt, AesCrypto.getDefaultPassword());
        String first = AesCrypto.encrypt("héllo", key, salt);
        // The same key and salt still give different text on each call, yet decrypt takes nothing
        // but that text.
        assertNotEquals(first, AesCrypto.encrypt("héllo", key, salt));
        assertEquals("héllo", AesCrypto.decrypt(first));

        // encryptDefault is deterministic, so one name always maps to the same pref key and
        // different names to different keys.
        assertEquals(AesCrypto.encryptDefault("username"), AesCrypto.encryptDefault("username"));
        assertNotEquals(AesCrypto.encryptDefault("username"), AesCrypto.encryptDefault("vpnGroup"));
        try {
            AesCrypto.decryptWithPassword(first, "another password");
            fail("a wrong password decrypted");
        } catch (Exception expected) {
        }
        try {
            // Dropping everything up to the first ']' leaves too few fields, which must raise
            // IllegalArgumentException rather than decrypt.
            AesCrypto.decrypt(first.substring(first.indexOf(']') + 1));
            fail("two fields decrypted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void hexAndMd5() throws Exception {
        // bytesToHex writes upper-case, hexToBytes accepts lower-case, and -1 maps to FF.
        assertEquals("3CFF00", ApiClient.bytesToHex(new byte[]{0x3C, -1, 0}));
        assertArrayEquals(new byte[]{0x3C, -1, 0}, ApiClient.hexToBytes("3cff00"));
        // md5Hex gives lower-case hex, unlike bytesToHex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ApiClient.md5Hex("abc"));
    }

    @Test
    public void ipv4Validation() {
        assertTrue(ApiClient.isValidIpv4("192.168.0.1"));
        // Surrounding spaces are accepted. An octet of 256, three parts, letters, an empty string
        // and null are all refused.
        assertTrue(ApiClient.isValidIpv4(" 10.0.0.255 "));
        assertFalse(ApiClient.isValidIpv4("256.1.1.1"));
        assertFalse(ApiClient.isValidIpv4("1.2.3"));
        assertFalse(ApiClient.isValidIpv4("a.b.c.d"));
        assertFalse(ApiClient.isValidIpv4(""));
        assertFalse(ApiClient.isValidIpv4(null));
    }

    @Test
    public void encryptedPrefsHideNamesAndValues() throws Exception {
        ApiClient client = new ApiClient(activity);
        // A name that was never stored reads as an empty string, not null.
        assertEquals("", client.getValue("serverIp0"));
        client.setValue("serverIp0", "192.0.2.10");
        String stored = prefs.getString(AesCrypto.encryptDefault("serverIp0"), "");
        assertFalse(stored.contains("192.0.2.10"));
        assertEquals("192.0.2.10", client.getValue("serverIp0"));
        // Neither the plain name as a key nor the plain value in the stored text appears in prefs.
        assertFalse(prefs.contains("serverIp0"));
    }

    @Test
    public void requestFailsOverToTheNextUrlAndGivesEmptyAfterTheLast() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer silent = fixedServer("signup", hits, "");
        apiserver.GatewayServer gateway = new apiserver.GatewayServer();
        // Three urls in order: the first is expected to fail, the silent server answers empty, and
        // the gateway answers properly.
        prefs.edit().putString("apiUrlList", "http://127.0.0.1:1;" + url(silent) + ";" + gateway.url()).commit();
        try {
            ApiClient client = new ApiClient(activity);
            // The stored list comes first, followed by two built-in gateway urls.
            assertEquals(Arrays.asList("http://127.0.0.1:1", url(silent), gateway.url(),
                    "https://gateway-one.example", "https://gateway-two.example"), client.apiUrls);
            // A signup goes past the failing url and the empty answer on to the gateway's OK
            // reply, and the silent server counts one signup on the way.
            assertTrue(client.sendRequest(new String[]{"signup"}).startsWith("{\"status\":\"OK\""));
            assertEquals(1, hits.get());

            // Without the gateway only the built-in urls follow the silent server. The result is
            // empty, so none of them answered here, and the silent server counts a second signup.
            client.apiUrls.remove(gateway.url());
            assertEquals("", client.sendRequest(new String[]{"signup"}));
            assertEquals(2, hits.get());
        } finally {
            silent.stop(0);
            gateway.stop();
        }
    }

    @Test
    public void networkSelectionFollowsWeights() {
        // networkCount and adWeights are static, so they are saved here and restored in finally to
        // leave other tests unaffected.
        int count = AdManager.networkCount;
        int[] weights = AdManager.adWeights;
        AdManager.networkCount = 2;
        AdManager.adWeights = new int[2];
        try {
            // Weights come from adWeight0 and adWeight1. With all the weight on network 1, a new
            // manager starts on 0, and selectNetwork moves to 1 and records it as lastAdNetwork.
            prefs.edit().putInt("adWeight0", 0).putInt("adWeight1", 100).commit();
            AdManager manager = new AdManager(activity, "unit");
            assertEquals(0, manager.currentNetwork);
            manager.selectNetwork();
            assertEquals(1, prefs.getInt("lastAdNetwork", -1));

            // With the weights reversed, the new manager reports network 1, the one selected last
            // time, and selection moves to 0.
            prefs.edit().putInt("adWeight0", 100).putInt("adWeight1", 0).commit();
            manager = new AdManager(activity, "unit");
            assertEquals(1, manager.currentNetwork);
            manager.selectNetwork();
            assertEquals(0, manager.currentNetwork);
        } finally {
            AdManager.networkCount = count;
            AdManager.adWeights = weights;
        }
    }

    @Test
    public void checkAdReadyRestartsOnlyAStaleLoad() {
        AdManager manager = new AdManager(activity, "unit");
        // lastAdInit is in seconds. A load started 100 s ago is left alone, while one started 200
        // s ago is treated as stale and restarted with a fresh stamp.
        long now = System.currentTimeMillis() / 1000L;
        prefs.edit().putLong("lastAdInit", now - 100).commit();
        assertFalse(manager.checkAdReady());
        assertEquals(now - 100, prefs.getLong("lastAdInit", 0));

        prefs.edit().putLong("lastAdInit", now - 200).commit();
        assertFalse(manager.checkAdReady());
        // re-stamped with the current second, which may have ticked past now
        assertTrue(prefs.getLong("lastAdInit", 0) >= now);

        // Running the main looper lets the restarted load finish, after which the ad is ready.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.checkAdReady());
    }

    @Test
    public void loginRetriesOnlyAnEmptyAnswerAndRefusesAnInvalidIp() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // An empty login answer is retried: three posts, and loginRetries stands at 3 when the
        // error shows.
        assertEquals(3, loginUntilError("", hits).loginRetries);
        assertEquals(3, hits.get());

        hits.set(0);
        // A well-formed answer whose ip0 has an octet of 256 fails the IPv4 check, so there is no
        // retry and serverIp0 stays empty.
        Main main = loginUntilError("{\"status\":\"OK\",\"info\":{\"ip0\":\"192.0.2.256\",\"sap\":\"1\","
                + "\"sdpi\":\"1\",\"sudp\":\"0\",\"sport\":\"443\",\"group\":\"free\"}}", hits);
        assertEquals(1, hits.get());
        assertEquals(0, main.loginRetries);
        assertEquals("", new ApiClient(activity).getValue("serverIp0"));
    }

    /** Starts Main with a stored username against a server giving this login reply; waits for the error. */
    private static Main loginUntilError(String reply, AtomicInteger hits) throws Exception {
        // Each call gets its own server and host, both stopped in finally, so nothing from this
        // login keeps running into later tests.
        HttpServer fixed = fixedServer("login", hits, reply);
        AndroidHost host = new AndroidHost();
        try {
            MainJobsTest.storeUsername("0123456789abcdef0123456789abcdef");
            // Replaces the gateway url that the AndroidHost constructor stored, so login reaches
            // only the fixed server.
            host.app.getSharedPreferences(Main.PREFS_NAME, 0).edit().putString("apiUrlList", url(fixed)).commit();
            host.start();
            host.awaitDialog();
            assertEquals("Super VPN: VPN Server connection failed!", AndroidHost.dialogText(AndroidHost.dialog()));
            return host.main;
        } finally {
            fixed.stop(0);
            host.stop();
        }
    }

    private static String slot(AndroidHost host) {
        VpnProfile profile = ProfileManager.getInstance(host.app).getProfileByName("vpn");
        // Formats a slot as port:protocol:antiDpi, for example 443:tcp:true.
        return profile.port + ":" + (profile.useUdp ? "udp" : "tcp") + ":" + profile.antiDpi;
    }

    @Test
    public void autoPortSlotsAndManualPort() throws Exception {
        AndroidHost host = new AndroidHost();
        SharedPreferences hostPrefs = host.app.getSharedPreferences(Main.PREFS_NAME, 0);
        try {
            host.start();
            // Setting portIndex before the tap picks the slot for this connect; index 2 gives port
            // 80 over TCP with anti-DPI.
            hostPrefs.edit().putInt("portIndex", 2).commit();
            host.main.findViewById(R.id.connectVpnButton).performClick();
            host.settle();
            assertEquals("80:tcp:true", slot(host));
            // This extra tap disconnects before the next slot is tried.
            host.main.findViewById(R.id.connectVpnButton).performClick();

            // Index 11 is the last slot. A FATAL there wraps portIndex to 0 and reconnects on 443
            // over TCP.
            hostPrefs.edit().putInt("portIndex", 11).commit();
            host.main.findViewById(R.id.connectVpnButton).performClick();
            host.settle();
            assertEquals("8000:udp:false", slot(host));
            // a FATAL state on the last slot wraps to the first
            VpnStatus.updateStateString("FATAL", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            host.settle();
            assertEquals(0, hostPrefs.getInt("portIndex", -1));
            assertEquals("443:tcp:true", slot(host));
            host.main.findViewById(R.id.connectVpnButton).performClick();

            // With autoPort off, the cpPort and cpUDP prefs give the port and protocol instead of
            // a slot.
            hostPrefs.edit().putBoolean("autoPort", false).putString("cpPort", "1194").putBoolean("cpUDP", true).commit();
            host.main.findViewById(R.id.connectVpnButton).performClick();
            host.settle();
            assertEquals("1194", ProfileManager.getInstance(host.app).getProfileByName("vpn").port);
            assertTrue(ProfileManager.getInstance(host.app).getProfileByName("vpn").useUdp);
        } finally {
            host.stop();
        }
    }

    @Test
    public void checkProfileNamesWhatIsMissing() {
        VpnProfile profile = new VpnProfile("p");
        // Filling each field in turn moves the result on to the next missing one.
        assertEquals(R.string.no_remote_server, profile.checkProfile(activity));
        profile.remoteServer = "vpn.example.net";
        assertEquals(R.string.no_port, profile.checkProfile(activity));
        profile.port = "1194";
        assertEquals(R.string.no_error_found, profile.checkProfile(activity));
    }

    @Test
    public void converterImportsAConfigWithoutRemoteAndRefusesAnUnreadableOne() throws Exception {
        File config = new File(activity.getCacheDir(), "office.ovpn");
        // The config has proto and port lines but no remote line.
        Files.write(config.toPath(), "client\nproto udp\nport 1194\n".getBytes("UTF-8"));
        ShadowActivity converter = shadowOf(Robolectric.buildActivity(VPNConfigConverter.class,
                new Intent("vpn.openvpn.IMPORT_PROFILE", Uri.fromFile(config))).setup().get());
        // The import succeeds without a remote. The profile is stored under "office" and answered
        // by its uuid, and only checkProfile flags the missing server.
        assertEquals(Activity.RESULT_OK, converter.getResultCode());
        VpnProfile profile = ProfileManager.getInstance(activity).getProfileByName("office");
        assertEquals(profile.uuid, converter.getResultIntent().getStringExtra("vpn.openvpn.profileUUID"));
        assertEquals("1194", profile.port);
        assertTrue(profile.useUdp);
        assertEquals(R.string.no_remote_server, profile.checkProfile(activity));

        converter = shadowOf(Robolectric.buildActivity(VPNConfigConverter.class,
                new Intent("vpn.openvpn.IMPORT_PROFILE", Uri.fromFile(new File(config.getParent(), "gone.ovpn")))).setup().get());
        assertEquals(Activity.RESULT_CANCELED, converter.getResultCode());
        assertEquals(null, ProfileManager.getInstance(activity).getProfileByName("gone"));
    }
}
