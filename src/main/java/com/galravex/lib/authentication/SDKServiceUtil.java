package com.galravex.lib.authentication;

/**
 * Where the login module registers itself for the other modules to find it.
 */
public class SDKServiceUtil {

    private static volatile LoginModuleInterface sLoginService;

    public static void registerLoginService(LoginModuleInterface loginService) {
        sLoginService = loginService;
    }

    /**
     * null while no login module has registered.
     */
    public static LoginModuleInterface getLoginService() {
        return sLoginService;
    }
}
