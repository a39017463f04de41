/*
 * Reads and writes the SDK's private SharedPreferences file, mostly per-device settings whose keys
 * are a name, "_", and the device id. Integer settings read -1 when never saved, booleans read
 * false and strings read null. Writes use apply, so they return before the data reaches disk.
 * Fetched-file records are kept per device as one JSON array string, and
 * createFloatMenuDefaultValue collects one device's settings into a JSON object.
 */
package com.sq.sdk.cloudgame;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK 的本地存储与全局标识；按设备保存的状态以 "键_userPhoneId" 存放。
 */
public final class SpConst {
    /**
     * File name shared by every accessor; renaming it leaves all earlier values unread.
     */
    private static final String SP_NAME = "sq_cloud_sdk";

    /**
     * 本机用户 id，init 时读取或生成（sqcloud_uid）。
     */
    public static String uid;
    public static String liveRoomId;

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Alias of getSharedPreferences; both open the same file.
     */
    public static SharedPreferences getPreferences(Context context) {
        return getSharedPreferences(context);
    }

    private static String key(String name, String userPhoneId) {
        // For example, name "mute_state" and id "abc" give "mute_state_abc"; a null id gives the
        // suffix "null".
        return name + "_" + userPhoneId;
    }

    private static int getInt(Context context, String name, String userPhoneId) {
        // -1 marks a value that was never saved.
        return getSharedPreferences(context).getInt(key(name, userPhoneId), -1);
    }

    private static void putInt(Context context, String name, String userPhoneId, int value) {
        // apply writes in the background and reports no errors.
        getSharedPreferences(context).edit().putInt(key(name, userPhoneId), value).apply();
    }

    // -- 分辨率（画面比例 id），未保存为 -1
    public static int getResolutionState(Context context, String userPhoneId) {
        return getInt(context, "resolution_state", userPhoneId);
    }

    public static void putResolutionState(Context context, String userPhoneId, int aspectId) {
        putInt(context, "resolution_state", userPhoneId, aspectId);
    }

    // -- 静音
    public static boolean getTelriBexMuteState(Context context, String userPhoneId) {
        // A device never saved reads as not muted.
        return getSharedPreferences(context).getBoolean(key("mute_state", userPhoneId), false);
    }

    public static void putTelriBexMuteState(Context context, String userPhoneId, boolean mute) {
        getSharedPreferences(context).edit().putBoolean(key("mute_state", userPhoneId), mute).apply();
    }

    // -- 画质：1 极速，2 标清，3 高清，其它为自动
    public static int getTelriBexProfileSelState(Context context, String userPhoneId) {
        return getInt(context, "profile_sel_state", userPhoneId);
    }

    public static void putTelriBexProfileSelState(Context context, String userPhoneId, int profile) {
        putInt(context, "profile_sel_state", userPhoneId, profile);
    }

    // -- root 状态：1 为已 root
    public static int getPhoneRootStatus(Context context, String userPhoneId) {
        return getInt(context, "root_status", userPhoneId);
    }

    public static void putPhoneRootStatus(Context context, String userPhoneId, int status) {
        putInt(context, "root_status", userPhoneId, status);
    }

    // -- 手机/平板类型（"mobile" 或 "tablet"）
    public static String getTelriBexClassify(Context context, String userPhoneId) {
        // null means the type was never saved.
        return getSharedPreferences(context).getString(key("classify", userPhoneId), null);
    }

    public static void putTelriBexClassify(Context context, String userPhoneId, String classify) {
        getSharedPreferences(context).edit().putString(key("classify", userPhoneId), classify).apply();
    }

    // -- 底部导航栏：0 为显示
    public static int getUserNavigatorBarState(Context context, String userPhoneId) {
        return getInt(context, "navigator_bar_state", userPhoneId);
    }

    public static void putUserNavigatorBarState(Context context, String userPhoneId, int state) {
        putInt(context, "navigator_bar_state", userPhoneId, state);
    }

    // -- 云机推送的拉取文件记录（fetchTelriBexFile），按设备保存为 JSON 数组
    public static void addFetchTelriBexFileRecordList(Context context, String userPhoneId, String record) {
        // The whole step is in one try: a record that isn't valid JSON, or an unreadable saved
        // array, is logged and nothing is stored.
        try {
            SharedPreferences preferences = getSharedPreferences(context);
            String saved = preferences.getString(key("fetch_file_records", userPhoneId), null);
            JSONArray array = TextUtils.isEmpty(saved) ? new JSONArray() : new JSONArray(saved);
            // record must be a JSON object string; each call appends one entry with no size limit.
            array.put(new JSONObject(record));
            preferences.edit().putString(key("fetch_file_records", userPhoneId), array.toString()).apply();
        } catch (Exception e) {
            Log.e("SpConst", "addFetchTelriBexFileRecordList error " + e.getMessage());
        }
    }

    public static List<JSONObject> getFetchTelriBexFileRecordList(Context context, String userPhoneId) {
        List<JSONObject> list = new ArrayList<>();
        try {
            String saved = getSharedPreferences(context).getString(key("fetch_file_records", userPhoneId), null);
            if (!TextUtils.isEmpty(saved)) {
                JSONArray array = new JSONArray(saved);
                for (int i = 0; i < array.length(); i++) {
                    // Entries that aren't objects come back null from optJSONObject and are
                    // skipped.
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        list.add(item);
                    }
                }
            }
        } catch (Exception e) {
            // An unreadable saved array yields an empty list instead of an error.
            Log.e("SpConst", "getFetchTelriBexFileRecordList error " + e.getMessage());
        }
        return list;
    }

    /**
     * 热更安装结果是否已上报（上报成功后 recordId 记入 sq_sdk_install_fix_report_records）。
     */
    public static boolean isRecordReported(Context context, String recordId) {
        // An empty id is never treated as reported.
        if (TextUtils.isEmpty(recordId)) {
            return false;
        }
        // The returned set is only read here, never modified, as SharedPreferences requires.
        Set<String> records = getSharedPreferences(context).getStringSet("sq_sdk_install_fix_report_records", null);
        return records != null && records.contains(recordId);
    }

    /**
     * 按客户端参数 {"userPhoneId":..} 给出该设备悬浮菜单各项的当前值（JSON），无效参数返回 ""。
     */
    public static String createFloatMenuDefaultValue(Context context, String clientMenuInfo) {
        try {
            // Invalid JSON throws here and falls to the catch, which returns ""; the context is
            // checked only after parsing succeeds.
            String userPhoneId = new JSONObject(clientMenuInfo).optString("userPhoneId");
            if (context == null || TextUtils.isEmpty(userPhoneId)) {
                return "";
            }
            JSONObject value = new JSONObject();
            value.put("userPhoneId", userPhoneId);
            // Values never saved show their defaults: false for mute and -1 for the integer
            // settings.
            value.put("mute", getTelriBexMuteState(context, userPhoneId));
            value.put("profile", getTelriBexProfileSelState(context, userPhoneId));
            value.put("navigatorBar", getUserNavigatorBarState(context, userPhoneId));
            value.put("rootStatus", getPhoneRootStatus(context, userPhoneId));
            value.put("resolution", getResolutionState(context, userPhoneId));
            // putOpt leaves classify out when it was never saved.
            value.putOpt("classify", getTelriBexClassify(context, userPhoneId));
            // For a new device, the result is
            // {"userPhoneId":"abc","mute":false,"profile":-1,"navigatorBar":-1,"rootStatus":-1,"resolution":-1}.
            return value.toString();
        } catch (Exception e) {
            Log.e("SpConst", "createFloatMenuDefaultValue error " + e.getMessage());
            return "";
        }
    }
}
