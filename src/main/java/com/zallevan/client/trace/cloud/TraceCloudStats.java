/*
 * traceCloudStats closes any running client and wires the new client's progress, end and error
 * callbacks to the listener. It then connects to the address PortsHelper gives for the session,
 * using the launch params' ak and aid together with the serverToken. Results are keyed by
 * sessionId, not by the uid the client passes, and are sent as JSON text built by result. The
 * method is synchronized, so two calls cannot swap the client at once.
 */
package com.zallevan.client.trace.cloud;

import android.content.Context;
import android.os.Bundle;

import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.launch.LaunchParams;
import com.zallevan.client.launch.PortsHelper;
import com.cylara.utils.Log;

import org.json.JSONObject;

/**
 * Pulls the stats file of a cloud phone session (CloudStatsWsClient) into the app's downloads
 * and hands its path to the listener. One pull at a time; a new one closes the last.
 */
public class TraceCloudStats {
    private static final TraceCloudStats INSTANCE = new TraceCloudStats();
    /**
     * Holds only the latest client, which the next call replaces.
     */
    private CloudStatsWsClient client;

    public static TraceCloudStats instance() {
        return INSTANCE;
    }

    private TraceCloudStats() {
    }

    /**
     * @param sessionId  the userPhoneId of the session
     * @param bussLogExt the caller's tag, given back with the result
     */
    public synchronized void traceCloudStats(Context context, String sessionId, String serverToken, String bussLogExt,
                                             IRequestListener listener) {
        // The previous client is closed before the field points to the new one.
        if (client != null) {
            client.close();
        }
        client = new CloudStatsWsClient(context, null, new CloudStatsWsClient.StatsCallback() {
            @Override
            public void onProgress(String uid, int progress) {
                if (listener != null) {
                    listener.onProgress(sessionId, progress);
                }
            }

            @Override
            public void onEnd(String uid, String path) {
                if (listener != null) {
                    // Example result: {"sessionId":"p1","bussLogExt":"tag","path":"/x/stats"}.
                    listener.onSuccess(result(sessionId, bussLogExt, "path", path));
                }
            }

            @Override
            public void onError(String code, String message) {
                if (listener != null) {
                    // The error text is the JSON with "code", then a space, then the message.
                    listener.onError(result(sessionId, bussLogExt, "code", code) + " " + message);
                }
            }
        });
        Bundle params = LaunchParams.getInstance().getParams();
        Bundle query = new Bundle();
        query.putString("userPhoneId", sessionId);
        // The address is looked up by userPhoneId, which here is the session id.
        String address = PortsHelper.getWsLftsAddress(query);
        Log.info("TraceCloudStats", "traceCloudStats " + sessionId + " " + address);
        // When connect returns false, the listener gets code 5021322 followed by " no address".
        // The new client stays stored until the next call closes it.
        if (!client.connect(address, params.getString("ak"), serverToken, params.getString("aid"), sessionId)
                && listener != null) {
            listener.onError(result(sessionId, bussLogExt, "code", "5021322") + " no address");
        }
    }

    /**
     * putOpt drops a null bussLogExt, and put with a null value removes the key, so a null path or
     * code is left out too.
     */
    private static String result(String sessionId, String bussLogExt, String key, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put("sessionId", sessionId);
            json.putOpt("bussLogExt", bussLogExt);
            json.put(key, value);
        } catch (Exception ignored) {
        }
        return json.toString();
    }
}
