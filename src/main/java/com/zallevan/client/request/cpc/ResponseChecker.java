/*
 * check only validates and returns nothing, so the caller reads the body again afterwards. The
 * error code comes from the HTTP status or the reply's code, or is 5021307 when neither gives one.
 */
package com.zallevan.client.request.cpc;

import android.text.TextUtils;

import com.zallevan.client.exception.ForceCloseException;
import com.cylara.utils.AppContext;
import com.sq.api.core.HttpResponse;
import com.galravex.telribex.R;

import org.json.JSONObject;

/**
 * Checks a CPC API reply: it must have arrived, with HTTP 200, and carry code "1". Anything else
 * throws ForceCloseException with the platform's code and message where it sent them.
 */
public final class ResponseChecker {

    private ResponseChecker() {
    }

    public static void check(HttpResponse response) throws Exception {
        // The message is loaded first so that every failure branch has a localised fallback.
        String connectFailed = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
        if (response == null) {
            throw new ForceCloseException(5021307, connectFailed);
        }
        if (response.getStatusCode() != 200) {
            throw new ForceCloseException(response.getStatusCode(),
                    response.getError() != null ? response.getError().toString() : connectFailed);
        }
        String body = response.getBodyByteString();
        if (TextUtils.isEmpty(body)) {
            throw new ForceCloseException(5021307, connectFailed);
        }
        // A body that is not JSON makes this constructor throw a JSONException, which leaves check
        // unchanged.
        JSONObject json = new JSONObject(body);
        String code = json.optString("code");
        if (!"1".equals(code)) {
            int errCode;
            try {
                // A missing code reads as "" and fails to parse. For example, "1002" gives 1002
                // and "fail" gives 5021307.
                errCode = Integer.parseInt(code);
            } catch (NumberFormatException e) {
                errCode = 5021307;
            }
            throw new ForceCloseException(errCode, json.optString("message", connectFailed));
        }
    }
}
