/*
 * Queries the game-launch-failure guide popup path on the common host; BaseSdkRequest decrypts the
 * response's data field.
 */
package net

import com.galravex.telribex.util.TelriBexUrlConstant

/**
 *    游戏拉起失败引导弹窗
 */
class GamePullFailGuideRequest : BaseSdkRequest() {

    override fun getBaseUrl(): String {
        return TelriBexUrlConstant.getCommonHost()
    }

    override fun getUrl(): String {
        return "/cloudphone/pt/api/sdk/guideTraffic/S1031/getGamePullSdkFailGuideShow"
    }
}
