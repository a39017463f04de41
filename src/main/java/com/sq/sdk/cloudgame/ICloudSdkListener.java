package com.sq.sdk.cloudgame;

import android.app.Activity;

import com.cylara.acsdk.widget.PermissionListener;

/**
 * SDK 消息回调：code 200 为成功，400 为失败，message 为带 "action" 的 JSON。
 * 其余回调默认转为 onMessage(200, ...)，只实现 onMessage 即可收到全部事件。
 */
public interface ICloudSdkListener {
    boolean onMessage(int code, String message);

    /**
     * 云机申请本地权限，返回 true 表示业务层已处理（处理后通过 listener 回传结果）。
     */
    default boolean onCloudAppApplyPermissions(PermissionListener listener, String[] permissions) {
        return false;
    }

    default void onPayment(Activity activity, String message) {
        onMessage(200, message);
    }

    default void onMemberCtrlPermissions(String message) {
        onMessage(200, message);
    }
}
