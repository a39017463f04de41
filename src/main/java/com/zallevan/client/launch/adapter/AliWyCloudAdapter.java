/*
 * Keeps each user's Ali gateway tickets, stored as a JSON array string, both in memory and in
 * private SharedPreferences, and turns them into gateway setup data and per-user socket models.
 * init is meant to run first: it binds the preferences, reloads stored tickets, registers those
 * users as Ali suppliers and builds their socket models. pushAliWyTicket stores and persists a
 * fresh ticket. aliGatewaySetup later feeds that ticket to the gateway singleton, writes the
 * resulting address and port into the launch bundle, and builds the model that getAliGwWssPort and
 * getAliGwWssSocket read. Gateway errors are translated into client error codes, and code 7100
 * also drops the stored ticket and license.
 */
package com.zallevan.client.launch.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.ExceptionErrorLogHelper;
import com.zallevan.client.api.SupplierType;
import com.zallevan.client.api.dispatch.DispatchConcatLogHelper;
import com.zallevan.client.cache.PlayerLicenseCache;
import com.zallevan.client.cache.SpCacheManager;
import com.zallevan.client.launch.PlayerLauncher;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.trace.ElkCpcStreamTracer;
import com.zallevan.client.utils.SpUtils;
import com.cylara.acsdk.adapter.AliwyGateway;
import com.cylara.utils.Log;

import java.net.Socket;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * ali 云网关协议对接转换类
 */
public class AliWyCloudAdapter {

    /**
     * Socket models keyed by user id, each loaded from that user's ticket JSON. The port and
     * socket getters read this map without locking, which is why it is a concurrent map.
     */
    private final Map<String, AliwyGateway.Tickets> socketModelMap = new ConcurrentHashMap<>();

    /**
     * User id to ticket JSON array string. saveTicketsToSp writes this map to preferences and init
     * rebuilds it from them.
     */
    private final Map<String, String> ticketMap = new ConcurrentHashMap<>();

    /**
     * Stays null until init runs, and saveTicketsToSp writes nothing while it is null.
     */
    private SharedPreferences sharedPreferences;

    /**
     * User ids registered as Ali suppliers. Entries are only ever added, and removeTicket does not
     * clear them, so isSupplierTypeAliWy keeps reporting true for an id after its ticket is
     * removed.
     */
    private Set<String> supplierAliWyPhoneIds = new HashSet<>();

    /**
     * An empty map is written as an empty array, so a removed last ticket does not come back on
     * the next init. Entries whose user id or ticket is empty are skipped. Nothing is written
     * before init has set the preferences.
     */
    private synchronized void saveTicketsToSp() {
        try {
            if (sharedPreferences != null) {
                JSONObject jsonObject;
                JSONArray jsonArray = new JSONArray();
                for (Map.Entry<String, String> entry : ticketMap.entrySet()) {
                    if (entry != null) {
                        try {
                            jsonObject = new JSONObject();
                            String userPhoneId = entry.getKey();
                            String tickets = entry.getValue();
                            // An entry with an empty id or ticket is left out of the saved array
                            // but stays in the in-memory map.
                            if (!TextUtils.isEmpty(userPhoneId) && !TextUtils.isEmpty(tickets)) {
                                jsonObject.put("userPhoneId", userPhoneId);
                                jsonObject.put("tickets", tickets);
                                jsonArray.put(jsonObject);
                            }
                        } catch (JSONException jsonException) {
                            Log.error("AliWyCloudAdapter", "saveToSpData jsonObject error  " + jsonException);
                        }
                    }
                }
                String json = jsonArray.toString();
                if (sharedPreferences != null && !TextUtils.isEmpty(json)) {
                    SpCacheManager.getInstance().saveSpValue(true, sharedPreferences, "aliWyGatewayTickets", json);
                }
                Log.info("AliWyCloudAdapter", "saveToSpData END jsonArray size " + jsonArray.length());
            }
        } catch (Exception exception) {
            Log.error("AliWyCloudAdapter", "saveToSpData error  " + exception);
        }
    }

    public synchronized void addSupplierTypeAliWy(String userPhoneId) {
        DispatchConcatLogHelper.logConcatStrings("addSupplierTypeAliWy userPhoneId ", userPhoneId, "AliWyCloudAdapter");
        // Adding an id twice has no effect because this is a set.
        supplierAliWyPhoneIds.add(userPhoneId);
    }

    public synchronized String getTicket(String userPhoneId) {
        return ticketMap.get(userPhoneId);
    }

    public synchronized boolean isSupplierTypeAliWy(String userPhoneId) {
        boolean isAliWy = false;
        // True if the id was registered or still holds a non-empty ticket. An id loaded by init
        // satisfies both conditions.
        if (supplierAliWyPhoneIds.contains(userPhoneId) || !TextUtils.isEmpty(getTicket(userPhoneId))) {
            isAliWy = true;
        }
        Log.info("AliWyCloudAdapter", "isSupplierTypeAliWy userPhoneId " + userPhoneId + " isAliWy " + isAliWy);
        return isAliWy;
    }

    public boolean checkIsAliGateway(Bundle bundle) {
        if (bundle != null) {
            // A missing key reads as -1, which is then compared against ALI_EDG_CLOUD's value.
            int supplierType = bundle.getInt("supplierType", -1);
            boolean ret = supplierType == SupplierType.ALI_EDG_CLOUD.getValue();
            if (ret) {
                Log.info("AliWyCloudAdapter", "checkIsAliGateway true");
                return true;
            }
        }
        Log.info("AliWyCloudAdapter", "checkIsAliGateway false");
        return false;
    }

    public synchronized void removeTicket(String userPhoneId) {
        // Only the ticket is dropped; the stored array is then rewritten in full. The socket model
        // and supplier registration for the id remain.
        ticketMap.remove(userPhoneId);
        saveTicketsToSp();
    }

    /**
     * Replaces the gateway's error listener. aliGatewaySetup calls this on every setup that has a
     * ticket.
     */
    private void setupGatewayCallback() {
        Log.debug("AliWyCloudAdapter", "onAliWySetupCallback start ");
        AliwyGateway.getInstance().setErrorListener(new AliwyGateway.ErrorListener() {
            @Override
            public void onError(int code, String desc) {
                Log.error("AliWyCloudAdapter", "onGatewayError error " + code + " reason " + desc);
                // gateway error codes are mapped to the client's error codes
                switch (code) {
                    // 7100 first clears the ticket and license for the bundle of the last launch,
                    // then, after the block, maps to 5021335 like the other cases.
                    case 7100: {
                        Bundle bundle = PlayerLauncher.getInstance().getCachedBundle();
                        if (bundle != null) {
                            Log.info("AliWyCloudAdapter", "onGatewayError 7100 removeLicense ");
                            // Runs on the gateway's callback thread and takes this instance's lock
                            // through removeTicket.
                            removeTicket(bundle.getString("userPhoneId"));
                            PlayerLicenseCache.getInstance().clean(bundle);
                        }
                    }
                    code = 5021335;
                    break;
                    case 7101:
                        code = 5021336;
                        break;
                    case 7102:
                        code = 5021337;
                        break;
                    case 7103:
                        code = 5021338;
                        break;
                    case 7104:
                        code = 5021339;
                        break;
                    default:
                        break;
                }
                CloudAppClientInternal.notifyGatewayError(code, desc);
            }
        });
    }

    private AliWyCloudAdapter() {

    }

    public static class SingletonHolder {
        /**
         * Created when the holder class is first loaded, which happens on the first getInstance
         * call.
         */
        private static final AliWyCloudAdapter INSTANCE = new AliWyCloudAdapter();

        public static AliWyCloudAdapter getInstance() {
            return INSTANCE;
        }
    }

    public static final AliWyCloudAdapter getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Returns 0 when the user has no model or getPort throws. This reads index 1 from the per-user
     * model, whereas aliGatewaySetup reads index 0 from the gateway singleton.
     */
    public int getAliGwWssPort(String userPhoneId) {
        int aliWyPort = 0;
        try {
            AliwyGateway.Tickets socketModel = socketModelMap.get(userPhoneId);
            if (socketModel != null) {
                aliWyPort = socketModel.getPort(1);
                Log.info("AliWyCloudAdapter", "getAliGwWssPort success userPhoneId = " + userPhoneId + ", port " + aliWyPort);
            }
        } catch (Exception exception) {
            ExceptionErrorLogHelper.appendMessageAndLogError(exception, new StringBuilder("getAliGwWssPort error "), "AliWyCloudAdapter");
        }
        return aliWyPort;
    }

    /**
     * Returns true only for an Ali gateway bundle with a non-empty user id that has no ticket. A
     * null bundle, another supplier or a missing id all give false, so false does not mean a
     * ticket exists.
     */
    public synchronized boolean checkTicketsIsNotExist(Bundle bundle) {
        if (bundle == null) {
            Log.error("AliWyCloudAdapter", "checkTicketsIsNotExist bundle is null");
            return false;
        }
        boolean isAliGateway = checkIsAliGateway(bundle);
        if (isAliGateway) {
            String userPhoneId = bundle.getString("userPhoneId");
            if (!TextUtils.isEmpty(userPhoneId)) {
                boolean isNotExist = TextUtils.isEmpty(getTicket(userPhoneId));
                Log.info("AliWyCloudAdapter", "checkAliTicketsIsNotExist userPhoneId " + userPhoneId + " isNotExist " + isNotExist);
                return isNotExist;
            }
        }
        return false;
    }

    /**
     * Each call opens a new socket through the model's connect(15000). It returns null when the
     * user has no model or the connect throws.
     */
    public Socket getAliGwWssSocket(String userPhoneId) {
        Socket aliWySocket = null;
        try {
            AliwyGateway.Tickets socketModel = socketModelMap.get(userPhoneId);
            if (socketModel != null) {
                aliWySocket = socketModel.connect(15000);
                Log.info("AliWyCloudAdapter", "getAliGwWssSocket success userPhoneId = " + userPhoneId);
            }
        } catch (Exception exception) {
            ExceptionErrorLogHelper.appendMessageAndLogError(exception, new StringBuilder("getAliGwWssSocket error "), "AliWyCloudAdapter");
        }
        return aliWySocket;
    }

    public void init(Context context) {
        try {
            Log.info("AliWyCloudAdapter", "init aliWyTickets start");
            // Clearing first keeps a repeated init from holding entries that are no longer stored.
            // The socket models and supplier ids are not cleared.
            ticketMap.clear();
            // The preferences file name is the app package name with a fixed suffix, so each app
            // has its own cache.
            String spName = context.getPackageName() + "_aliWyCache";
            sharedPreferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
            String aliTicketsSp = SpCacheManager.getInstance().getSpValue(true, sharedPreferences, "aliWyGatewayTickets");
            Log.info("AliWyCloudAdapter", "init aliWyTickets empty ? " + TextUtils.isEmpty(aliTicketsSp));
            if (!TextUtils.isEmpty(aliTicketsSp)) {
                JSONArray jsonArray;
                // A parse error or a missing key throws out of the loop into the catch. Entries
                // read before that point stay loaded.
                jsonArray = new JSONArray(aliTicketsSp);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null) {
                        String userPhoneId = jsonObject.getString("userPhoneId");
                        String tickets = jsonObject.getString("tickets");
                        ticketMap.put(userPhoneId, tickets);
                        // Reads the same key again, so the id registered here equals userPhoneId.
                        addSupplierTypeAliWy(jsonObject.getString("userPhoneId"));
                        createWssSocketModel(userPhoneId, tickets);
                    }
                }
            }
            Log.info("AliWyCloudAdapter", "init aliWyTickets end");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isAliEdgSupplierType(int supplierType) {
        // Same test as checkIsAliGateway, but on a raw value instead of a bundle.
        return supplierType == SupplierType.ALI_EDG_CLOUD.getValue();
    }

    public synchronized boolean aliGatewaySetup(Bundle bundle) {
        try {
            // Runs before the supplier check, so every call passes null to the gateway, even for a
            // non-Ali bundle or a user without a ticket.
            AliwyGateway.getInstance().setup((JSONArray) null);
            boolean ret = false;
            if (checkIsAliGateway(bundle)) {
                JSONArray jsonArray;
                String userPhoneId = bundle.getString("userPhoneId");
                String deviceId = bundle.getString("deviceId");
                boolean isCacheLaunch = bundle.getBoolean("cacheLaunch");
                String tickets = getTicket(userPhoneId);
                Log.info("AliWyCloudAdapter", "aliGatewaySetup isCacheLaunch " + isCacheLaunch + ", tickets is not null ? " + TextUtils.isEmpty(tickets));
                if (!TextUtils.isEmpty(tickets)) {
                    Log.debug("AliWyCloudAdapter", "aliGatewaySetup tickets --- START ---");
                    // The error listener is set before the tickets are handed to the gateway.
                    setupGatewayCallback();
                    jsonArray = new JSONArray(tickets);
                    AliwyGateway.getInstance().setup(jsonArray);
                    String aliWyAddress = AliwyGateway.getInstance().getGatewayAddress();
                    int aliWyPort = AliwyGateway.getInstance().getPort(0);
                    // The bundle is changed in place: the gateway address and its port at index 0
                    // are stored under "address" and "aport" for the rest of the launch.
                    bundle.putString("address", aliWyAddress);
                    bundle.putInt("aport", aliWyPort);
                    ElkCpcStreamTracer.getInstance().markStep(ElkCpcStreamTracer.StreamingSteps.LAUNCH_ALIWY_SETUP, bundle, 5021333, "success");
                    // Rebuilt on every successful setup, so the per-user model always matches the
                    // ticket just used.
                    createWssSocketModel(userPhoneId, tickets);
                    // Only a fresh launch saves the bundle through PlayerLicenseCache and records
                    // the user's address, the wss port at index 1 of the model just built, and the
                    // device id. A cache launch skips both.
                    if (!isCacheLaunch) {
                        PlayerLicenseCache.getInstance().save(bundle, bundle);
                        SpUtils.addUserPhoneInfo(userPhoneId, bundle.getString("address"), getAliGwWssPort(userPhoneId), deviceId);
                    }
                    ret = true;
                } else {
                    Log.error("AliWyCloudAdapter", "aliGatewaySetup tickets is null");
                    ElkCpcStreamTracer.getInstance().markStep(ElkCpcStreamTracer.StreamingSteps.LAUNCH_ALIWY_SETUP, bundle, 5021333, "failed ticket is empty");
                }
            }
            // False for a non-Ali bundle or an empty ticket; the catch below also returns false
            // after any exception.
            return ret;
        } catch (Exception e) {
            Log.error("AliWyCloudAdapter", new StringBuilder("aliGatewaySetup error ").append(e.getMessage()).toString());
            ElkCpcStreamTracer.getInstance().markStep(ElkCpcStreamTracer.StreamingSteps.LAUNCH_ALIWY_SETUP, bundle, 5021333, "failed");
            return false;
        }
    }

    /**
     * A null tickets array does nothing. A null bundle throws inside the try and is only logged. A
     * new array replaces the user's earlier ticket. No socket model is built here; aliGatewaySetup
     * builds it later.
     */
    public synchronized void pushAliWyTicket(Bundle bundle, JSONArray tickets, String deviceId, String instanceId) {
        if (tickets != null) {
            try {
                Log.info("AliWyCloudAdapter", "pushAliWyTicket tickets --- START ---");
                String aliTickets = tickets.toString();
                String userPhoneId = bundle.getString("userPhoneId");
                ticketMap.put(userPhoneId, aliTickets);
                Log.info("AliWyCloudAdapter", "pushAliWyTicket tickets --- END ---");
                saveTicketsToSp();
                addSupplierTypeAliWy(userPhoneId);
            } catch (Exception e) {
                ExceptionErrorLogHelper.appendMessageAndLogError(e, new StringBuilder("pushAliWyTicket error "), "AliWyCloudAdapter");
            }
        }
    }

    /**
     * The model is stored only after load succeeds, so a bad ticket leaves the user's previous
     * model in place. An empty id or ticket is only logged.
     */
    private void createWssSocketModel(String userPhoneId, String tickets) {
        try {
            Log.info("AliWyCloudAdapter", "Rowan createWssSocketModel userPhoneId = " + userPhoneId);
            if (!TextUtils.isEmpty(userPhoneId) && !TextUtils.isEmpty(tickets)) {
                JSONArray jsonArray;
                jsonArray = new JSONArray(tickets);
                AliwyGateway.Tickets socketModel = new AliwyGateway.Tickets();
                socketModel.load(userPhoneId, jsonArray);
                Log.info("AliWyCloudAdapter", "createWssSocketModel success userPhoneId = " + userPhoneId);
                socketModelMap.put(userPhoneId, socketModel);
            } else {
                Log.error("AliWyCloudAdapter", "createWssSocketModel error userPhoneId is null or tickets is null");
            }
        } catch (Exception exception) {
            ExceptionErrorLogHelper.appendMessageAndLogError(exception, new StringBuilder("createWssSocketModel error "), "AliWyCloudAdapter");
        }
    }
}
