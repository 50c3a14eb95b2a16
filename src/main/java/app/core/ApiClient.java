/*
 * Talks to a backend gateway over HTTP POST and stores encrypted key–value pairs in shared
 * preferences. The gateway URL list is built from a saved preference plus two fixed gateways.
 * sendRequest tries each URL in turn until a reply has a status field. getValue and setValue pass
 * through AesCrypto: names are encrypted deterministically so they can be looked up, and values
 * get a random salt and IV on each write. Static hex, MD5 and IPv4 helpers also serve AesCrypto.
 * An inner trust manager hands certificate checks to the platform's default one.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ApiClient {

    /**
     * Used for both the connect timeout and the read timeout, in milliseconds after multiplying by
     * 1000.
     */
    public int timeoutSeconds = 8;
    public String versionName = "";
    public String packageName = "";
    public SharedPreferences prefs;
    public ArrayList<String> apiUrls = new ArrayList();
    /**
     * The gateway tried next. It moves forward on each failure and wraps back to 0.
     */
    public int urlIndex = 0;
    public final static String PREFS_NAME = "MyPrefs";
            public final static char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5',
                    '6', '7', '8', '9', 'A', 'B',
                    'C', 'D', 'E', 'F'
    };

    /**
     * If the package lookup throws, no URL is added and apiUrls stays empty. sendRequest then gets
     * zero tries and returns "".
     */
    public ApiClient(android.app.Activity ac) {
        prefs = ac.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            android.content.pm.PackageInfo pInfo = ac.getPackageManager().getPackageInfo(ac.getPackageName(), 0);
            versionName = pInfo.versionName;
            packageName = pInfo.packageName;
            String apiUrlListPref = prefs.getString("apiUrlList", "");
            // A saved list such as "a;b" becomes two URLs, which are tried before the fixed
            // gateways.
            if (!apiUrlListPref.isEmpty())
                apiUrls.addAll(Arrays.asList(apiUrlListPref.split(";")));
            apiUrls.add("https://gateway-one.example");
            apiUrls.add("https://gateway-two.example");
        } catch (Exception ex)
        {
        }
    }
    /**
     * Each byte becomes two uppercase hex digits.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int a = 0; a < bytes.length; a++) {
            // Masking removes sign extension. Example: byte 0xA5 gives 165, and 165 >>> 4 = 10
            // gives 'A', while 165 & 15 = 5 gives '5'.
            int v = bytes[a] & 0xFF;
            hexChars[a * 2] = HEX_DIGITS[v >>> 4];
            hexChars[a * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads two hex characters per output byte. Example: "A5" gives 10 << 4 plus 5 = 165, which is
     * stored as byte -91.
     */
    public static byte[] hexToBytes(String str){
        int l = str.length();

        byte[] data = new byte[l/2];

        for (int i=0;i<l;i+=2)
        {
            data[i/2] = (byte)((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Gives the 16-byte MD5 digest of the UTF-8 text as 32 lowercase hex characters.
     */
    public static String md5Hex(String argString) throws java.io.UnsupportedEncodingException,
            java.security.NoSuchAlgorithmException{

        java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
        md.reset();
        byte[] buffer = argString.getBytes("UTF-8");
        md.update(buffer);
        byte[] digest = md.digest();

        return bytesToHex(digest).toLowerCase(java.util.Locale.ENGLISH);
    }

    public static boolean isValidIpv4(String ip){
        if(ip == null || ip.isEmpty())
        {
            return false;
        }
        ip = ip.trim();
        if((ip.length() < 6) & (ip.length() > 15))
        {
            return false;
        }

        else{
            try{
                Pattern pattern = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
                Matcher matcher = pattern.matcher(ip);
                return matcher.matches();
            }
            catch(java.util.regex.PatternSyntaxException ex)
            {
                return false;
            }

        }
    }

    /**
     * Returns the text before the first NUL character, or all of it when there is none. Example:
     * "ab\0cd" gives "ab". Null gives null.
     */
    public String trimAtNull(String value){
        if (value == null)
        {
            return null;
        }
        char[] valueAsCharArray = value.toCharArray();
        int i;
        for (i = 0; i < value.length()
                && valueAsCharArray[i] != '\0'; i++) {
        }
        return value.substring(0, i);
    }

    /**
     * Returns "" when no value is stored under the key. A stored value that fails to decrypt
     * throws.
     */
    public String getValue(String key) throws Exception {
        // The same key always encrypts to the same preference name, because encryptDefault is
        // deterministic.
        String encryptedKey  = AesCrypto.encryptDefault(key);
        String encryptedValue = prefs.getString(encryptedKey, "");

        if (encryptedValue.isEmpty()){
            return "";
        }
        return AesCrypto.decrypt(encryptedValue);
    }

    /**
     * Overwrites any earlier value under the same key. Two writes of the same value give different
     * stored text.
     */
    public void setValue(String key, String value) throws Exception {

        SharedPreferences.Editor editor = prefs.edit();
        String encryptedKey  = AesCrypto.encryptDefault(key);
        // The new salt is stored in the output, so decrypt can derive the same key again.
        byte[] salt = new byte[AesCrypto.SALT_LENGTH];
        AesCrypto.secureRandom.nextBytes(salt);
        String encryptedValue = AesCrypto.encrypt(value,
                AesCrypto.deriveKey(salt, AesCrypto.getDefaultPassword()), salt);

        editor.putString(encryptedKey, encryptedValue);
        editor.commit();
    }

    /**
     * Starts at the first URL and gives one try per URL, so each gateway is tried at most once per
     * call.
     */
    public String sendRequest(String[] params){
        urlIndex = 0;
        return requestWithRetry(params, apiUrls.size());
    }
    /**
     * Recursive. Each failure moves to the next URL and uses up one try. The first reply with a
     * status field is returned.
     */
    public String requestWithRetry(String[] params, int tries){
        String function = params[0];

        String apikey = "API_KEY_PLACEHOLDER";

        String content = "x+.5;"+ Integer.toString(24);

        // Example with two URLs: both fail, so tries goes 2 → 1 → 0 and the result is "".
        if (tries == 0)
        {
            return "";
        }

        StringBuilder result = new StringBuilder();
        String data;
        HttpURLConnection connection = null;
        try
        {
            String targetURL = apiUrls.get(urlIndex) + "/gw.php";
            // Only the username is URL-encoded. The other values go into the form body as they
            // are.
            data = "device=android&version="+versionName+"&pkg="+packageName+"&api_version=9.0.0&api_key="+apikey+"&function="+function;
            if (function.equals("signup")){
                // signup sends no username
            }
            else if (function.equals("login")){
                // login and admob need params[1]. signup and any other function send no username.
                data += "&username="+URLEncoder.encode(String.valueOf(params[1]), "UTF-8");
            }
            else if (function.equals("admob")){
                data += "&username="+URLEncoder.encode(String.valueOf(params[1]), "UTF-8");
            }
            int len = data.length();
            URL url = new URL(targetURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(timeoutSeconds*1000);
            connection.setReadTimeout(timeoutSeconds*1000);
            connection.setRequestProperty("Connection", "Close");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            // The length is counted in characters, which matches the byte count only for ASCII
            // bodies.
            connection.setRequestProperty("Content-Length", Integer.toString(len));
            connection.setUseCaches (false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            OutputStream _os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(_os, "UTF-8"));
            writer.write(data);
            writer.flush();
            writer.close();

            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = "";
            // Lines are joined without their line breaks.
            while ((line = rd.readLine()) != null){
                result.append(line);
            }
            rd.close();

            connection.disconnect();

            // A reply without a status field counts as a failure: try the next URL
            if (!result.toString().contains("\"status\"")) {
                urlIndex = (urlIndex + 1) % apiUrls.size();
                return requestWithRetry(params, tries-1);
            }
        } catch (Exception ex) {
            // Any exception also moves to the next URL, wrapping to the first. Each recursion uses
            // up one try. The failed connection and its streams are released first.
            if (connection != null) {
                connection.disconnect();
            }
            urlIndex = (urlIndex + 1) % apiUrls.size();
            return requestWithRetry(params,tries-1);
        }

        return result.toString();
    }


        /**
         * An inner class, so it needs an ApiClient instance. It holds no certificates of its own.
         */
        public class SystemTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] certificate, String str) throws CertificateException {
            platformTrustManager().checkClientTrusted(certificate, str);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certificate, String str) throws CertificateException {
            platformTrustManager().checkServerTrusted(certificate, str);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array is returned instead of the platform's issuer list.
            return new X509Certificate[0];
        }

        // Checks against the system trust store
        private X509TrustManager platformTrustManager() throws CertificateException {
            try {
                // A new factory is made for every check. Passing a null KeyStore loads the
                // platform's default certificates, and the first X509 manager it offers is used.
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException ex) {
                throw new CertificateException(ex);
            }
            throw new CertificateException("No system trust manager");
        }
    }

}
