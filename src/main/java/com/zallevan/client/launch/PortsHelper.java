/*
 * Resolves which public address and ports a session uses from the port data carried in a launch
 * Bundle, and builds the "host:port" string for a WebSocket endpoint. cachePortmaps picks one
 * entry of the "portmaps" JSON and writes its sorted ports back as "ports", its IP as "address"
 * and its first public port as "aport". getSecondPublicPort and getSortPortmaps read that "ports"
 * string. getWsLftsAddress combines "address" and "aport" with SpUtils and the per-user bundle
 * held in PlayerLicenseCache.
 */
package com.zallevan.client.launch;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.BooleanConcatLogHelper;
import com.zallevan.client.api.IntConcatLogHelper;
import com.zallevan.client.cache.PlayerLicenseCache;
import com.zallevan.client.launch.adapter.AliWyCloudAdapter;
import com.zallevan.client.utils.SimOperatorTool;
import com.zallevan.client.utils.SpUtils;
import com.zallevan.client.utils.Utils;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PortsHelper {

    /**
     * Returns the "publicPort" of the second entry in the bundle's "ports" array. It returns 0
     * when the key is empty, the text does not parse, there is only one entry, or the entry lacks
     * the field. For ports [{"publicPort":30001},{"publicPort":30002}] it returns 30002.
     */
    public static int getSecondPublicPort(Bundle push) {

        int publicPort = 0;
        // 如果配了多个端口 拿取第二个端口信息
        if (Utils.isBundleValueEmpty(push, "ports")) {

            Log.info("PortsHelper", "not acsdemo sort ports return ");
            return publicPort;
        }

        try {

            JSONArray portmaps = getSortPortmaps(push);
            if (portmaps == null) {
                return 0;
            }

            Log.info("PortsHelper", "getSortPortmaps " + portmaps.toString());
            if (portmaps.length() > 1) {

                JSONObject jsonObject = portmaps.optJSONObject(1);
                if (jsonObject != null) {
                    publicPort = jsonObject.optInt("publicPort", 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return publicPort;
    }

    /**
     * It does not sort anything; it only parses the "ports" string, which cachePortmaps stores
     * already sorted. It returns null when the key is empty or the text is not a JSON array.
     */
    public static JSONArray getSortPortmaps(Bundle push) {

        if (Utils.isBundleValueEmpty(push, "ports")) {

            Log.info("PortsHelper", "note acsdemo sort ports return ");
            return null;
        }

        try {
            return new JSONArray(push.getString("ports"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Chooses one portmap entry and copies its data into push, which is modified in place. A lone
     * entry is used whatever its "isp". Otherwise the first entry whose "isp" equals the SIM
     * operator name, ignoring case, is used, then the first entry matching
     * "networkOperatorSpecified", then the first entry. Any exception is swallowed, so push may be
     * left partly updated.
     */
    public static void cachePortmaps(Bundle push) {

        try {
            if (push == null || TextUtils.isEmpty(push.getString("portmaps"))) {
                Log.info("PortsHelper", " has not portmaps config ");
                return;
            }
            JSONArray portmaps = new JSONArray(push.getString("portmaps"));
            Log.info("PortsHelper", "cache portmaps == " + portmaps);

            String simOperationName = SimOperatorTool.getSimOperatorName(AppContext.getContext(), push.getString("networkOperatorSpecified"));
            boolean found = false;
            if (portmaps.length() ==1) {
                JSONObject jsonObject = portmaps.optJSONObject(0);
                JSONArray sortPorts = AcsConfig.sortPorts(jsonObject.optJSONArray("ports"));
                String address = jsonObject.optString("publicIp");

                found = true;
                push.putString("ports", sortPorts.toString());
                updateExternalPortByPortMaps(address, sortPorts, push);
            } else {
                for (int i = 0, C = portmaps.length(); i < C; ++i) {

                    JSONObject jsonObject = portmaps.optJSONObject(i);
                    if (simOperationName.equalsIgnoreCase(jsonObject.optString("isp"))) {
                        JSONArray sortPorts = AcsConfig.sortPorts(jsonObject.optJSONArray("ports"));
                        String address = jsonObject.optString("publicIp");

                        found = true;
                        push.putString("ports", sortPorts.toString());
                        updateExternalPortByPortMaps(address, sortPorts, push);
                        break;
                    }
                }
            }

            // 当前选择的出局没有端口数据 选取指定运营商信息
            String specifiedName = push.getString("networkOperatorSpecified", "");
            // Runs only when the SIM operator matched no entry, giving the explicitly specified
            // operator the next chance.
            if (!TextUtils.isEmpty(specifiedName) && !found) {

                Log.info("PortsHelper", " cache not found simOperationName using specified portmaps ports");
                for (int i = 0, C = portmaps.length(); i < C; ++i) {

                    JSONObject jsonObject = portmaps.optJSONObject(i);
                    if (specifiedName.equalsIgnoreCase(jsonObject.optString("isp"))) {

                        JSONArray sortPorts = AcsConfig.sortPorts(jsonObject.optJSONArray("ports"));
                        String address = jsonObject.optString("publicIp");

                        found = true;
                        push.putString("ports", sortPorts.toString());
                        updateExternalPortByPortMaps(address, sortPorts, push);
                        break;
                    }
                }
            }

            // Last fallback is the first entry. An empty "portmaps" array reaches no branch and
            // leaves "ports", "address" and "aport" unchanged.
            if (!found && portmaps.length() > 0) {

                Log.info("PortsHelper", " cache not found simOperationName using default portmaps ports");
                JSONObject jsonObject = portmaps.optJSONObject(0);
                JSONArray sortPorts = AcsConfig.sortPorts(jsonObject.optJSONArray("ports"));
                String address = jsonObject.optString("publicIp");

                push.putString("ports", sortPorts.toString());
                updateExternalPortByPortMaps(address, sortPorts, push);
            }

            Log.info("PortsHelper", "cache simOperatorName " + simOperationName + ", portmaps ports " + push.getString("ports"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns "" when there is no user id, or when no address or positive port can be found.
     * Values in push win; the SpUtils cache for the user fills in a missing address or a port of 0
     * or less.
     */
    public static String getWsLftsAddress(Bundle push) {
        String userPhoneId = push.getString("userPhoneId");

        String address = push.getString("address");
        int port = push.getInt("aport");

        if (TextUtils.isEmpty(userPhoneId)) {

            Log.info("PortsHelper", "userPhoneId is null");
            return "";
        }
        if (TextUtils.isEmpty(address)) {

            address = SpUtils.getIP(userPhoneId);
        }
        // getInt yields 0 for a missing "aport", which is why the cached port is consulted for any
        // value of 0 or less.
        if (port <= 0) {

            String portValue = SpUtils.getPort(userPhoneId);
            if (!TextUtils.isEmpty(portValue)) {
                port = Integer.parseInt(portValue);
            }
        }

        Log.info("PortsHelper", "getWsLftsAddress " + address + " port " + port);
        if (TextUtils.isEmpty(address) || (port <= 0)) {

            Log.info("PortsHelper", "address or port is null");
            return "";
        } else {

            // aliWy 用户优先使用适配器下发的端口
            if (AliWyCloudAdapter.getInstance().isSupplierTypeAliWy(userPhoneId)) {
                
                // The adapter's gateway port is preferred. Otherwise the port resolved above is
                // used, and that port is already known to be positive here.
                int aliWyWsPort = AliWyCloudAdapter.getInstance().getAliGwWssPort(userPhoneId);
                if (aliWyWsPort > 0) {
                    Log.info("PortsHelper", " using aliWyWsPort " + aliWyWsPort);
                    return address + ":" + aliWyWsPort;
                } else if (port > 0) {
                    Log.info("PortsHelper", " aliWy fallback to SpUtils cached port " + port);
                    return address + ":" + port;
                } else {
                    Log.warn("PortsHelper", " aliWy port not found, both in-memory and SpUtils cache are empty");
                    return "";
                }
            } else if (isMultiplePortsConfig(userPhoneId)) {
                // The multiple-ports check and this lookup both read the cached bundle for
                // userPhoneId, not push. A missing second port gives "" rather than a guessed
                // port.
                Log.info("PortsHelper", " using new modules port ");
                int wsCapturePort = getSecondPublicPort(PlayerLicenseCache.getInstance().getBundle(userPhoneId));
                IntConcatLogHelper.logConcatInt( " getWsCaptureUploadPort ", wsCapturePort, "PortsHelper");
                if (wsCapturePort == 0) {
                    return "";
                }
                return address + ":" + wsCapturePort;
            } else {
                // The legacy layout derives the WebSocket port from the base port: with "aport"
                // 5000 the result is "host:5001", or "host:5002" when "portAdd2" is true.
                if (push.getBoolean("portAdd2", false)) {
                    Log.info("PortsHelper", " using old modules port ");
                    return address + ":" + (port + 2);
                }
                return address + ":" + (port + 1);
            }

        }
    }

    /**
     * The public IP is written to "address" only when non-empty, so an entry without one keeps the
     * previous address. "aport" becomes the first sorted port's "publicPort", or 0 if that field
     * is absent. A first element that is not an object throws in getJSONObject and is swallowed,
     * leaving "aport" as it was.
     */
    private static void updateExternalPortByPortMaps(String ispPublicIp, JSONArray external_ports, Bundle push) {

        if (push == null) {

            return;
        }
        try {

            Log.info("PortsHelper", "updateExternalPortByPortMaps ispPublicIp " + ispPublicIp
                    + ", ports = " + external_ports.toString() + ", " + push);

            if (!TextUtils.isEmpty(ispPublicIp)) {

                push.putString("address", ispPublicIp);
            }

            if (external_ports.length() > 0) {
                JSONObject jsonObject = external_ports.getJSONObject(0);
                if (jsonObject != null) {

                    push.putInt("aport", jsonObject.optInt("publicPort"));
                    Log.info("PortsHelper", "updateExternalPortByPortMaps to update port success ");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when PlayerLicenseCache holds a bundle for the user and that bundle carries a
     * non-empty "portmaps" string. The launch bundle is not consulted.
     */
    public static boolean isMultiplePortsConfig(String userPhoneId) {
        Bundle cache = PlayerLicenseCache.getInstance().getBundle(userPhoneId);
        boolean isMultiplePortsConfig = (cache != null) && (!TextUtils.isEmpty(cache.getString("portmaps", "")));
        BooleanConcatLogHelper.logConcatBoolean( "checkIsMultiplePortsConfig ", isMultiplePortsConfig, "PortsHelper");
        return isMultiplePortsConfig;
    }



}
