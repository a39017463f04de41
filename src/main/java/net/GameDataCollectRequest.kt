/*
 * Builds a request to the gameData collect path on the common host, decrypted through
 * BaseSdkRequest's response handling.
 */
package net

import com.galravex.telribex.util.TelriBexUrlConstant

class GameDataCollectRequest : BaseSdkRequest() {

    override fun getBaseUrl(): String {
        val url = TelriBexUrlConstant.getCommonHost()
        return url
    }

    override fun getUrl(): String {
        return "/account/df/api/sdk/user/S1000/gameData/collect"
    }
}
