package net

import com.galravex.telribex.util.TelriBexUrlConstant

/**
 * This path is under telribex rather than account, on the same host.
 */
class SdkErrorCodeListRequest : BaseSdkRequest() {

    override fun getBaseUrl(): String {
        val url = TelriBexUrlConstant.getCommonHost()
        return url
    }

    override fun getUrl(): String {
        return "/cloudphone/pt/api/sdk/guideTraffic/S1031/listGameSdkErrorCode"
    }
}
