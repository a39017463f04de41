package com.calvevia.sdk;

import com.calvevia.sdk.log.Logger;
import com.calvevia.sdk.login.LoginManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One login at a time: the lock is taken here and released when the login's result is known
 * (LoginManager.onResult).
 */
public class SdkFunction {

    private static final AtomicBoolean loginLock = new AtomicBoolean(false);

    public static boolean login() {
        if (!loginLock.compareAndSet(false, true)) {
            Logger.debug().i("login in progress");
            return false;
        }
        try {
            LoginManager.getInstance().login();
        } catch (RuntimeException e) {
            releaseLoginLock();
            throw e;
        }
        return true;
    }

    public static void releaseLoginLock() {
        loginLock.set(false);
    }
}
