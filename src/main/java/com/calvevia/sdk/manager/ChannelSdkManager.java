package com.calvevia.sdk.manager;

import android.content.Context;

import com.calvevia.sdk.ChannelSdk;
import com.calvevia.sdk.log.Logger;
import com.calvevia.sdk.wrapper.ChannelListenerContainer;
import com.galravex.lib.authentication.LoginModuleInterface;
import com.galravex.security.SDKSecurityManager;

import java.util.Map;

/**
 * The logged-in user and the channel plugin; registered as the platform's login module, whose
 * logout (e.g. the anti-cheat kick) ends the session and tells the game with CODE_LOGOUT.
 */
public class ChannelSdkManager implements LoginModuleInterface {

    public static final int CODE_LOGOUT = 2;

    /**
     * The channel's own SDK, handed in by the game; it also gets every role report.
     */
    public interface ChannelPlugin {
        void uploadRole(Map<String, Object> params);
    }

    public static class UserInfo {
        private final String uid;
        private final String token;
        private final String url;

        public UserInfo(String uid, String token, String url) {
            this.uid = uid;
            this.token = token;
            this.url = url;
        }

        public String getUid() {
            return uid;
        }

        public String getToken() {
            return token;
        }

        /**
         * The H5 game's url; null for native games.
         */
        public String getUrl() {
            return url;
        }
    }

    private static final ChannelSdkManager sInstance = new ChannelSdkManager();
    private static volatile ChannelPlugin sPlugin = new ChannelPlugin() {
        @Override
        public void uploadRole(Map<String, Object> params) {
            Logger.dev().i("no channel plugin, role report not forwarded");
        }
    };

    private volatile UserInfo userInfo = new UserInfo("", "", null);

    public static ChannelSdkManager getInstance() {
        return sInstance;
    }

    public static ChannelPlugin getPlugin() {
        return sPlugin;
    }

    public static void setPlugin(ChannelPlugin plugin) {
        sPlugin = plugin;
    }

    public Context getTopContext() {
        return ChannelSdk.getInstance().getMainActivity();
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public String getUserId() {
        return userInfo.getUid();
    }

    @Override
    public void logout() {
        SDKSecurityManager.INSTANCE.logOutForYiDun();
        userInfo = new UserInfo("", "", null);
        ChannelListenerContainer.getInstance().onResult(CODE_LOGOUT, "logout", null);
    }
}
