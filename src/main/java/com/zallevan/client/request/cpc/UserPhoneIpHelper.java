package com.zallevan.client.request.cpc;

import android.os.Bundle;

import com.zallevan.client.utils.SpUtils;
import com.cylara.utils.Log;

import org.json.JSONObject;

/**
 * Takes the address of a cloud phone from the CPC phone/ip reply.
 */
public final class UserPhoneIpHelper {

    private UserPhoneIpHelper() {
    }

    /**
     * Writes address, aport, deviceId and supplierType of data into bundle and remembers the
     * address of the bundle's userPhoneId.
     */
    public static void applyData(Bundle bundle, JSONObject data) {
        String userPhoneId = bundle.getString("userPhoneId");
        String address = data.optString("address");
        int aport = data.optInt("aport");
        String deviceId = data.optString("deviceId");
        bundle.putString("address", address);
        bundle.putInt("aport", aport);
        bundle.putString("deviceId", deviceId);
        bundle.putInt("supplierType", data.optInt("supplierType"));
        Log.info("UserPhoneIpHelper", "applyData userPhoneId " + userPhoneId + ", aport " + aport + ", deviceId " + deviceId);
        SpUtils.addUserPhoneInfo(userPhoneId, address, aport, deviceId);
    }
}
