package com.cylara.acsdk.core;

import com.cylara.utils.AppContext;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Files and native settings of the player core.
 */
public final class AcsConfig {
    private AcsConfig() {
    }

    public static File getLogDir() {
        File dir = new File(AppContext.get().getFilesDir(), "acsdk");
        dir.mkdirs();
        return dir;
    }

    /**
     * Where the core keeps its data, such as profile.json.
     */
    public static String getDataDir() {
        File dir = new File(AppContext.get().getFilesDir(), "acsdk/data");
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * The port map of one carrier in the order the core takes its streams: by private port, so
     * the first entry is the audio port. A null map gives an empty one.
     */
    public static JSONArray sortPorts(JSONArray ports) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; ports != null && i < ports.length(); i++) {
            JSONObject port = ports.optJSONObject(i);
            if (port != null) {
                list.add(port);
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Integer.compare(a.optInt("privatePort"), b.optInt("privatePort"));
            }
        });
        return new JSONArray(list);
    }

    public static native String getCoreVersion();

    public static native void nativePutInfo(String key, String value);

    public static native MediaInfo nativeReadProfile(int profileId);

    public static native void nativeSetRenderType(String player, String renderType);

    public static native void nativeSetRecordType(int trackId, String recorder);
}
