/*
 * Sends to the sdkLogin path on the common host; decryption of the reply comes from
 * BaseSdkRequest.
 */
package net

import com.galravex.telribex.util.TelriBexUrlConstant

class SdkLoginRequest : BaseSdkRequest() {

    override fun getBaseUrl(): String {
        val url = TelriBexUrlConstant.getCommonHost()
        return url
    }

    override fun getUrl(): String {
        return "/account/pb/api/sdk/user/S1000/sdkLogin"
    }
}
