/*
 * Fixed build values, all compile-time constants, for the rest of the app to read.
 */
package app.config;

public final class AppConfig {

    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "com.free.vpn.supervpn";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int MAX_COUNT = 100;
    public static final String VERSION_NAME = "1.0.0";


}
