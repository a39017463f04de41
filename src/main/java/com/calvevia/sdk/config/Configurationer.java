/*
 * Loads the channel config from the app's assets into an eagerly built singleton and hands its
 * values out through getters, with channel_conf going into a static ChannelConf. Fields start
 * empty, so reads before init, or after a failed read, see empty strings, a null game type and
 * debug off. load can also be called directly with a JSONObject, which replaces every value at
 * once.
 */
package com.calvevia.sdk.config;

import android.content.Context;

import com.calvevia.sdk.log.Logger;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 渠道配置：游戏包内 assets/calvevia_config.json，键 game_appid、sdk_channel、channel_id、
 * package_id、game_type（html/native）、app_key（请求签名）、debug，以及渠道参数 channel_conf。
 */
public class Configurationer {

    public static final String CONFIG_FILE = "calvevia_config.json";

    private static final Configurationer sInstance = new Configurationer();
    /**
     * Starts as an empty object, so getChannelConf never returns null, even before load.
     */
    private static ChannelConf sChannelConf = new ChannelConf(new JSONObject());

    private String game_appid = "";
    private String sdkchannel = "";
    private String channel_id = "";
    private String package_id = "";
    private String app_key = "";
    private GameType gameType;
    private boolean debug;

    public static Configurationer getInstance() {
        return sInstance;
    }

    public static ChannelConf getChannelConf() {
        return sChannelConf;
    }

    public void init(Context context) {
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            // The buffer is sized by available(). Math.max turns a -1 end-of-stream result into
            // zero length; the resulting empty text then fails JSON parsing and lands in the
            // catch.
            byte[] bytes = new byte[in.available()];
            int read = in.read(bytes);
            load(new JSONObject(new String(bytes, 0, Math.max(read, 0), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Logger.debug().i("read " + CONFIG_FILE + " failed: " + e.getMessage());
        }
    }

    /**
     * optString gives an empty string for a missing key and optBoolean gives false, so an
     * incomplete config never throws.
     */
    public void load(JSONObject config) {
        game_appid = config.optString("game_appid");
        sdkchannel = config.optString("sdk_channel");
        channel_id = config.optString("channel_id");
        package_id = config.optString("package_id");
        app_key = config.optString("app_key");
        String type = config.optString("game_type");
        gameType = "html".equals(type) ? GameType.TYPE_HTML
                : "native".equals(type) ? GameType.TYPE_NATIVE : null;
        debug = config.optBoolean("debug");
        JSONObject conf = config.optJSONObject("channel_conf");
        sChannelConf = new ChannelConf(conf == null ? new JSONObject() : conf);
    }

    public String getGame_appid() {
        return game_appid;
    }

    public String getSdkchannel() {
        return sdkchannel;
    }

    public String getChannel_id() {
        return channel_id;
    }

    public String getPackage_id() {
        return package_id;
    }

    public String getApp_key() {
        return app_key;
    }

    /**
     * null when the config names neither html nor native.
     */
    public GameType getGameType() {
        return gameType;
    }

    public boolean isDebug() {
        return debug;
    }

    public static class ChannelConf {
        private final JSONObject values;

        ChannelConf(JSONObject values) {
            this.values = values;
        }

        /**
         * getString throws JSONException for a missing key, so callers must handle an absent
         * channel parameter.
         */
        public String getValue(String key) throws JSONException {
            return values.getString(key);
        }
    }
}
