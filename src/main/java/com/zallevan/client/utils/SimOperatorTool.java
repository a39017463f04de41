package com.zallevan.client.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cylara.utils.Log;

/**
 * Names the carrier of the SIM, as the "isp" of a cloud phone's port maps: CMCC, CUCC or CTCC.
 */
public class SimOperatorTool {
    private static final String TAG = "SimOperatorTool";

    /**
     * @param specified the carrier the launch names, used when the SIM's is not known
     * @return the carrier name, or "" when neither is known
     */
    public static String getSimOperatorName(Context context, String specified) {
        String name = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm == null ? null : tm.getSimOperator();
            if (!TextUtils.isEmpty(operator)) {
                switch (operator) {
                    case "46000":
                    case "46002":
                    case "46004":
                    case "46007":
                    case "46008":
                        name = "CMCC";
                        break;
                    case "46001":
                    case "46006":
                    case "46009":
                        name = "CUCC";
                        break;
                    case "46003":
                    case "46005":
                    case "46011":
                        name = "CTCC";
                        break;
                    default:
                        break;
                }
            }
            Log.info(TAG, "sim operator " + operator + " -> " + name);
        } catch (Exception e) {
            Log.error(TAG, "getSimOperatorName error " + e);
        }
        if (TextUtils.isEmpty(name) && specified != null) {
            name = specified;
        }
        return name;
    }
}
