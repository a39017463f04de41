/*
 * Targets the common host with the isBindPhone path; BaseSdkRequest decrypts the response's data
 * field.
 */
package net

import com.galravex.telribex.util.TelriBexUrlConstant

/**
 * 检测是否绑定手机号
 */
class BindPhoneCheckRequest : BaseSdkRequest() {

    override fun getBaseUrl(): String {
        return TelriBexUrlConstant.getCommonHost()
    }

    override fun getUrl(): String {
        return "/cloudphone/pt/api/sdk/guideTraffic/S1031/isBindPhone"
    }
}
