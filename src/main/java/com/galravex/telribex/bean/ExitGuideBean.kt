package com.galravex.telribex.bean

/**
 *@描述 应用退出引导
 */
data class ExitGuideBean constructor(
    var id: String? = "",
    var applicationId: String? = "",

    /**
     * 退出引导弹窗是否开启
     */
    var isOpen: Int? = 0,

    /**
     * 退出引导弹窗每日最大次数
     */
    var dailyMaxPopTimes: Int? = 0,

    /**
     * 退出引导弹窗页面url
     */
    var pageUrl: String? = "",

    /**
     * 退出引导弹窗页面name
     */
    var pageName: String? = ""
)
