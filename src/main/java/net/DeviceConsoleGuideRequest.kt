/*
 * Combines the common host with the getDeviceConsoleGuideData path; the parent BaseSdkRequest
 * handles response decoding.
 */
package net

import com.galravex.telribex.util.TelriBexUrlConstant

class DeviceConsoleGuideRequest : BaseSdkRequest() {

    override fun getBaseUrl(): String {
        return TelriBexUrlConstant.getCommonHost()
    }

    override fun getUrl(): String {
        return "/cloudphone/pt/api/sdk/guideTraffic/S1031/getDeviceConsoleGuideData"
    }
}
