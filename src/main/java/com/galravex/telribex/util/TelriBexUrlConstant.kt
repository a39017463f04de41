/*
 * Resolves the API and standby hosts from system properties at each call, falling back to
 * CpBaseUrl() for the main host. It also holds the user-centre address that other code assigns.
 */
package com.galravex.telribex.util

/**
 * 接口与H5地址。接口域名默认为 CpBaseUrl，设置项 telribex.host / telribex.standbyHost
 * （系统属性）可将接口与备用域名指向其他主机，例如本机的测试服务。
 */
object TelriBexUrlConstant {

    /** 用户中心H5地址，悬浮球展示时取自登录结果 */
    var h5Url: String? = ""

    @JvmStatic
    fun getCommonHost(): String {
        // The property is read on every call, so setting it later takes effect on the next call.
        return System.getProperty("telribex.host") ?: CpBaseUrl()
    }

    /** 备用域名，未设置时不切换 */
    @JvmStatic
    fun getStandbyHost(): String? {
        return System.getProperty("telribex.standbyHost")
    }
}
