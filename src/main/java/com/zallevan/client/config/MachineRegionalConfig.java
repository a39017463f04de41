package com.zallevan.client.config;

import android.text.TextUtils;

import com.cylara.utils.Log;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Regions of the platform's machines, as the SDK init config sends them ("machineRegional",
 * decoded): a JSON array of {"id", "host", "port"}. The target region is the one whose probe
 * address answers a TCP connect fastest; this is a network call, so callers run it off the main
 * thread.
 */
public final class MachineRegionalConfig {
    private static final String TAG = "MachineRegionalConfig";
    private static final int CONNECT_TIMEOUT = 3000;

    private static final MachineRegionalConfig INSTANCE = new MachineRegionalConfig();

    private volatile String localMachineInfo = "";

    private MachineRegionalConfig() {
    }

    public static MachineRegionalConfig getInstance() {
        return INSTANCE;
    }

    public void setLocalMachineInfo(String machineInfo) {
        this.localMachineInfo = machineInfo == null ? "" : machineInfo;
    }

    /**
     * @return the id of the fastest reachable region, or -1 when none is known or reachable
     */
    public long getTargetMachineLocation() {
        String info = localMachineInfo;
        if (TextUtils.isEmpty(info)) {
            return -1L;
        }
        long targetId = -1L;
        long bestCost = Long.MAX_VALUE;
        try {
            JSONArray regions = new JSONArray(info);
            for (int i = 0; i < regions.length(); i++) {
                JSONObject region = regions.optJSONObject(i);
                if (region == null || TextUtils.isEmpty(region.optString("host"))) {
                    continue;
                }
                long begin = System.currentTimeMillis();
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(region.optString("host"), region.optInt("port", 80)), CONNECT_TIMEOUT);
                } catch (Exception e) {
                    Log.info(TAG, "region " + region.optLong("id") + " unreachable " + e.getMessage());
                    continue;
                }
                long cost = System.currentTimeMillis() - begin;
                if (cost < bestCost) {
                    bestCost = cost;
                    targetId = region.optLong("id", -1L);
                }
            }
        } catch (Exception e) {
            Log.info(TAG, "getTargetMachineLocation error " + e.getMessage());
        }
        return targetId;
    }
}
