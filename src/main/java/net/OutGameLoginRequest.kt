/*
 * Targets the outGameLogin path on the common host; the inherited logic decrypts the response
 * data.
 */
package net

import com.galravex.telribex.util.TelriBexUrlConstant

class OutGameLoginRequest : BaseSdkRequest() {
    override fun getBaseUrl(): String {
        val url = TelriBexUrlConstant.getCommonHost()
        return url
    }

    override fun getUrl(): String {
        return "/account/pb/api/sdk/user/S1000/outGameLogin"
    }
}
