/*
 * Mutable data holder whose defaults leave the guide button and reward tag hidden, texts and links
 * empty, and trial duration zero.
 */
package com.galravex.telribex.bean

data class DeviceConsoleGuideDataBean(
    //是否展示引导按钮
    var btnShow: Boolean = false,
    //是否可以领取绑定手机奖励
    var canReceiveBindReward: Boolean = false,
    //是否已经绑定了手机
    var hasBoundPhone: Boolean = false,
    //是否展示奖励标识
    var rewardTagShow: Boolean = false,

    var freeTrialDuration: Int? = 0,
    //绑定手机页面跳转链接
    var bindPhonePageUrl: String? = "",

    //打开体验云机页面跳转链接
    var openAppPageUrl: String? = "",

    var btnText: String? = "",
    var tagText: String? = ""
)
