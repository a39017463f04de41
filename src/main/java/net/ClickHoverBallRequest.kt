/*
 * Points the base request at the common host and the clickHoverBall path; decryption is inherited
 * from BaseSdkRequest.
 */
package net

import com.galravex.telribex.util.TelriBexUrlConstant

class ClickHoverBallRequest : BaseSdkRequest() {
    override fun getBaseUrl(): String {
        val url = TelriBexUrlConstant.getCommonHost()
        return url
    }

    override fun getUrl(): String {
        return "/account/df/api/sdk/user/S1000/clickHoverBall"
    }
}
