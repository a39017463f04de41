package com.galravex.telribex.bean

/**
 * sdk启动失败引导配置
 */
data class ShowSdkFailGuideBean(
    var showSdkFailGuide: Boolean = false,
    var errorPageUrl: String = "",
    var pullSdkFailBindPhonePageUrl: String = ""
)
