package com.zallevan.client.api;

/**
 * The cloud-share (shared device) requests handed to HttpApiDispatch.reqCloudShareApi.
 */
public enum CloudShareApiType {

    // 主控审核观众的控制权申请
    SHARE_API_TYPE_MASTER_AUTH_REVIEW,

    // 主控收回观众的控制权
    SHARE_API_TYPE_MASTER_CANCEL_PERMISSION,

    // 观众放弃自己的控制权
    SHARE_API_TYPE_AUDIENCE_CLOSE_PERMISSION
}
