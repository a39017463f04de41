/*
 * Mutable holder for online time values, where open starts at -1, the other numbers at zero and
 * the strings empty.
 */
package com.galravex.telribex.bean

/**
 *@描述 sdk 在线时长 bean
 */
class SDKOnlineTimeResultBean {

    // 在线时长，单位分钟
    var onlineMinute: Int? = 0

    // 是否开启
    var open: Int? = -1

    // 显示图标所需的分钟数
    var showIconNeedMinute: Int? = 0

    // 支付标识
    var payTag: String? = ""

    // 开启原因
    var openReason: String? = ""

    /**
     * Written by hand because a plain class gets no generated toString.
     */
    override fun toString(): String {
        return "SDKOnlineTimeResultBean(onlineMinute=$onlineMinute, open=$open, showIconNeedMinute=$showIconNeedMinute, payTag=$payTag, openReason=$openReason)"
    }

}
