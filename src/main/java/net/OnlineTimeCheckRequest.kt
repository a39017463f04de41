/*
 * Uses the common host plus the onlineTimeCheck path, leaving response decryption and caching to
 * BaseSdkRequest.
 */
package net

import com.galravex.telribex.util.TelriBexUrlConstant

class OnlineTimeCheckRequest : BaseSdkRequest() {
    override fun getBaseUrl(): String {
        val url = TelriBexUrlConstant.getCommonHost()
        return url
    }

    override fun getUrl(): String {
        return "/account/df/api/sdk/user/S1000/onlineTimeCheck"
    }
}
