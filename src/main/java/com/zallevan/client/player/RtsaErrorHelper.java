package com.zallevan.client.player;

import android.text.TextUtils;

import com.cylara.acsdk.adapter.AcsPlayer;

/**
 * 识别 RTSA 播放器上报的错误 (code 6 / -998, 消息中带 "RTSA")
 */
public final class RtsaErrorHelper {

    private RtsaErrorHelper() {
    }

    public static class Holder {
        private static final RtsaErrorHelper INSTANCE = new RtsaErrorHelper();
    }

    public static RtsaErrorHelper getInstance() {
        return Holder.INSTANCE;
    }

    private static boolean isRtsaError(int code, AcsPlayer.AcsArgs args, String detail) {
        String msg = args == null ? null : args.msg;
        return (code == 6 || code == -998) && !TextUtils.isEmpty(msg) && msg.contains("RTSA")
                && msg.contains(detail);
    }

    /**
     * The RTSA server answered 501: the stream is started again through autostream.
     */
    public boolean isRtsa501AutoStreamRetry(int code, AcsPlayer.AcsArgs args) {
        return isRtsaError(code, args, "501");
    }

    /**
     * The RTSA server refused a second login of the same user (server code 1011).
     */
    public boolean isDuplicatedUser(int code, AcsPlayer.AcsArgs args) {
        return isRtsaError(code, args, "1011");
    }
}
