package com.galravex.lib.constant;

/**
 * The main app id and the test switch, set by SDKConfigure.init.
 */
public class SDKConstant {

    private static String MAIN_APP_ID = "";
    private static boolean testing = false;

    public static String getMAIN_APP_ID() {
        return MAIN_APP_ID;
    }

    public static void setMAIN_APP_ID(String mainAppId) {
        MAIN_APP_ID = mainAppId == null ? "" : mainAppId;
    }

    public static boolean isTesting() {
        return testing;
    }

    public static void setTesting(boolean isTesting) {
        testing = isTesting;
    }
}
