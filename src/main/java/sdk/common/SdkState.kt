/*
 * Holds process-wide mutable state in a singleton with no synchronization: ids, keys and the
 * current activity, plus server beans such as loginResult, whose uid keys the per-user
 * preferences.
 */
package sdk.common

import android.app.Activity
import com.galravex.telribex.bean.DeviceConsoleGuideDataBean
import com.galravex.telribex.bean.ExitGuideBean
import com.galravex.telribex.bean.ListGameSdkErrorCodeBean
import com.galravex.telribex.bean.SDKLoginResultBean
import com.galravex.telribex.bean.SDKOnlineTimeResultBean
import com.galravex.telribex.bean.ShowSdkFailGuideBean

object SdkState {
    var channelId = ""
    var activity: Activity? = null
    var gameId = ""
    var appId = ""
    var appKey = ""
    var pkgName = ""
    var hideFloatPop = ""
    var floatText = ""
    var exitGuideBean: ExitGuideBean? = null
    var channelJwt = ""
    var channelUid = ""
    var deviceRegionId = ""
    /**
     * Defaults to 5 but is nullable, so callers may see null.
     */
    var popHiddenSeconds: Int? = 5
    var flagK = false
    var flagL = false
    var flagM = false
    /** 绑定手机引导页展示中：用户中心打开时跳转绑定手机页 */
    var showingBindPhoneGuide = false
    var errorCodes: List<ListGameSdkErrorCodeBean>? = null
    var showFailGuide: ShowSdkFailGuideBean? = null
    var deviceConsoleGuide: DeviceConsoleGuideDataBean? = null
    /**
     * Null means no login yet; SdkPrefs then returns 0 and skips writes.
     */
    var loginResult : SDKLoginResultBean? = null
    var onlineTimeResult : SDKOnlineTimeResultBean? = null
}
