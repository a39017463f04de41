/*
 * Addresses the onlineTimeCheckForPeriod path on the common host and inherits data decryption from
 * BaseSdkRequest.
 */
package net

import com.galravex.telribex.util.TelriBexUrlConstant

class OnlineTimeCheckForPeriodRequest : BaseSdkRequest() {

    override fun getBaseUrl(): String {
        val url = TelriBexUrlConstant.getCommonHost()
        return url
    }

    override fun getUrl(): String {
        return "/account/df/api/sdk/user/S1000/onlineTimeCheckForPeriod"
    }
}
