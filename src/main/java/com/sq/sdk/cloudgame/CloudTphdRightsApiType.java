/*
 * Operations for same-screen room rights, picked by the caller of requestTphdApi.
 */
package com.sq.sdk.cloudgame;

/**
 * 同屏房间权限接口类型，见 CloudSdk.requestTphdApi。
 */
public enum CloudTphdRightsApiType {
    RIGHTS_ADD,
    RIGHTS_APPLY,
    RIGHTS_AUDIT,
    RIGHTS_GRANT,
    RIGHTS_CANCEL,
    RIGHTS_ROOM_CLOSE,
    RIGHTS_VISITOR_EXIT,
    RIGHTS_ROOM_REFRESH
}
