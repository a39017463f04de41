/*
 * Drives two security SDKs for a game session: HTProtect token fetching, role registration and
 * timed report requests, and a FireShieldSdk profile report sent on each role selection. Every
 * HTProtect call sits behind yiDunInitSuccess. FireShield work needs the four credentials stored
 * by onHandleFireShieldSDKInit and a lazily completed initialize, whose waiters queue in
 * fireShieldInitCallbacks. setRoleInfo and setRoleInfoForJH refresh the shared roleToken and
 * currentRoleAccount that later HTProtect report requests read. enterGameReportData starts the
 * single reportTimer, which the short, long and kick paths replace or cancel, and logOutForYiDun
 * tears both SDKs down.
 */
package com.galravex.security

import android.app.Activity
import android.content.Context
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Log
import com.fireshield.sdk.api.FireShieldSdk
import com.fireshield.sdk.config.FireShieldConfig
import com.fireshield.sdk.v2.model.V2ProfileReportRequest
import com.google.gson.Gson
import com.netease.htprotect.HTProtect
import com.galravex.lib.SDKContextHolder
import com.galravex.lib.authentication.LoginModuleInterface
import com.galravex.lib.authentication.SDKServiceUtil
import com.galravex.lib.constant.DeviceInfoConstant
import com.galravex.lib.constant.SDKConstant
import com.galravex.lib.network.net.HttpConstant
import com.galravex.lib.util.GMAppUtil
import com.galravex.lib.util.GMFastClickUtil
import com.galravex.lib.util.MD5Util
import com.galravex.lib.util.deviceutils.GMAppVersionUtils
import com.galravex.security.bean.AlBean
import com.galravex.security.view.BaseDialogHolder
import com.galravex.statistics.StatisManager
import org.json.JSONObject
import shield.core.net.request.InitSecurityRequest
import shield.core.net.request.RoleInfoRequest
import shield.core.net.request.ServerSdkDataRequest
import shield.core.net.request.YiDunDataRequest
import shield.core.net.util.AppLabelResolver
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Timer

object SDKSecurityManager {
    private const val YD_KICK_LOGOUT = "YD_KICK_LOGOUT"

    private const val EXTRA_INFO = "extra_info"

    /**
     * 60000 ms (1 × 60 × 1000); repeat interval of the start-up and short report timers.
     */
    private const val REPORT_PERIOD = 1 * 60 * 1000L
    // 长周期上报间隔
    private val REPORT_PERIOD_LONG: Long by lazy {
        // 600000 ms, ten times REPORT_PERIOD; repeat interval of the long report timer.
        10 * 60 * 1000L
    }


    /**
     * Holds the kick dialog while it is shown; its onDismiss clears it, so the next showKickDialog
     * builds a fresh one.
     */
    var baseDialogHolder: BaseDialogHolder? = null
    /**
     * 5000 ms, used as both the total time and the tick interval of the kick countdown.
     */
    private const val DIALOG_SHOW_TIME = 5L * 1000
    private const val DIALOG_CONTENT = "当前环境异常，5s后自动退出游戏"

    /**
     * True while the long-period timer is active; startPostSceneData and startShortReport set it
     * back to false.
     */
    var currentReportLong = false

    internal const val SUCCESS_COUNT = 3
    /**
     * Reset to zero by startPostSceneData and onHandleKickForYD.
     */
    internal var YiDun_Error_Count = 0

    /**
     * Reset to zero whenever a report timer is started or a kick is handled.
     */
    internal var SHORT_REPORT_SUCCESS_COUNT = 0//上报成功次数
    internal const val MAX_ERROR_COUNT_REPORT = 3//最大失败次数

    internal var productId: String = ""
    /**
     * Business id passed to every HTProtect token request and to HTProtect.setRoleInfo.
     */
    internal var htpBusinessId = ""
    internal var pCheatBusinessId = ""
    internal var gameKey = ""
    internal var serverType = 1
    /**
     * gameplayId and sceneId are the two arguments handed to HTProtect.registerTouchEvent after
     * role info is set.
     */
    private var gameplayId = 100
    private var sceneId = 101
    private const val ROLE_TOKEN = "roleToken"
    /**
     * Every HTProtect call in this object is skipped while this is false.
     */
    internal var yiDunInitSuccess = false
    /**
     * Set only by the standalone initSecurity overload; once true, sendEvent drops every
     * statistics event.
     */
    private var isPureYD = false //是否单独使用易盾

    /**
     * Regenerated on each setRoleInfo or setRoleInfoForJH call and sent under the roleToken key
     * with each HTProtect report request; empty until the first call.
     */
    private var roleToken = ""

    /**
     * Together with fireShieldInitializing this gives three states: idle, in flight, or
     * initialized; only the initialize result, its exception path, stop and
     * onHandleFireShieldSDKInit change them.
     */
    private var fireShieldInitSuccess = false
    private var fireShieldInitializing = false
    /**
     * Fallback uid for report requests when the login service has no user id.
     */
    private var currentRoleAccount = ""
    /**
     * One of the four FireShield credentials, all of which must be non-empty before initialize is
     * attempted.
     */
    private var fireShieldSDKAppId: String? = ""
    private var fireShieldSDKAppSecret: String? = ""
    private var fireShieldSDKBaseUrl: String? = ""
    private var fireShieldSDKTenantId: String? = ""
    /**
     * Waiters for an in-flight initialize; each is invoked once with the outcome and the list is
     * then emptied.
     */
    private val fireShieldInitCallbacks = ArrayList<(Boolean) -> Unit>()

    /**
     * Single shared timer for periodic reports; every method that starts one cancels the previous
     * one first.
     */
    internal var reportTimer: Timer? = null
    /**
     * Sends the profile report at once if FireShield is initialized; otherwise queues a
     * FireShieldReportCallback that sends it when a new or already running initialize succeeds.
     */
    private fun fireShieldSDKReport(
        roleId: String,
        roleName: String,
        roleAccount: String,
        roleServer: String,
        gameId: String,
        deviceIdEncrypt: String,
        roleToken: String,
        jhAppId: String = ""
    ) {
        // Missing credentials end the report here, including when onHandleFireShieldSDKInit has
        // not run or the switch was off.
        if (!isFireShieldConfigReady()) {
            Log.d("SDKConfigure", "火盾SDK未配置或未开启，取消 fireShieldSDKReport")
            return
        }
        if (fireShieldInitSuccess) {
            doFireShieldSDKReport(
                roleId,
                roleName,
                roleAccount,
                roleServer,
                gameId,
                deviceIdEncrypt,
                roleToken,
                jhAppId
            )
            return
        }

        // If an initialize is already running, the callback only joins the queue and no second
        // initialize starts.
        initFireShieldSDK(
            FireShieldReportCallback(
                roleId,
                roleName,
                roleAccount,
                roleServer,
                gameId,
                deviceIdEncrypt,
                roleToken,
                jhAppId
            )
        )
    }

    /**
     * Builds a V2ProfileReportRequest from the role values and app metadata and sends it
     * asynchronously; results and errors are only logged, and any exception while building or
     * sending is caught.
     */
    internal fun doFireShieldSDKReport(
        roleId: String,
        roleName: String,
        roleAccount: String,
        roleServer: String,
        gameId: String,
        deviceIdEncrypt: String,
        roleToken: String,
        jhAppId: String = ""
    ) {
        try {
            val request = V2ProfileReportRequest().apply {
                accountId = roleAccount
                this.roleId = roleId
                this.roleNickname = roleName
                // 应用名依次取 labelRes、nonLocalizedLabel、app_name、系统应用名，最后退回包名
                val context = SDKContextHolder.getContext()
                appName = if (context == null) {
                    ""
                } else {
                    val appPackageName = context.packageName
                    val applicationInfo = context.applicationInfo
                    val resources = context.resources
                    AppLabelResolver.resolveString(resources, applicationInfo.labelRes)
                        ?: AppLabelResolver.resolveLabel(applicationInfo.nonLocalizedLabel)
                        ?: AppLabelResolver.resolveString(
                            resources,
                            resources.getIdentifier("app_name", "string", appPackageName)
                        )
                        ?: AppLabelResolver.resolveLabel(
                            context.packageManager.getApplicationLabel(applicationInfo)
                        )
                        ?: appPackageName
                }
                packageName = HttpConstant.SDK_PACK_NAME
                sdkVersion = "1.4.6.3"
                this.serverId = roleServer
                channelPackage = HttpConstant.SDK_CHANNEL_ID
                ipAddress = DeviceInfoConstant.getIPV6()
                // extJson carries the same five keys as the HTProtect header in setRoleInfo, and
                // LinkedHashMap keeps them in insertion order in the JSON.
                extJson = Gson().toJson(LinkedHashMap<String, String?>().also { map ->
                    map["GameVersion"] = gameId
                    // An empty jhAppId, the default when setRoleInfo calls in, falls back to
                    // HttpConstant.SDK_APPID: jhAppId "" gives AssetVersion = SDK_APPID.
                    if (!TextUtils.isEmpty(jhAppId)) {
                        map["AssetVersion"] = jhAppId
                    } else {
                        map["AssetVersion"] = HttpConstant.SDK_APPID
                    }
                    map["ChannelID"] = SDKConstant.getMAIN_APP_ID()
                    map["deviceID"] = deviceIdEncrypt
                    map["roleToken"] = roleToken
                })
            }
            // data and error are checked independently, so a result carrying both logs both.
            FireShieldSdk.reportProfile(request) { result ->
                result.data?.let {
                    Log.d("SDKConfigure", "火盾SDK fireShieldSDKReport resultRaw=${Gson().toJson(it)}")
                }
                result.error?.let {
                    Log.d(
                        "SDKConfigure",
                        "火盾SDK fireShieldSDKReport error code=${it.code},msg=${it.message}"
                    )
                }
            }
        } catch (e: Exception) {
            Log.d("SDKConfigure", "火盾SDK fireShieldSDKReport Exception")
            e.printStackTrace()
        }
    }

    /**
     * Same four-field test as onHandleFireShieldSDKInit; any null or empty field makes it false.
     */
    private fun isFireShieldConfigReady(): Boolean {
        return !TextUtils.isEmpty(fireShieldSDKAppId) &&
                !TextUtils.isEmpty(fireShieldSDKAppSecret) &&
                !TextUtils.isEmpty(fireShieldSDKBaseUrl) &&
                !TextUtils.isEmpty(fireShieldSDKTenantId)
    }

    /**
     * Keeps to one initialize at a time: a finished success answers the callback at once, a
     * running init only queues it, and otherwise the callback is queued and a new initialize
     * starts.
     */
    private fun initFireShieldSDK(onComplete: ((Boolean) -> Unit)? = null) {
        try {
            if (fireShieldInitSuccess) {
                onComplete?.invoke(true)
                return
            }
            // Queued before the in-flight check, so a caller arriving mid-initialize is still
            // answered by the pending result.
            onComplete?.let { fireShieldInitCallbacks.add(it) }
            if (fireShieldInitializing) {
                Log.d("SDKConfigure", "FireShieldSdk initializing, wait callback")
                return
            }
            // Set before the config is built, so any call arriving while this initialize is
            // pending only queues its callback.
            fireShieldInitializing = true
            val sdkConfig = FireShieldConfig
                .v2Builder(
                    fireShieldSDKAppId!!,
                    fireShieldSDKAppSecret!!,
                    GMAppVersionUtils.getVersionName(SDKContextHolder.getApplicationContext())
                )
                .setDebugEnabled(SDKConstant.isTesting(), FireShieldConfig.LogLevel.DEBUG)
                .setNetworkDumpEnabled(SDKConstant.isTesting())
                .setBaseUrl(fireShieldSDKBaseUrl)
                .setChannel(HttpConstant.SDK_GAME_ID)
                .setSubChannel(HttpConstant.SDK_CHANNEL_ID)
                .setTenantId(fireShieldSDKTenantId)
                .setSdkLanguage("zh-CN")
                .setContext(SDKContextHolder.getApplicationContext())
                .build()
            // If stopFireShieldSDK has already cleared the flag and the queue, this guard skips
            // the state update. fireShieldInitSuccess then stays false, and a successful result
            // stops the SDK again, unless a later initialize has meanwhile brought it up.
            FireShieldSdk.initialize(sdkConfig) { result ->
                if (fireShieldInitializing || fireShieldInitCallbacks.isNotEmpty()) {
                    fireShieldInitializing = false
                    fireShieldInitSuccess = result.isSuccess
                    // The queue is copied and cleared before the callbacks run, so a callback that
                    // calls initFireShieldSDK again adds to an empty list, not the one being
                    // iterated.
                    val callbacks = fireShieldInitCallbacks.toList()
                    fireShieldInitCallbacks.clear()
                    callbacks.forEach { it.invoke(fireShieldInitSuccess) }
                } else if (result.isSuccess && !fireShieldInitSuccess) {
                    try {
                        FireShieldSdk.stop()
                        Log.d("SDKConfigure", "火盾SDK Stop")
                    } catch (e: Exception) {
                        Log.d("SDKConfigure", "火盾SDK Stop Exception")
                        e.printStackTrace()
                    }
                }
                if (result.isSuccess) {
                    result.data?.let {
                        Log.d(
                            "SDKConfigure",
                            "FireShieldSdk initialize callback success action=${it.action}, trustLevel=${it.trustLevel}, fingerprintId=${it.fingerprintId}, source=${it.source}"
                        )
                    } ?: Log.d("SDKConfigure", "FireShieldSdk initialize callback success")
                } else {
                    result.error?.let {
                        Log.d(
                            "SDKConfigure",
                            "FireShieldSdk initialize callback error code=${it.code}, msg=${it.message}, traceId=${it.traceId}"
                        )
                    } ?: Log.d("SDKConfigure", "FireShieldSdk initialize callback error")
                }
            }
        } catch (e: Exception) {
            // A throw while building the config or calling initialize resets both flags and fails
            // every queued waiter, so no FireShieldReportCallback is left waiting.
            fireShieldInitializing = false
            fireShieldInitSuccess = false
            Log.d("SDKConfigure", "FireShieldSdk initialize Exception")
            e.printStackTrace()
            val callbacks = fireShieldInitCallbacks.toList()
            fireShieldInitCallbacks.clear()
            callbacks.forEach { it.invoke(false) }
        }
    }

    /**
     * An hdSwitch of 0 or below enables FireShield, and any positive value disables it.
     * Credentials are stored before the check, so a later fireShieldSDKReport can start init again
     * if this attempt fails.
     */
    internal fun onHandleFireShieldSDKInit(initData: AlBean) {
        if (initData.hdSwitch <= 0) {
            fireShieldSDKAppId = initData.hdAppId
            fireShieldSDKAppSecret = initData.hdAppSecret
            fireShieldSDKBaseUrl = initData.hdBaseUrl
            fireShieldSDKTenantId = initData.hdTenantId
            if (!TextUtils.isEmpty(fireShieldSDKAppId) &&
                !TextUtils.isEmpty(fireShieldSDKAppSecret) &&
                !TextUtils.isEmpty(fireShieldSDKBaseUrl) &&
                !TextUtils.isEmpty(fireShieldSDKTenantId)
            ) {
                // No waiter is passed; reports arriving during this init queue themselves through
                // fireShieldSDKReport.
                initFireShieldSDK()
            } else {
                fireShieldInitializing = false
                fireShieldInitSuccess = false
                Log.d("SDKConfigure", "火盾SDK初始化相关参数为空!")
            }
        } else {
            fireShieldInitializing = false
            fireShieldInitSuccess = false
            Log.d("SDKConfigure", "火盾SDK未开启")
        }
    }

    /**
     * Calls FireShieldSdk.stop only when init had succeeded; in both branches queued waiters are
     * dropped without being invoked, so any pending role report is discarded.
     */
    private fun stopFireShieldSDK() {
        try {
            if (fireShieldInitSuccess) {
                FireShieldSdk.stop()
                fireShieldInitSuccess = false
                fireShieldInitializing = false
                fireShieldInitCallbacks.clear()
                Log.d("SDKConfigure", "火盾SDK Stop")
            } else {
                fireShieldInitializing = false
                fireShieldInitCallbacks.clear()
                Log.d("SDKConfigure", "火盾未成功初始化，跳过火盾退出")
            }
        } catch (e: Exception) {
            Log.d("SDKConfigure", "火盾SDK Stop Exception")
            e.printStackTrace()
        }
    }

    /**
     * Forwards a statistics event unless isPureYD is set; a null or empty message sends the bare
     * event, otherwise the message goes under the extra_info key.
     */
    private fun sendEvent(eventName: String, eventMessage: String? = null) {
        if (isPureYD){
            Log.d("SDKConfigure","sendEvent return,isPureYD!!!")
            return
        }
        if (eventMessage.isNullOrEmpty()) {
            StatisManager.setOnEvent(eventName)
        } else {
            mutableMapOf<String, String>().also {
                it[EXTRA_INFO] = eventMessage
            }.apply {
                StatisManager.setOnEvent(eventName, this)
            }
        }
    }

    internal fun getSMDeviceID(): String {
        return ""
    }

    /**
     * Fetches an HTProtect token and then sends one YiDunDataRequest; a null result or a code
     * other than 200 still sends it with an empty token. The periodic timer starts right away and
     * does not wait for the token callback.
     */
    fun enterGameReportData(roleId: String, roleName: String, serverId: Int) {
        if (!yiDunInitSuccess) {
            Log.d("SDKConfigure", "易盾未成功初始化")
            return
        }
        HTProtect.getTokenAsync(2000, htpBusinessId) { result ->
            if (result != null && result.code == 200) {
                val token: String = result.token
                Log.d("SDKConfigure", "易盾反外挂获取htpToken成功")
                yiDunDataReport(roleId, roleName, serverId, token)
            } else {
                Log.d("SDKConfigure", "易盾反外挂获取htpToken失败")
                yiDunDataReport(roleId, roleName, serverId, "")
            }
        }
        // 开始定时数据上报
        startPostSceneData(roleId, roleName, serverId)
    }

    /**
     * 对齐旧版数据上报至风控SDK逻辑
     */
    private fun startPostSceneData(
        roleId: String,
        roleName: String,
        serverId: Int
    ) {
        // Cancelling first keeps a single live schedule when this runs again for a new role.
        if (reportTimer != null) {
            reportTimer?.cancel()
            reportTimer = null
        }
        reportTimer = Timer()
        Log.d("SDKConfigure", "reportYD start")
        YiDun_Error_Count = 0
        SHORT_REPORT_SUCCESS_COUNT = 0
        currentReportLong = false
        // First run after 1000 ms, then every REPORT_PERIOD (60000 ms); the counters are reset
        // before the task is scheduled.
        reportTimer?.schedule(StartPostSceneDataTask(roleId, roleName, serverId), 1 * 1000, REPORT_PERIOD)
    }

    /**
     * Starts security initialization on the main SDK path; isPureYD is not touched, so statistics
     * events still go out.
     */
    fun initSecurity(context: Context) {
        val request = InitSecurityRequest()
        request.callBack = InitSecurityCallback(context)
        request.sendPostRequest()
    }

    /**
     * Stops the report timer and logs out of HTProtect when it was initialized, then stops
     * FireShield in every case, even when the HTProtect calls threw.
     */
    fun logOutForYiDun() {
        try {
            if (yiDunInitSuccess) {
                if (reportTimer != null) {
                    reportTimer?.cancel()
                    reportTimer = null
                    Log.d("SDKConfigure", "reportYD reportTimer stop!!!")
                }
                HTProtect.unregisterTouchEvent()
                HTProtect.logOut()
                Log.d("SDKConfigure", "易盾反外挂logOut")
            } else {
                Log.d("SDKConfigure", "易盾未成功初始化，跳过易盾退出")
            }
        } catch (e: Exception) {
            Log.d("SDKConfigure", "易盾反外挂logOut Exception")
            e.printStackTrace()
        }
        stopFireShieldSDK()
    }

    /**
     * Dropped when HTProtect is not initialized or when GMFastClickUtil.isYDFastPostData returns
     * true; the token outcome only decides whether mrData holds the token or is empty.
     */
    fun postSceneDataCheck(roleId: String, roleName: String, serverId: Int) {
        if (!yiDunInitSuccess) {
            Log.d("SDKConfigure", "易盾未成功初始化")
            return
        }
        if (GMFastClickUtil.isYDFastPostData()) {
            Log.d("SDKConfigure", "易盾数据上报取消")
            return
        }
        HTProtect.getTokenAsync(2000, htpBusinessId) { result ->
            if (result != null && result.code == 200) {
                val token = result.token
                Log.d("SDKConfigure", "易盾反外挂获取htpToken成功")
                yiDunCheckSecurity(roleId, roleName, serverId, token)
            } else {
                Log.d("SDKConfigure", "易盾反外挂获取htpToken失败")
                yiDunCheckSecurity(roleId, roleName, serverId, "")
            }
        }
    }

    /**
     * Refreshes the role token and account, registers the role with HTProtect together with an
     * immediate security check and touch tracking, then sends the FireShield report whatever the
     * HTProtect state.
     */
    fun setRoleInfo(
        roleId: String,
        roleName: String,
        roleAccount: String,
        roleServer: String,
        serverId: Int,
        gameId: String
    ) {
        currentRoleAccount = roleAccount
        // At time 12345 ms the token is "AndroidSDK12345"; it is stored in the field before any
        // report, so HTProtect and FireShield carry the same value.
        roleToken = "AndroidSDK" + System.currentTimeMillis()
        val headerExtend = JSONObject()
        headerExtend.put("GameVersion", gameId)
        headerExtend.put("AssetVersion", HttpConstant.SDK_APPID)
        headerExtend.put("ChannelID", SDKConstant.getMAIN_APP_ID())
        // "0" is prepended before hashing, so an id of "abc" hashes "0abc"; the same value goes
        // into the HTProtect header and the FireShield deviceID.
        val deviceId: String = MD5Util.md5("0" + DeviceInfoConstant.getID())
        headerExtend.put("deviceID", deviceId)
        headerExtend.put("roleToken", roleToken)
        try {
            if (yiDunInitSuccess) {
                HTProtect.setRoleInfo(
                    htpBusinessId,
                    roleId,
                    roleName,
                    roleAccount,
                    roleServer,
                    serverId,
                    headerExtend.toString()
                )
                Log.d("SDKConfigure", "易盾反外挂setRoleInfo")
                // 在选角（设置角色信息）上报风控平台
                postSceneDataCheck(roleId, roleName, serverId)
                //注册页面触摸事件监听
                HTProtect.registerTouchEvent(gameplayId, sceneId)
            } else {
                Log.d("SDKConfigure", "易盾未成功初始化，跳过易盾选角上报")
            }
        } catch (exception: Exception) {
            Log.d("SDKConfigure", "易盾反外挂setRoleInfo Exception")
            exception.printStackTrace()
        }
        // Runs outside the try, so a failure in the HTProtect block does not stop it; jhAppId is
        // left at its empty default.
        fireShieldSDKReport(
            roleId,
            roleName,
            roleAccount,
            roleServer,
            gameId,
            deviceId,
            roleToken
        )
    }

    /**
     * Same flow as setRoleInfo, except that AssetVersion comes from jhAppId in both the HTProtect
     * header and the FireShield report. With an empty jhAppId the header carries "" while extJson
     * falls back to SDK_APPID.
     */
    fun setRoleInfoForJH(
        roleId: String,
        roleName: String,
        roleAccount: String,
        roleServer: String,
        serverId: Int,
        gameId: String,
        jhAppId: String
    ) {
        currentRoleAccount = roleAccount
        roleToken = "AndroidSDK" + System.currentTimeMillis()
        val headerExtend = JSONObject()
        headerExtend.put("GameVersion", gameId)
        headerExtend.put("AssetVersion", jhAppId)
        headerExtend.put("ChannelID", SDKConstant.getMAIN_APP_ID())
        val deviceId: String = MD5Util.md5("0" + DeviceInfoConstant.getID())
        headerExtend.put("deviceID", deviceId)
        headerExtend.put("roleToken", roleToken)
        try {
            if (yiDunInitSuccess) {
                HTProtect.setRoleInfo(
                    htpBusinessId,
                    roleId,
                    roleName,
                    roleAccount,
                    roleServer,
                    serverId,
                    headerExtend.toString()
                )
                Log.d("SDKConfigure", "易盾反外挂setRoleInfo")
                // 在选角（设置角色信息）上报风控平台
                postSceneDataCheck(roleId, roleName, serverId)
                //注册页面触摸事件监听
                HTProtect.registerTouchEvent(gameplayId, sceneId)
            } else {
                Log.d("SDKConfigure", "易盾未成功初始化，跳过易盾选角上报")
            }
        } catch (exception: Exception) {
            Log.d("SDKConfigure", "易盾反外挂setRoleInfo Exception")
            exception.printStackTrace()
        }
        fireShieldSDKReport(
            roleId,
            roleName,
            roleAccount,
            roleServer,
            gameId,
            deviceId,
            roleToken,
            jhAppId
        )
    }

    /**
     * Replaces the shared timer with a StartLongReportTask that first runs after 1000 ms and then
     * every 600000 ms, and sets currentReportLong.
     */
    internal fun startLongReport(roleId: String, roleName: String, serverId: Int) {
        reportTimer?.run {
            cancel()
            reportTimer = null
        }
        currentReportLong = true
        reportTimer = Timer()
        reportTimer!!.schedule(
            StartLongReportTask(roleId, roleName, serverId),
            1 * 1000,
            REPORT_PERIOD_LONG
        )
        SHORT_REPORT_SUCCESS_COUNT = 0
    }

    /**
     * 每隔一分钟开始上报
     */
    internal fun startShortReport(roleId: String, roleName: String, serverId: Int) {
        // Works like startLongReport but schedules StartShortReportTask every REPORT_PERIOD (60000
        // ms) and clears currentReportLong.
        reportTimer?.run {
            cancel()
            reportTimer = null
        }
        currentReportLong = false
        reportTimer = Timer()
        reportTimer!!.schedule(
            StartShortReportTask(roleId, roleName, serverId),
            1 * 1000,
            REPORT_PERIOD
        )
        SHORT_REPORT_SUCCESS_COUNT = 0
    }

    /**
     * One periodic run: if HTProtect is not initialized, the running timer is cancelled and the
     * schedule ends; otherwise a token is fetched and reportTokenTask sends it, with an empty
     * token on failure.
     */
    internal fun reportTask(roleId: String, roleName: String, serverId: Int) {
        try {
            if (!yiDunInitSuccess) {
                Log.d("SDKConfigure", "易盾未成功初始化 reportYD cancel")
                reportTimer?.cancel()
                return
            }
            HTProtect.getTokenAsync(2000, htpBusinessId) { result ->
                if (result != null && result.code == 200) {
                    val token = result.token
                    Log.d("SDKConfigure", "易盾反外挂获取htpToken成功")
                    reportTokenTask(roleId, roleName, serverId, token)
                } else {
                    Log.d("SDKConfigure", "易盾反外挂获取htpToken失败")
                    reportTokenTask(roleId, roleName, serverId, "")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("SDKConfigure", "易盾 reportYD Exception")
        }
    }

    /**
     * Posts a RoleInfoRequest whose ReportTokenTaskCallback receives the role values; the payload
     * matches yiDunCheckSecurity's.
     */
    private fun reportTokenTask(
        roleId: String,
        roleName: String,
        serverId: Int,
        yiDunHtpToken: String
    ) {
        val request = RoleInfoRequest()
        request.callBack = ReportTokenTaskCallback(roleId, roleName, serverId)
        val loginService: LoginModuleInterface? = SDKServiceUtil.getLoginService()
        var uid = loginService?.getUserId()
        // Falls back to the account from the last setRoleInfo call; if neither is set, uid is sent
        // as "".
        if (uid.isNullOrEmpty()) {
            uid = currentRoleAccount
        }
        mutableMapOf<String, Any>().also {
            it["uid"] = uid ?: ""
            it["roleId"] = roleId
            it["roleName"] = roleName
            it["serverId"] = serverId
            // tsev carries SDKConstant.isTesting(), and deviceToken is always sent empty.
            it["tsev"] = SDKConstant.isTesting()
            //易盾-传入得令牌
            it["mrData"] = yiDunHtpToken
            it[ROLE_TOKEN] = roleToken

            it["deviceToken"] = ""
        }.apply {
            request.sendPostRequest(this)
        }
    }

    /**
     * Same RoleInfoRequest payload as reportTokenTask, but answered by YiDunCheckSecurityCallback,
     * which gets no role values.
     */
    private fun yiDunCheckSecurity(
        roleId: String,
        roleName: String,
        serverId: Int,
        yiDunHtpToken: String
    ) {
        val request = RoleInfoRequest()
        request.callBack = YiDunCheckSecurityCallback()
        val loginService: LoginModuleInterface? = SDKServiceUtil.getLoginService()
        var uid = loginService?.getUserId()
        if (uid.isNullOrEmpty()) {
            uid = currentRoleAccount
        }
        mutableMapOf<String, Any>().also {
            it["uid"] = uid ?: ""
            it["roleId"] = roleId
            it["roleName"] = roleName
            it["serverId"] = serverId
            it["tsev"] = SDKConstant.isTesting()
            //易盾-传入得令牌
            it["mrData"] = yiDunHtpToken
            it[ROLE_TOKEN] = roleToken

            it["deviceToken"] = ""
        }.apply {
            request.sendPostRequest(this)
        }
    }

    /**
     * Posts a YiDunDataRequest with the same fields as reportTokenTask, except that tsev is left
     * out.
     */
    private fun yiDunDataReport(
        roleId: String,
        roleName: String,
        serverId: Int,
        yiDunHtpToken: String
    ) {
        val request = YiDunDataRequest()
        request.callBack = YiDunDataReportCallback()
        val loginService: LoginModuleInterface? = SDKServiceUtil.getLoginService()
        var uid = loginService?.getUserId()
        if (uid.isNullOrEmpty()) {
            uid = currentRoleAccount
        }
        mutableMapOf<String, Any>().also {
            it["uid"] = uid ?: ""
            it["roleId"] = roleId
            it["roleName"] = roleName
            it["serverId"] = serverId
            //易盾-传入得令牌
            it["mrData"] = yiDunHtpToken
            it[ROLE_TOKEN] = roleToken

            it["deviceToken"] = ""
        }.apply {
            request.sendPostRequest(this)
        }
    }


    /**
     * Forwards the sdkData string unchanged to ServerSdkDataRequest, only while HTProtect is
     * initialized.
     */
    internal fun onHandleInit400(sdkData: String) {
        if (!yiDunInitSuccess) {
            Log.d("SDKConfigure", "易盾未成功初始化")
            return
        }
        val request = ServerSdkDataRequest()
        request.callBack = OnHandleInit400Callback()
        request.sendPostRequest(mutableMapOf<String, Any>().also {
            it["sdkData"] = sdkData
        })
    }


    /**
     * Records the kick event, resets both counters, stops and drops the report timer, then logs
     * out through the login service when one is available.
     */
    internal fun onHandleKickForYD() {
        sendEvent(YD_KICK_LOGOUT, YD_KICK_LOGOUT)
        YiDun_Error_Count = 0
        SHORT_REPORT_SUCCESS_COUNT = 0
        reportTimer?.cancel()
        reportTimer = null
        Log.d("SDKConfigure", "reportYD reportTimer stop!!!")
        //Kick
        SDKServiceUtil.getLoginService()?.logout()
    }

    /**
     * SDKContextHolder.getContext() must return an Activity here, or the cast throws. Each call
     * shows the dialog and starts its own 5000 ms countdown, whose onFinish runs
     * onHandleKickForYD.
     */
    internal fun showKickDialog() {
        if (baseDialogHolder == null) {
            baseDialogHolder = BaseDialogHolder(SDKContextHolder.getContext() as Activity)
            baseDialogHolder?.setDialogHolderCallback(object : BaseDialogHolder.DialogHolderCallback{
                // 当对话关闭成功
                override fun onDismiss() {
                    baseDialogHolder = null
                }
            })

        }
        // 展示弹窗
        baseDialogHolder?.show(DIALOG_CONTENT)
        // onTick does nothing; only the finish after about 5000 ms has an effect.
        object : CountDownTimer(DIALOG_SHOW_TIME, DIALOG_SHOW_TIME) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                onHandleKickForYD()
            }
        }.start()
    }

    /**
     * 易盾单独接入
     */
    fun initSecurity(
        gameActivity: Activity,
        gameId: String,
        appId: String,
        appKey: String,
        channel: String,
        isOutMainInit: Boolean = false
    ) {
        // Marks standalone HTProtect mode, which makes sendEvent drop every statistics event from
        // here on.
        isPureYD = true
        SDKContextHolder.setSDKContext(gameActivity)
        // These HttpConstant globals are set before the request is sent; the FireShield config and
        // report read SDK_PACK_NAME, SDK_CHANNEL_ID, SDK_GAME_ID and SDK_APPID from the same
        // fields.
        HttpConstant.SDK_PACK_NAME = GMAppUtil.getAppName(gameActivity)
        HttpConstant.SDK_CHANNEL_ID = channel
        HttpConstant.SDK_SHA1Key = appKey
        HttpConstant.SDK_APPID = appId
        HttpConstant.SDK_GAME_ID = gameId
        val request = InitSecurityRequest()
        // isOutMainInit, false by default, and the activity are handed to
        // InitSecurityOutMainCallback.
        request.callBack = InitSecurityOutMainCallback(isOutMainInit, gameActivity)
        request.sendPostRequest()
    }

}
