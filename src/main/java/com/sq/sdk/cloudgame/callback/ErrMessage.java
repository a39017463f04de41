/*
 * Decides whether an API error string means the token is invalid, using three checks in order.
 * First it matches the JSON "code" field against a fixed list. Then it looks for the client's
 * localized invalid-token message, which initMessage loads. Last, it looks for either of two codes
 * anywhere in the plain text.
 */
package com.sq.sdk.cloudgame.callback;

import android.content.Context;
import android.text.TextUtils;

import com.galravex.telribex.R;

import org.json.JSONObject;

/**
 * 接口错误的识别：token 失效（HTTP 401、业务码 -401、502401、5021002）。
 */
public final class ErrMessage {
    private static final String[] INVALID_TOKEN_CODES = {"-401", "401", "502401", "5021002"};
    private static String invalidTokenMessage;

    /**
     * 读取客户端的 token 失效提示，init 时调用。
     */
    public static void initMessage(Context context) {
        if (context != null) {
            invalidTokenMessage = context.getString(R.string.streamsdk_dialog_invalid_token_401);
        }
    }

    /**
     * @param message 接口的错误信息，通常为 {"code":..,"message":..}
     */
    public static boolean checkInvalidToken(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        try {
            String code = new JSONObject(message).optString("code");
            for (String invalidCode : INVALID_TOKEN_CODES) {
                if (invalidCode.equals(code)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // 非 JSON 的错误信息按文本判断
        }
        // This check is skipped until initMessage has run with a non-null context, because the
        // message stays null until then.
        if (!TextUtils.isEmpty(invalidTokenMessage) && message.contains(invalidTokenMessage)) {
            return true;
        }
        // Catches codes inside non-JSON text; for example, "error 502401" returns true here.
        return message.contains("5021002") || message.contains("502401");
    }
}
