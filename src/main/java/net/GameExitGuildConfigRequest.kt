/*
 * Fetches the exit guide configuration from the getGameExitGuildConfig path on the common host;
 * BaseSdkRequest decrypts the data field.
 */
package net

import com.galravex.telribex.util.TelriBexUrlConstant

/**
 *    退出引导配置
 */
class GameExitGuildConfigRequest : BaseSdkRequest() {
    override fun getBaseUrl(): String {
        val url = TelriBexUrlConstant.getCommonHost()
        return url
    }

    override fun getUrl(): String {
        return "/account/pb/api/sdk/user/S1011/getGameExitGuildConfig"
    }
}
