/*
 * Connects a host game to a cloud-phone service and keeps all of that state in one singleton. The
 * flow runs in this order: init reads the asset config, then sends one of two login requests whose
 * InitCallback continues the setup. initCloudSDK configures CloudSdk, and checkStartCloudApp then
 * startCloudApp launch a device with custom float, loading and dialog settings. Cloud messages
 * arrive in onHandleMessage, which refreshes popups, reports restarts or matches error codes to a
 * guide or failure popup. Report methods add common user and game fields and pass through
 * eventDataReport, which holds events in unReportMap until SDKConfigure_inited is true. Timers,
 * popups and SdkState fields are shared across these calls, and finishCloudSDK tears them down.
 */
package com.galravex.telribex

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.util.Size
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.sq.sdk.cloudgame.BusinessInfo
import com.sq.sdk.cloudgame.CloudSdk
import com.sq.sdk.cloudgame.CloudSdkSuper
import com.sq.sdk.cloudgame.CloudType
import com.sq.sdk.cloudgame.DialogUIConfig
import com.sq.sdk.cloudgame.FloatUIConfig
import com.sq.sdk.cloudgame.ICloudSdkApi
import com.sq.sdk.cloudgame.LoadingUIConfig
import com.sq.sdk.cloudgame.SdkConfig
import com.sq.sdk.cloudgame.StartConfig
import com.sq.sdk.cloudgame.ui.CloudPlayerActivity
import com.galravex.telribex.bean.SDKLoginResultBean
import com.galravex.telribex.callback.CloudExitGuideCallback
import com.galravex.telribex.callback.TelriBexInitCallback
import com.galravex.telribex.callback.SendDataToSDKCallback
import com.galravex.telribex.view.CloudGameAfkWebPop
import com.galravex.telribex.view.CloudGameFailedConfigurationWebPop
import com.galravex.telribex.view.CloudGameFailedConfigurationPop
import com.galravex.telribex.view.TelriBexFloatPopup
import com.galravex.telribex.view.CustomizeLoadingView
import com.galravex.telribex.view.PortraitFullPop
import com.galravex.lib.util.GMToastUtils
import com.galravex.statistics.SDKConfigure
import com.galravex.statistics.StatisManager

import java.nio.charset.Charset
import java.util.Calendar
import java.util.Timer
import java.util.concurrent.atomic.AtomicBoolean

import net.SdkLoginRequest
import net.OutGameLoginRequest
import net.GameExitGuildConfigRequest
import net.SdkErrorCodeListRequest
import net.GameDataCollectRequest
import net.GamePullFailGuideRequest
import net.BindPhoneCheckRequest
import net.DeviceConsoleGuideRequest
import net.OnlineTimeCheckRequest
import net.OnlineTimeCheckForPeriodRequest

import sdk.common.ClickUtil
import sdk.common.ClipboardUtil
import sdk.common.DateUtil
import sdk.common.DensityUtils
import sdk.common.Logger2
import sdk.common.SdkState

import com.bumptech.glide.Glide

import org.json.JSONObject

object SDKTelriBexManager {

    /**
     * Status from the latest onFailureConnect message. showErrorCodePop uses it to pick which
     * error-code group to search, and getGamePullSdkFailGuideShow sends it as typeCode.
     */
    private var status: Int = 0
    /**
     * Popup methods cast this to Activity, and closeSDK finishes it only when it is a
     * CloudPlayerActivity. finishCloudSDK sets it back to null.
     */
    internal var context: Context? = null
    /**
     * Stored by checkShowExitGuide. exitGame and showUserGuideWindow read it later, so both see
     * the callback from the most recent check.
     */
    private var cloudExitGuideCallback: CloudExitGuideCallback? = null
    /**
     * Set by init before the config file is read, so a config failure can still reach the caller
     * through initError. initCloudSDK reports 401 through it.
     */
    internal var telriBexInitCallback: TelriBexInitCallback? = null
    /**
     * Created on first use by showCloudGameFailedConfigurationPop and reused afterwards. On later
     * calls it is dismissed and shown again with a new URL.
     */
    internal var mcloudGameFailedConfigurationWebPop: CloudGameFailedConfigurationWebPop? = null
    /**
     * Created on first use by showCloudGameFailedPop. Each later failure dismisses the same
     * instance and shows it again.
     */
    internal var mcloudGameFailedPop: CloudGameFailedConfigurationPop? = null
    internal var mCloudGameAfkWebPop: CloudGameAfkWebPop? = null
    /**
     * Set to true when showErrorCodePop finds no error-code list and asks for it again.
     * startCloudApp resets it to false for each launch.
     */
    internal var errorCodeRequest = false
    internal var deviceConsoleRequest = false
    /**
     * Reset to 0 at the start of every cloud launch, together with the other per-launch flags.
     */
    internal var errorCodeRequestCount = 0
    /**
     * closeTelriBex closes the cloud player only while this is true. startCloudApp resets it to
     * false for each launch.
     */
    internal var showFailedConfigurationWebPop = false
    /**
     * Once true, init returns at once, and the public show methods go through checkSDKInit.
     * finishCloudSDK clears it, which allows a new init.
     */
    internal var initSuccess = false
    internal var sdkInitCount = 0
    internal var showIconNeedMinute = 0
    internal var onlineTime = 0
    /**
     * Minutes between online-time checks. The value 5 gives a first run after 300000 ms and then a
     * run every 300000 ms.
     */
    internal var ONLINE_TIME_PERIOD = 5
    /**
     * While false, eventDataReport stores each event in unReportMap instead of sending it to
     * StatisManager.
     */
    internal var SDKConfigure_inited = false
    internal var initResult = "失败"
    internal var initMsg = ""
    internal var needLoginReport = false
    var sdkIconShowReportDesc = ""
    /**
     * Only one online-time timer exists at a time. Starting a new one cancels the old one, and
     * finishCloudSDK cancels it as well.
     */
    internal var onlineTimeTimer: Timer? = null
    /**
     * Only one polling timer exists at a time. startPollingCheckTimer cancels the previous one
     * before it schedules a new one.
     */
    internal var pollingTimer: Timer? = null
    /**
     * Kept so that finishCloudSDK can dismiss the most recent portrait popup.
     */
    var currentPortraitFullPop: PortraitFullPop? = null
    /**
     * The build type that marks the non-production environment.
     */
    private const val preStr = "pre"

    /** 悬浮面板样式类型 */
    var userCenterPopType: Int = 2
    /**
     * Handler bound to the main looper. checkShowExitGuide uses it to schedule its 2000 ms
     * timeout.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by event name, so a second event with the same name replaces the first. Only the
     * latest map per name is held while statistics are not initialised.
     */
    val unReportMap = HashMap<String, Map<String, Any?>>()

    /** 是否为正式环境 */
    fun isProductionEnvironment(): Boolean {
        // Every build type other than "pre" counts as production, including debug builds.
        return BuildConfig.BUILD_TYPE != preStr
    }

    /**
     * Must run from Application.onCreate so that CloudSdkSuper is prepared before any activity
     * calls init. For the "external" flavor it also pre-initialises SDKConfigure.
     */
    fun initInApplication(context: Application) {
        CloudSdkSuper.onAppCreate(context, false)
        Logger2.d("SDKTelriBex", "Flavor->${BuildConfig.FLAVOR}-buileType=${BuildConfig.BUILD_TYPE}-isDebug-${BuildConfig.DEBUG}")
        if (BuildConfig.FLAVOR == "external") {
            SDKConfigure.preInit(context)
            Logger2.d("SDKTelriBex", "External flavor: SDKConfigure.preInit called")
        }
    }

    /**
     * Evaluated once, on first access. The value is fixed by the build type and cannot change at
     * runtime.
     */
    private val businessChannelCode: String by lazy {
        if (isProductionEnvironment()) "YOUR_BUSINESS_CHANNEL_CODE" else "YOUR_TEST_BUSINESS_CHANNEL_CODE"
    }
    
    /**
     * Evaluated once, like the channel code. The same app id is passed to every StatisManager call
     * in this object.
     */
    private val statisticsAppId: String by lazy {
        if (isProductionEnvironment()) "YOUR_STATISTICS_APP_ID" else "YOUR_TEST_STATISTICS_APP_ID"
    }

    /**
     * Chosen by build type on first access. Used only by initSDKConfigure.
     */
    private val statisticsAppKey: String by lazy {
        if (isProductionEnvironment()) "YOUR_STATISTICS_APP_KEY" else "YOUR_TEST_STATISTICS_APP_KEY"
    }
    private var statisticsChannel = "996云机SDK-Android"

    /**
     * Reads the region id on a new thread and writes it into SdkState.deviceRegionId. Code that
     * reads the field may see the old value until the thread finishes.
     */
    internal fun initDeviceRegionIdCache() {
        try {
            Thread(Runnable {
                val currentDeviceRegionId = CloudSdk.getInstance().getCurrentDeviceRegionId()
                Logger2.d("SDKTelriBex", "currentDeviceRegionId=init=$currentDeviceRegionId")
                SdkState.deviceRegionId = "$currentDeviceRegionId"
            }).start()
        } catch (e: Exception) {

        }
    }

    /**
     * Starts statistics init with the app id, key and channel chosen for this build.
     * SDKConfigureInitCallback receives the result for this activity.
     */
    internal fun initSDKConfigure(gameActivity: Activity) {
        //初始化统计
        SDKConfigure.init(
            gameActivity,
            statisticsAppId,
            statisticsAppKey,
            statisticsChannel,
            false,
            SDKConfigureInitCallback(gameActivity)
        )
    }

    /** 读取SDK配置文件 */
    private fun initConfig(context: Context): Boolean {
        // Returns true only when gameId, appId and appKey are all non-empty after parsing.
        // optString returns an empty string for a missing key, so a missing key fails too.
        // hideFloatPop is optional. A missing asset or malformed JSON is caught and returns false.
        try {
            val inputStream = context.assets.open("xqhy_telriBex_sdk.json")
            // Sizes the buffer from available() and reads the stream in one call. use closes the
            // stream when the block ends.
            val byte = inputStream.use { ByteArray(it.available()).also { b -> it.read(b) } }
            val text = String(byte, Charset.defaultCharset())
            val jsonObject = JSONObject(text)
            SdkState.gameId = jsonObject.optString("gameId")
            SdkState.appId = jsonObject.optString("appId")
            SdkState.appKey = jsonObject.optString("appKey")
            SdkState.hideFloatPop = jsonObject.optString("hideFloatPop")
            inputStream.close()

            if (TextUtils.isEmpty(SdkState.gameId) || TextUtils.isEmpty(SdkState.appId) || TextUtils.isEmpty(SdkState.appKey)) {
                return false
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /** 初始化云机sdk */
    internal fun initCloudSDK(gameActivity: Activity, loginResultBean: SDKLoginResultBean) {
        // Builds BusinessInfo from the login result and starts CloudSdk init. The result arrives
        // later through CloudSdkInitListener. Only exceptions thrown while building the config or
        // calling init reach the catch, and they are reported as error 401 with the exception
        // message or "cloudSDKInitError".
        try {
            val businessInfo = BusinessInfo()
            businessInfo.serverToken = loginResultBean.serverToken
            businessInfo.proId = loginResultBean.proId
            businessInfo.memId = loginResultBean.memId
            businessInfo.appLicenseId = loginResultBean.appLicenseId
            businessInfo.domainName = "https://cloud.example/"

            // Uses SurfaceView rendering, H265 support, app-type cloud and the build-specific
            // channel code. Log output and the permission check are turned off.
            CloudSdk.getInstance().init(
                gameActivity, SdkConfig.Builder(SdkConfig.CloudEnv.SQC).setBusinessInfo(businessInfo)
                    .setSupportH265(true)
                    .setEnableLog(false)
                    .setPermissionCheck(false)
                    .setRenderView(SdkConfig.RenderView.SURFACEVIEW)
                    .setCloudType(CloudType.CLOUD_TYPE_APP)
                    .setBusinessChannelCode(businessChannelCode)
                    .setSdkInitListener(
                        CloudSdkInitListener(loginResultBean, gameActivity)
                    ).create()
            )
        } catch (e: Exception) {
            e.printStackTrace()
            telriBexInitCallback?.initError(401, e.localizedMessage ?: "cloudSDKInitError")
        }
    }

    /** 上报SDK初始化结果 */
    internal fun initSDKReport(initResult: String, msg: String) {
        // Sends nothing without a login result. With a login result, SdkState.activity must be
        // set, because the game-name lookup uses it with !!.
        if (SdkState.loginResult != null) {
            // Sets the statistics user id before the event is sent, so the event is attributed to
            // this user.
            setDataReportUserId()

            val map = HashMap<String, Any>()
            map["user_id"] = getUnknownStr(SdkState.loginResult!!.uid)
            map["user_name"] = getUnknownStr(SdkState.loginResult!!.username)
            map["login_type"] = getUnknownStr(SdkState.channelId)
            map["cloud_appid"] = getUnknownStr(SdkState.appId)
            map["role_game_id"] = getUnknownStr(SdkState.gameId)

            var gameName = ""
            val context: Context = SdkState.activity!!
            // The game name is cached in ClipboardUtil.cachedGameName. The app label is looked up
            // only when that cache is empty, and the "未知" fallback is cached too, so the lookup
            // runs once.
            if (!TextUtils.isEmpty(ClipboardUtil.cachedGameName)) {
                gameName = ClipboardUtil.cachedGameName!!
            } else {
                try {
                    val pm = context.packageManager
                    val applicationInfo = pm.getApplicationInfo(context.packageName, 0)
                    gameName = pm.getApplicationLabel(applicationInfo).toString()
                    ClipboardUtil.cachedGameName = gameName
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    if (TextUtils.isEmpty(gameName)) {
                        gameName = "未知"
                        ClipboardUtil.cachedGameName = gameName
                    }
                }
            }
            map["role_game_name"] = gameName
            map["source_platform"] = "telriBexSDK"
            // The caller passes the result text as it stands. A null or empty failure message is
            // reported as "未知".
            map["initialisation_results"] = initResult
            map["failure_reasons"] = getUnknownStr(msg)
            map["sdk_client_version"] = "3.0.8"

            eventDataReport("c_user_coverage", map)
        }
    }

    /**
     * Empty or missing uids are sent as "未知" and are not skipped.
     */
    internal fun setDataReportUserId(){
        if (SdkState.loginResult != null) {
            StatisManager.setUserId(getUnknownStr(SdkState.loginResult?.uid), statisticsAppId)
        }
    }

    /**
     * Sends the event at once when statistics are ready. Otherwise the map is stored under its
     * event name in unReportMap.
     */
    fun eventDataReport(event_name: String, map: Map<String, Any?>) {
        if (SDKConfigure_inited) {
            StatisManager.setOnEvent(event_name, statisticsAppId, map)
        }else{
            unReportMap[event_name] = map
        }
    }

    /**
     * Sends at once and does not check SDKConfigure_inited, so nothing is queued. JSONObject is
     * built outside the try, so malformed JSON throws to the caller. Only top-level keys are
     * copied, and nested objects stay as JSONObject values.
     */
    fun eventDataReport(eventName: String, jsonStr: String) {
        val appId = statisticsAppId
        val jsonObject = JSONObject(jsonStr)
        val map = HashMap<String, Any>()
        try {
            for(s in jsonObject.keys()){
                map[s] = jsonObject[s] ?: ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        StatisManager.setOnEvent(eventName, appId, map)
    }

    /** 云机事件上报，补充通用字段 */
    internal fun telriBexEventDataReport(map: HashMap<String, Any>, eventName: String) {
        // Adds the common user, game and device fields to the caller's map and changes that map in
        // place. The device fields hold the values from the last startCloudApp and are empty
        // before any launch. Without a login result nothing is sent.
        if (SdkState.loginResult != null) {
            map["user_id"] = getUnknownStr(SdkState.loginResult!!.uid)
            map["user_name"] = getUnknownStr(SdkState.loginResult!!.username)
            map["login_type"] = getUnknownStr(SdkState.channelId)
            map["cloud_appid"] = getUnknownStr(SdkState.appId)
            map["role_game_id"] = getUnknownStr(SdkState.gameId)

            var gameName = ""
            val context: Context = SdkState.activity!!
            if (!TextUtils.isEmpty(ClipboardUtil.cachedGameName)) {
                gameName = ClipboardUtil.cachedGameName!!
            } else {
                try {
                    val pm = context.packageManager
                    val applicationInfo = pm.getApplicationInfo(context.packageName, 0)
                    gameName = pm.getApplicationLabel(applicationInfo).toString()
                    ClipboardUtil.cachedGameName = gameName
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    if (TextUtils.isEmpty(gameName)) {
                        gameName = "未知"
                        ClipboardUtil.cachedGameName = gameName
                    }
                }
            }
            map["role_game_name"] = gameName
            map["source_platform"] = "telriBexSDK"
            map["fox_device_id"] = currentUserPhoneId
            map["fox_device_name"] = currentDeviceName

            eventDataReport(eventName, map)
        }
    }

    /**
     * Every button on the launch-failure page reports under the same page name, and only the
     * button label differs.
     */
    internal fun eventFailedPageClickReport(buttonName: String) {
        val map = HashMap<String, Any>()
        map["page_name"] = "拉起云机sdk失败页面"
        map["button_name"] = buttonName
        telriBexEventDataReport(map, "c_telribex_fail_page_button_click")
    }

    /**
     * The time field is whole seconds since the last launch, using integer division. A launch
     * 90500 ms ago gives "90秒". This event uses register_channel and client_type instead of the
     * game fields.
     */
    internal fun telriBexBackReport(determineStr: String) {
        if (SdkState.loginResult != null) {
            val map = HashMap<String, Any>()
            map["user_id"] = getUnknownStr(SdkState.loginResult!!.uid)
            map["user_name"] = getUnknownStr(SdkState.loginResult!!.username)
            map["register_channel"] = "telriBexSDK"
            map["cloud_appid"] = getUnknownStr(SdkState.appId)
            map["button_control"] = "云机控制界面点击'控制台浮窗'"
            map["button_backgame"] = "控制台界面点击'返回游戏'"
            map["button_determine"] = determineStr
            map["exitbutton_click_time"] = getUnknownStr(DateUtil.formatTime(System.currentTimeMillis()))
            // deviceStartTimes is set in startCloudApp, so this value counts from the most recent
            // launch.
            map["time"] = "${(System.currentTimeMillis() - deviceStartTimes) / 1000}秒"
            map["client_type"] = "telriBexSDK"

            eventDataReport("hook_click_client", map)
        }
    }

    /**
     * Both device fields are set by each startCloudApp. Several report methods read them for
     * fox_device_id and fox_device_name.
     */
    internal var currentUserPhoneId = ""
    internal var currentDeviceName = ""

    /** 启动云机 */
    private fun startCloudApp(
        userId: String,
        userPhoneId: String,
        bindStatus: Int,
        instanceId: String,
        deviceName: String,
        deviceId: String,
        regionId: Long,
        domainName: String,
        clientToken: String,
        clientSecretKey: String
    ) {
        // Resets the per-launch error flags. It then starts the error-code list and console-guide
        // requests alongside the device start, so their callbacks may finish before or after the
        // cloud player opens. Any exception, including one from a null SdkState.activity, is
        // logged and swallowed.
        try {
            Logger2.d("SDKTelriBex", "deviceId:$deviceId")
            Logger2.d("SDKTelriBex", "packageName:${SdkState.pkgName}")
            errorCodeRequest = false
            errorCodeRequestCount = 0
            deviceConsoleRequest = false
            showFailedConfigurationWebPop = false
            SdkState.flagL = false
            SdkState.flagM = false
            getSdkDiversionInfo()
            getSdkAFKInfo()

            // StartConfig takes a list of device names. Only the device being launched is put in
            // it.
            val loginCloudMessageDeviceNames = ArrayList<String>()
            loginCloudMessageDeviceNames.add(deviceName)
            currentDeviceName = deviceName
            currentUserPhoneId = userPhoneId
            val instance = CloudSdk.getInstance()
            val activity = SdkState.activity
            val loadingActivity = SdkState.activity!!
            instance.start(
                activity,
                StartConfig.Builder(clientToken, clientSecretKey)
                    .setPkgName(SdkState.pkgName)
                    .setUserId(userId)
                    .setUserPhoneId(userPhoneId)
                    .setBindStatus(bindStatus)
                    .setInstanceId(instanceId)
                    .setDeviceId(deviceId)
                    .setDeviceNameList(loginCloudMessageDeviceNames)
                    .setRegionId(regionId)
                    .setDomainName(domainName)
                    .customizeFloatUiConfig(getFloatUIConfig())
                    .setLoadingUIConfig(getLoadingUIConfig(loadingActivity))//加载动画布局
                    .setDialogUIConfig(getDialogDefaultConfig())//自定义dialog,屏蔽内置dialog
                    .setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    .setGameConfig(initGameConfig(userPhoneId))
                    .setLifecycleListener(CloudAppLifecycleListener())
                    .setListener(
                        CloudAppListener(
                            userPhoneId,
                            deviceName
                        )
                    )
                    .create()
            )

            // The start time is taken after start returns. telriBexBackReport turns it into
            // elapsed seconds.
            deviceStartTimes = System.currentTimeMillis()

        } catch (e: Exception) {
            Logger2.d("SDKTelriBex", "startCloudApp exception")
            e.printStackTrace()
        }
    }

    /**
     * Saves the cloud uid and client credentials on the login result before launching.
     * restartDevice reads them back later. Without a login result it logs and returns without
     * launching.
     */
    fun checkStartCloudApp(
        userId: String,
        userPhoneId: String,
        bindStatus: Int,
        instanceId: String,
        deviceName: String,
        deviceId: String,
        regionId: Long,
        domainName: String,
        clientToken: String,
        clientSecretKey: String
    ) {
        val loginResult = SdkState.loginResult
        if (loginResult == null) {
            Logger2.d("SDKTelriBex", "loginResultBean is null")
            return
        }
        loginResult.fireFoxCloudUid = userId
        val clientDTO = SDKLoginResultBean.ClientDTOBean()
        clientDTO.clientToken = clientToken
        clientDTO.clientSecretKey = clientSecretKey
        loginResult.clientDTO = clientDTO
        startCloudApp(
            userId, userPhoneId, bindStatus, instanceId, deviceName, deviceId, regionId, domainName,
            clientToken, clientSecretKey
        )
    }

    /** 启动参数，Base64编码的用户信息 */
    private fun initGameConfig(userPhoneId: String): String {
        // Builds JSON from the channel uid, channel token, phone id and SDK uid, then
        // Base64-encodes its UTF-8 bytes with NO_WRAP so the result is one line. JSONObject.put
        // with a null value removes the key, so a missing SDK uid leaves sdkUserId out.
        val jsonBean = JSONObject()
        jsonBean.put("uid", SdkState.channelUid)
        jsonBean.put("token", SdkState.channelJwt)
        jsonBean.put("userPhoneId", userPhoneId)
        jsonBean.put("sdkUserId", SdkState.loginResult?.uid)
        val gameConfig = Base64.encode(jsonBean.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        return String(gameConfig, Charsets.UTF_8)
    }

    /**
     * Shows the custom loading view, built with the given activity, while the device starts.
     */
    private fun getLoadingUIConfig(context: Context): LoadingUIConfig {
        val config = LoadingUIConfig()
        config.startLoadingView = CustomizeLoadingView(context)
        return config
    }

    /** 悬浮按钮及控制台配置 */
    private fun getFloatUIConfig(): FloatUIConfig {
        // If the login result has an icon URL, Glide loads it in the background into
        // FloatIconTarget, with the default menu icon as placeholder and error image. The config
        // can therefore be returned before the icon is ready. Without a URL, the default icon is
        // used for the button and for all three RTT states. If SdkState.activity is null, no icon
        // is set at all.
        val floatConfig = FloatUIConfig()
        SdkState.activity?.apply {
            val fireFoxFloatIcon = SdkState.loginResult?.fireFoxFloatIcon
            if (!TextUtils.isEmpty(fireFoxFloatIcon)) {
                Glide.with(this.applicationContext)
                    .`as`(Drawable::class.java)
                    .placeholder(R.mipmap.cp_sdk_menu_ic)
                    .error(R.mipmap.cp_sdk_menu_ic)
                    .load(fireFoxFloatIcon)
                    .into(FloatIconTarget(floatConfig))
            } else {
                val iconResId = R.mipmap.cp_sdk_menu_ic
                floatConfig.floatIconResId = iconResId
                floatConfig.floatBtnNetRTTImgResId = intArrayOf(iconResId, iconResId, iconResId)
            }
        }
        floatConfig.isAutoOpenFloatWindow = true
        floatConfig.enableBlurBackground = false
        floatConfig.floatMenuGravity = Gravity.CENTER
        // Starting position of the float button, passed as an array of two values.
        floatConfig.floatIconLocation = intArrayOf(10, 60)
        floatConfig.floatMenuLayoutResId = R.layout.cp_menu_live_new
        // Three RTT colours, from green to red. There are as many colours as RTT icon entries set
        // above.
        floatConfig.menuNetRTTColors = arrayOf("#6BFF22", "#FFEC0E", "#FF2222")
        floatConfig.floatUIEventListener = FloatUiEventListener()
        // The five view ids in the custom menu layout that are marked as customised views,
        // including the restart, back-to-game, copy, exit and AFK entries.
        floatConfig.customizeViewIds = intArrayOf(
            R.id.restartLayout,
            R.id.backGameLayout,
            R.id.cpCopyIc,
            R.id.sq_cloudplay_ctrl_panel_btn_exit,
            R.id.ll_afk
        )
        // The float button is a 60 dp square, converted to pixels for the current display density.
        floatConfig.floatBtnSize = Size(DensityUtils.dpToPx(60f), DensityUtils.dpToPx(60f))
        return floatConfig
    }

    /**
     * Asks for the guide that matches a launch error. It sends the matched error code and the
     * current status as typeCode. GamePullFailGuideCallback receives the code so it can act on the
     * response.
     */
    private fun getGamePullSdkFailGuideShow(errorCode: Int) {
        val request = GamePullFailGuideRequest()
        request.setCallBack(GamePullFailGuideCallback(errorCode))
        val map = mutableMapOf<String, Any>(
            "errorCode" to errorCode,
            "typeCode" to status
        )
        request.sendGetRequest(map)
    }

    /** 拉起失败弹窗 */
    internal fun showCloudGameFailedPop(message: String) {
        // The page-entry event is sent before the context check, so it is reported even when no
        // popup can be shown.
        val map = HashMap<String, Any>()
        map["page_name"] = "拉起云机sdk失败页面"
        telriBexEventDataReport(
            map,
            "c_enter_telribex_fail_page"
        )
        if (context == null) return
        if (mcloudGameFailedPop == null) {
            // context must be an Activity here, or the cast throws.
            val activity = context as Activity
            val cloudGameFailedPopCallback = CloudGameFailedPopCallback()
            mcloudGameFailedPop = CloudGameFailedConfigurationPop(activity, cloudGameFailedPopCallback)
        } else {
            mcloudGameFailedPop?.dismissPopWindow()
        }
        mcloudGameFailedPop?.apply {
            val activity = SDKTelriBexManager.context as Activity
            this.show(activity, message)
        }
    }

    /** 拉起失败引导网页弹窗 */
    internal fun showCloudGameFailedConfigurationPop(code: Int) {
        // A missing failure-guide config in SdkState.showFailGuide shows nothing, but the popup is
        // still created or dismissed. The URL is errorPageUrl with "?code=" and the code added,
        // for example "?code=1002".
        if (mcloudGameFailedConfigurationWebPop == null) {
            val activity = context as Activity
            mcloudGameFailedConfigurationWebPop = CloudGameFailedConfigurationWebPop(activity)
        } else {
            mcloudGameFailedConfigurationWebPop?.dismissPopWindow()
        }
        SdkState.showFailGuide?.apply guide@{
            mcloudGameFailedConfigurationWebPop?.apply {
                val activity = SDKTelriBexManager.context as Activity
                this.showPopWindow(activity, this@guide.errorPageUrl + "?code=$code")
            }
        }
    }

    /** 在线时长计时器 */
    internal fun startOnlineTimeTimer(
        gameActivity: Activity,
        loginResultBean: SDKLoginResultBean
    ) {
        // Cancels any running timer first, so only one online-time task exists. The first run
        // comes one full period later, not at once.
        onlineTimeTimer?.apply {
            this.cancel()
            onlineTimeTimer = null
        }
        onlineTimeTimer = Timer().apply {
            val task = OnlineTimeTimerTask(gameActivity, loginResultBean)
            val minute = 1000 * 60
            this.schedule(task, ONLINE_TIME_PERIOD * minute.toLong(), ONLINE_TIME_PERIOD * minute.toLong())
        }
    }

    /** 停止在线时长计时器并校验在线时长 */
    internal fun stopOnlineTimeTimer(
        gameActivity: Activity,
        loginResultBean: SDKLoginResultBean,
        timesComplete: Boolean = true
    ) {
        // Requires a running online-time timer. After finishCloudSDK or a second stop,
        // onlineTimeTimer is null and the !! throws.
        onlineTimeTimer!!.cancel()
        onlineTimeTimer = null
        Logger2.d("SDKTelriBex", "startOnlineTimeTimer cancel")
        // Passes timesComplete through, so the check chooses the per-period request when it is
        // false.
        checkSDKOnlineTime(gameActivity, loginResultBean, timesComplete)
    }

    /** 校验在线时长 */
    internal fun checkSDKOnlineTime(
        gameActivity: Activity,
        loginResultBean: SDKLoginResultBean,
        checkOnlineTimes: Boolean = true
    ) {
        // Reads the stored online minutes, 0 if none, and sends them to the server. When
        // checkOnlineTimes is true it uses OnlineTimeCheckRequest, otherwise
        // OnlineTimeCheckForPeriodRequest. The callback receives the same flag.
        val sp = gameActivity.getSharedPreferences(
            "xqhy_cp_SDK",
            Context.MODE_PRIVATE
        )
        onlineTime = sp.getInt("KEY_SDK_ONLINE_TIME", 0)

        val map = mutableMapOf<String, Any>(
            "onlineMinute" to onlineTime
        )
        val request = if (checkOnlineTimes) {
            OnlineTimeCheckRequest()
        } else {
            OnlineTimeCheckForPeriodRequest()
        }
        request.setCallBack(OnlineTimeCallback(gameActivity, loginResultBean, checkOnlineTimes))
        request.sendGetRequest(map)
    }

    /**
     * Requires the client credentials and cloud uid stored by checkStartCloudApp. Without them the
     * !! throws. The device is chosen by phoneId.
     */
    internal fun restartDevice(phoneId: String) {
        val bundle = Bundle()
        bundle.putString("accessToken", SdkState.loginResult!!.clientDTO!!.clientToken)
        bundle.putString("secretKey", SdkState.loginResult!!.clientDTO!!.clientSecretKey)
        bundle.putString("userId", SdkState.loginResult!!.fireFoxCloudUid)
        bundle.putString("userPhoneId", phoneId)
        CloudSdk.getInstance().reboot(bundle)
    }

    fun finishCloudSDK(activity: Activity) {
        // The check timers run before init succeeds, so they are stopped on every call. The rest
        // of the teardown runs only after a successful init, so repeated calls are harmless. The
        // popup is released before the cloud SDK is shut down.
        onlineTimeTimer?.cancel()
        onlineTimeTimer = null
        pollingTimer?.cancel()
        pollingTimer = null
        if (initSuccess) {
            initSuccess = false
            context = null
            currentPortraitFullPop?.dismissPopWindow()
            currentPortraitFullPop = null

            TelriBexFloatPopup.getInstance(activity).release()
            CloudSdk.getInstance().fini()
            Logger2.d("SDKTelriBex", "finishCloudSDK")
        }
    }

    private var pollingInterval = 0.1

    /** 轮询检查计时器 */
    internal fun startPollingCheckTimer(
        gameActivity: Activity,
        loginResultBean: SDKLoginResultBean
    ) {
        // Reads the interval in minutes from pollingFrequency, 5 if it is missing. It is parsed as
        // a double, so 0.5 gives 30000 ms. Text that is not a number falls back to 5.0. The first
        // run is at once. A value of 0 or less makes a period Timer.schedule rejects, and the
        // exception is swallowed, so no task runs.
        try {
            pollingTimer?.apply {
                this.cancel()
                pollingTimer = null
            }
            val interval = SdkState.loginResult?.pollingFrequency ?: 5
            pollingTimer = Timer().apply {
                val task = PollingCheckTimerTask(gameActivity, loginResultBean)
                val minute = 1000 * 60
                val intervalMinutes = interval.toString().toDoubleOrNull() ?: 5.0
                this.schedule(
                    task,
                    0,
                    (minute.toDouble() * intervalMinutes).toLong()
                )
            }
        } catch (e:Exception){

        }
    }

    /** 判断当前时间是否在"HH:mm-HH:mm"时间段内 */
    internal fun isSpecialTimeSlot(timeSlotStr: String): Boolean {
        // Expects "HH:mm-HH:mm" and places both ends on today's date. now in start..end compares
        // the Calendars inclusively. For example "09:00-18:30" at 12:00 gives true. Parts after a
        // second "-" or ":" are ignored. Non-numeric hours or minutes throw, and the catch returns
        // false.
        try {
            if (!TextUtils.isEmpty(timeSlotStr) && timeSlotStr.contains("-")) {
                val timeSlots = timeSlotStr.split("-")
                val startStr = timeSlots[0]
                val endStr = timeSlots[1]
                if (startStr.contains(":") && endStr.contains(":")) {
                    val startParts = startStr.split(":")
                    val endParts = endStr.split(":")
                    val startHour = startParts[0]
                    val startMinute = startParts[1]
                    val endHour = endParts[0]
                    val endMinute = endParts[1]
                    val now = Calendar.getInstance()
                    val year = now.get(Calendar.YEAR)
                    val month = now.get(Calendar.MONTH)
                    val day = now.get(Calendar.DAY_OF_MONTH)
                    val start = Calendar.getInstance()
                    start.set(Calendar.YEAR, year)
                    start.set(Calendar.MONTH, month)
                    start.set(Calendar.DAY_OF_MONTH, day)
                    start.set(Calendar.HOUR_OF_DAY, startHour.toInt())
                    start.set(Calendar.MINUTE, startMinute.toInt())
                    val end = Calendar.getInstance()
                    end.set(Calendar.YEAR, year)
                    end.set(Calendar.MONTH, month)
                    end.set(Calendar.DAY_OF_MONTH, day)
                    end.set(Calendar.HOUR_OF_DAY, endHour.toInt())
                    end.set(Calendar.MINUTE, endMinute.toInt())
                    return now in start..end
                }
                Logger2.d("SDKTelriBex", "SDKTelriBexManager isSpecialTimeSlot contains not ':'")
                return false
            }
            Logger2.d("SDKTelriBex", "SDKTelriBexManager isSpecialTimeSlot timeSlotStr empty")
            return false
        } catch (e: Exception) {
            Logger2.d("SDKTelriBex", "SDKTelriBexManager isSpecialTimeSlot:${e.localizedMessage}")
            return false
        }
    }

    /**
     * The duration is measured from the time recorded when the reboot message had status -1. The
     * result field is always "成功", because this is only called on status 1.
     */
    private fun deviceRestartReport() {
        if (SdkState.loginResult != null) {
            val map = HashMap<String, Any>()
            map["user_id"] = getUnknownStr(SdkState.loginResult!!.uid)
            map["user_name"] = getUnknownStr(SdkState.loginResult!!.username)
            map["login_type"] = getUnknownStr(SdkState.channelId)
            map["cloud_appid"] = getUnknownStr(SdkState.appId)
            map["role_game_id"] = getUnknownStr(SdkState.gameId)

            var gameName = ""
            val context: Context = SdkState.activity!!
            if (!TextUtils.isEmpty(ClipboardUtil.cachedGameName)) {
                gameName = ClipboardUtil.cachedGameName!!
            } else {
                try {
                    val pm = context.packageManager
                    val applicationInfo = pm.getApplicationInfo(context.packageName, 0)
                    gameName = pm.getApplicationLabel(applicationInfo).toString()
                    ClipboardUtil.cachedGameName = gameName
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    if (TextUtils.isEmpty(gameName)) {
                        gameName = "未知"
                        ClipboardUtil.cachedGameName = gameName
                    }
                }
            }
            map["role_game_name"] = gameName
            map["source_platform"] = "telriBexSDK"
            map["page_name"] = "云机设备页面"
            map["fox_device_id"] = currentUserPhoneId
            map["fox_device_name"] = currentDeviceName

            map["restart_click_type"] = "云手机控制台"
            map["restart_click_time"] = getUnknownStr(DateUtil.formatTime(deviceRestartTimes))
            map["restart_result"] = "成功"
            // Whole seconds, using integer division. A reboot recorded 45200 ms earlier gives 45.
            map["restartduration"] = (System.currentTimeMillis() - deviceRestartTimes) / 1000

            eventDataReport("c_restart_telribex", map)
        }
    }

    /**
     * Set when a reboot starts (status -1) and read by deviceRestartReport.
     */
    private var deviceRestartTimes = 0L
    /**
     * Set after each launch call and read by telriBexBackReport.
     */
    private var deviceStartTimes = 0L
    /**
     * The AFK button label last shown by setDeviceConsole. afkClick reports it.
     */
    private var btnText = ""
    /**
     * Reports a console button click with the common fields, the device fields and the button
     * label. Without a login result nothing is sent.
     */
    internal fun telriBexConsoleBtnReport(btnName: String) {
        if (SdkState.loginResult != null) {
            val map = HashMap<String, Any>()
            map["user_id"] = getUnknownStr(SdkState.loginResult!!.uid)
            map["user_name"] = getUnknownStr(SdkState.loginResult!!.username)
            map["login_type"] = getUnknownStr(SdkState.channelId)
            map["cloud_appid"] = getUnknownStr(SdkState.appId)
            map["role_game_id"] = getUnknownStr(SdkState.gameId)

            var gameName = ""
            val context: Context = SdkState.activity!!
            if (!TextUtils.isEmpty(ClipboardUtil.cachedGameName)) {
                gameName = ClipboardUtil.cachedGameName!!
            } else {
                try {
                    val pm = context.packageManager
                    val applicationInfo = pm.getApplicationInfo(context.packageName, 0)
                    gameName = pm.getApplicationLabel(applicationInfo).toString()
                    ClipboardUtil.cachedGameName = gameName
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    if (TextUtils.isEmpty(gameName)) {
                        gameName = "未知"
                        ClipboardUtil.cachedGameName = gameName
                    }
                }
            }
            map["role_game_name"] = gameName
            map["source_platform"] = "telriBexSDK"
            map["page_name"] = "云机设备页面"
            map["fox_device_id"] = currentUserPhoneId
            map["fox_device_name"] = currentDeviceName

            map["button_name"] = btnName

            eventDataReport("c_telribex_page_button_click", map)
        }
    }

    /**
     * Returns "未知" for null or empty input, and the input itself otherwise.
     */
    fun getUnknownStr(str: String?): String {
        return if (TextUtils.isEmpty(str)) "未知" else str!!
    }

    /**
     * Parses the cloud message as JSON. A reboot_progress message with status -1 records the
     * restart start, and one with status 1 sends the restart report; both refresh the float popup
     * and other statuses are ignored. onTerminal only refreshes the popup. onFailureConnect stores
     * status and message, then starts the error-code lookup. Empty input returns early, and parse
     * errors are logged.
     */
    internal fun onHandleMessage(code: Int, msgJson: String?) {
        try {
            Logger2.d("SDKTelriBex", "ICloudSdkListener onMessage:code=$code,message=${msgJson}")
            if (TextUtils.isEmpty(msgJson)) return
            val jsonObject: JSONObject = JSONObject(msgJson!!)
            val action = jsonObject.optString("action")
            val messageJson = jsonObject.optJSONObject("message")
            val messageAction = messageJson?.optString("action")
            // optInt returns 0 when the status key is missing. The value is null only when the
            // message object itself is missing.
            val rebootStatus = messageJson?.optInt("status")
            if ("reboot_progress" == messageAction && ((rebootStatus != null && rebootStatus == 1) || (rebootStatus != null && rebootStatus == -1))) {
                TelriBexFloatPopup.getInstance(SdkState.activity).refreshUserTelriBexPop()
                when (rebootStatus) {
                    -1 -> {
                        deviceRestartTimes = System.currentTimeMillis()
                    }

                    1 -> {
                        deviceRestartReport()
                    }
                }
            } else if ("onTerminal" == action) {
                TelriBexFloatPopup.getInstance(SdkState.activity).refreshUserTelriBexPop()
            } else if (action == "onFailureConnect") {
                status = jsonObject.optInt("status")
                message = jsonObject.optString("message")
                Logger2.d("SDKTelriBex", "status:$status")

                showErrorCodePop()

            }
        } catch (e: Exception) {
            Logger2.d("SDKTelriBex", "onHandleMessage exception")
            e.printStackTrace()
        }
    }

    internal var message = ""

    /** 获取SDK拉起错误码列表 */
    private fun getSdkDiversionInfo() {
        // Fetches the list of launch error codes. DiversionInfoCallback handles the response.
        // startCloudApp calls this for each launch, and showErrorCodePop calls it again when the
        // list is missing.
        val request = SdkErrorCodeListRequest()
        request.setCallBack(DiversionInfoCallback())
        request.sendGetRequest(mutableMapOf())
    }

    /** 获取控制台挂机引导 */
    internal fun getSdkAFKInfo() {
        // Fetches the console AFK guide. AfkInfoCallback handles it, and setDeviceConsole applies
        // it to the console view.
        val request = DeviceConsoleGuideRequest()
        request.setCallBack(AfkInfoCallback())
        request.sendGetRequest(mutableMapOf())
    }

    /**
     * Does nothing unless both the console guide and the console view exist. With btnShow false it
     * hides the AFK entry. Otherwise it shows the entry with the configured label or the default
     * one, and can add a free-time tag.
     */
    internal fun setDeviceConsole() {
        SdkState.deviceConsoleGuide?.apply guide@{
            SDKTelriBexManager.view?.apply {
                val llAfk = this.findViewById<LinearLayout>(R.id.ll_afk)
                val tvAfk = this.findViewById<TextView>(R.id.tv_afk)
                val tvFree = this.findViewById<TextView>(R.id.tv_free)

                if (this@guide.btnShow) {
                    llAfk?.visibility = View.VISIBLE
                    SDKTelriBexManager.btnText = if (TextUtils.isEmpty(this@guide.btnText)) {
                        "高端挂机"
                    } else {
                        this@guide.btnText!!
                    }
                    tvAfk?.text = SDKTelriBexManager.btnText

                    if (this@guide.rewardTagShow) {
                        tvFree?.visibility = View.VISIBLE
                        if (tvFree != null) {
                            // 免费时长(分钟)格式化为"x天x时x分"
                            val freeTrialDuration = this@guide.freeTrialDuration!!
                            val durationStr = if (freeTrialDuration <= 0) {
                                "0分"
                            } else {
                                // Splits the minutes into days, hours and minutes and leaves out
                                // zero parts. For example 1565 gives 1 day, remainder 125, then 2
                                // hours and 5 minutes, which is "1天2时5分". 60 gives "1时".
                                val day = freeTrialDuration / 1440
                                val remainder = freeTrialDuration % 1440
                                val hour = remainder / 60
                                val minute = remainder % 60
                                val sb = StringBuilder()
                                if (day > 0) {
                                    sb.append("${day}天")
                                }
                                if (hour > 0) {
                                    sb.append("${hour}时")
                                }
                                if (minute > 0) {
                                    sb.append("${minute}分")
                                }
                                sb.toString()
                            }
                            tvFree.text = "${this@guide.tagText}$durationStr"
                        }
                    } else {
                        tvFree?.visibility = View.GONE
                    }
                } else {
                    llAfk?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Reports the click with the label set by setDeviceConsole, then sends the bind-phone check.
     * AfkClickCallback decides what happens next.
     */
    internal fun afkClick() {
        telriBexConsoleBtnReport(btnText)
        val request = BindPhoneCheckRequest()
        request.setCallBack(AfkClickCallback())
        request.sendGetRequest(mutableMapOf())
    }

    /**
     * The console view that setDeviceConsole searches for the AFK entry, its label and its
     * free-time tag.
     */
    internal var view: View? = null

    /**
     * context must not be null. Without an app that handles the market URI, startActivity throws
     * ActivityNotFoundException.
     */
    internal fun jumpToMarket() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sh.lhcloudphone"))
        context!!.startActivity(intent)
    }

    /**
     * Does nothing until checkShowExitGuide has stored a callback.
     */
    fun exitGame() {
        cloudExitGuideCallback?.exitGame()
    }

    internal fun onHandleCustomerFullScreenExit() {
        SdkState.activity?.apply {
            TelriBexFloatPopup.getInstance(this).onHandleCustomerFullScreenExit()
        }
    }

    @JvmOverloads
    fun showTipsView(tipsStr: String, isFollowFloatDismiss: Boolean = false) {
        if (!checkSDKInit()) return
        SdkState.activity?.apply {
            TelriBexFloatPopup.getInstance(this)
                .showTipsView(tipsStr, isFollowFloatDismiss)
        }
    }

    /**
     * Has no init check. It stores the new popup so that finishCloudSDK can dismiss it.
     */
    fun showPortraitFullPop(url: String) {
        SdkState.activity?.apply {
            currentPortraitFullPop = PortraitFullPop(this)
            currentPortraitFullPop?.showPopWindow(this, url)
        }
    }

    /**
     * Sets SdkState.flagK before showing the guide. It passes the exit-guide page URL and the
     * stored exit callback to the popup.
     */
    fun showUserGuideWindow() {
        if (!checkSDKInit()) return
        SdkState.flagK = true
        SdkState.activity?.apply {
            TelriBexFloatPopup.getInstance(this).showUserGuideWindow(SdkState.exitGuideBean?.pageUrl, cloudExitGuideCallback)
        }
    }

    fun showUserTelriBexWindow() {
        if (!checkSDKInit()) return
        SdkState.activity?.apply {
            TelriBexFloatPopup.getInstance(this).showUserTelriBexWindow()
        }
    }

    fun showUserCustomerWindow() {
        if (!checkSDKInit()) return
        SdkState.activity?.apply {
            TelriBexFloatPopup.getInstance(this).showUserCustomerWindow()
        }
    }

    /** 展示未读消息数 */
    fun showUnReadMsgView(unReadMsgSize: Int) {
        // Has no init check. It needs only SdkState.activity to be set.
        SdkState.activity?.apply {
            TelriBexFloatPopup.getInstance(this).showUnReadMsgView(unReadMsgSize)
        }
    }

    fun hideUnReadMsgView() {
        SdkState.activity?.apply {
            TelriBexFloatPopup.getInstance(this).hideUnReadMsgView()
        }
    }

    fun closeGuidePop() {
        SdkState.activity?.apply {
            TelriBexFloatPopup.getInstance(this).closeGuidePop()
        }
    }

    /**
     * Reports entry to the exit-guide page. The version field is the same literal that
     * initSDKReport uses. Without a login result nothing is sent.
     */
    fun showExitGuidePopExport() {
        if (SdkState.loginResult != null) {
            val map = HashMap<String, Any>()
            map["user_id"] = getUnknownStr(SdkState.loginResult!!.uid)
            map["user_name"] = getUnknownStr(SdkState.loginResult!!.username)
            map["login_type"] = getUnknownStr(SdkState.channelId)
            map["cloud_appid"] = getUnknownStr(SdkState.appId)
            map["role_game_id"] = getUnknownStr(SdkState.gameId)

            var gameName = ""
            val context: Context = SdkState.activity!!
            if (!TextUtils.isEmpty(ClipboardUtil.cachedGameName)) {
                gameName = ClipboardUtil.cachedGameName!!
            } else {
                try {
                    val pm = context.packageManager
                    val applicationInfo = pm.getApplicationInfo(context.packageName, 0)
                    gameName = pm.getApplicationLabel(applicationInfo).toString()
                    ClipboardUtil.cachedGameName = gameName
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    if (TextUtils.isEmpty(gameName)) {
                        gameName = "未知"
                        ClipboardUtil.cachedGameName = gameName
                    }
                }
            }
            map["role_game_name"] = gameName
            map["source_platform"] = "telriBexSDK"
            map["sdk_client_version"] = "3.0.8"
            // A missing exit guide bean or page field is reported as the unknown fallback.
            map["page_name"] = getUnknownStr(SdkState.exitGuideBean?.pageName)
            map["page_url"] = getUnknownStr(SdkState.exitGuideBean?.pageUrl)

            eventDataReport("c_enter_game_page", map)
        }
    }

    /** 是否显示退出引导弹窗 */
    fun canShowExitPop(): Boolean {
        // Resets the user's daily exit-guide counter when the stored date differs from today's
        // start of day, and stores the new date. commit writes both values synchronously. Without
        // a login result the counter is taken as 0. SdkState.activity must be set.
        val context: Context = SdkState.activity!!
        val lastDate = if (SdkState.loginResult != null) {
            context.getSharedPreferences(
                "xqhy_cp_SDK",
                Context.MODE_PRIVATE
            )
                .getLong(
                    "KEY_EXIT_CURRENT_DATE${SdkState.loginResult?.uid}",
                    0
                )
        } else {
            0
        }
        // Both sides are day starts, so every call on the same day sees the same value and the
        // counter resets only once per day.
        val currentDate = DateUtil.startOfDay(System.currentTimeMillis())
        Logger2.d("SDKTelriBex", lastDate.toString() + "---" + currentDate)
        /**
         * 根据日期来清理次数
         */
        if (lastDate != currentDate) {
            if (SdkState.loginResult != null) {
                context.getSharedPreferences(
                    "xqhy_cp_SDK",
                    Context.MODE_PRIVATE
                )
                    .edit().putInt("KEY_SDK_EXIT_GUIDE${SdkState.loginResult?.uid}", 0)
                    .commit()
                Logger2.d("SDKTelriBex", "setShowTime:${0}")
            }
            if (SdkState.loginResult != null) {
                context.getSharedPreferences(
                    "xqhy_cp_SDK",
                    Context.MODE_PRIVATE
                )
                    .edit()
                    .putLong(
                        "KEY_EXIT_CURRENT_DATE${SdkState.loginResult?.uid}",
                        currentDate
                    )
                    .commit()
            }
        }

        var guideTime = if (SdkState.loginResult != null) {
            context.getSharedPreferences(
                "xqhy_cp_SDK",
                Context.MODE_PRIVATE
            )
                .getInt(
                    "KEY_SDK_EXIT_GUIDE${SdkState.loginResult?.uid}",
                    0
                )
        } else {
            Logger2.d("SDKTelriBex", "getShowTime")
            0
        }

        Logger2.d("SDKTelriBex", "canShowExitPop:${guideTime}")

        val exitGuideBean = SdkState.exitGuideBean
        // Needs an exit-guide config that is open, has a page URL and has a count below
        // dailyMaxPopTimes. With a maximum of 3, a count of 2 gives true and a count of 3 gives
        // false. dailyMaxPopTimes is read only after isOpen matches, and it must then be non-null.
        return if(exitGuideBean != null && exitGuideBean.isOpen == 1 && guideTime < exitGuideBean.dailyMaxPopTimes!! && !TextUtils.isEmpty(exitGuideBean.pageUrl)){
            true
        } else {
            false
        }
    }

    /** 是否显示悬浮气泡 */
    fun canShowFloatPop(): Boolean {
        // Uses the same daily reset as canShowExitPop, with separate keys. The date key has a
        // space before the uid while the counter key does not, so renaming either key loses its
        // stored value.
        val context: Context = SdkState.activity!!
        val lastDate = if (SdkState.loginResult != null) {
            context.getSharedPreferences(
                "xqhy_cp_SDK",
                Context.MODE_PRIVATE
            )
                .getLong(
                    "KEY_FLOAT_POP_CURRENT_DATE ${SdkState.loginResult?.uid}",
                    0
                )
        } else {
            0
        }
        val currentDate = DateUtil.startOfDay(System.currentTimeMillis())
        Logger2.d(DateUtil.TAG, lastDate.toString() + "---" + currentDate)
        /**
         * 根据日期来清理次数
         */
        if (lastDate != currentDate) {
            if (SdkState.loginResult != null) {
                context.getSharedPreferences(
                    "xqhy_cp_SDK",
                    Context.MODE_PRIVATE
                )
                    .edit().putInt("KEY_FLOAT_SHOW_TIME${SdkState.loginResult?.uid}", 0)
                    .commit()
            }

            if (SdkState.loginResult != null) {
                context.getSharedPreferences(
                    "xqhy_cp_SDK",
                    Context.MODE_PRIVATE
                )
                    .edit()
                    .putLong(
                        "KEY_FLOAT_POP_CURRENT_DATE ${SdkState.loginResult?.uid}",
                        currentDate
                    )
                    .commit()
            }
        }

        var guideTime = if (SdkState.loginResult != null) {
            context.getSharedPreferences(
                "xqhy_cp_SDK",
                Context.MODE_PRIVATE
            )
                .getInt(
                    "KEY_FLOAT_SHOW_TIME${SdkState.loginResult?.uid}",
                    0
                )
        } else {
            0
        }

        val floatPopConfig = SdkState.loginResult?.floatPopConfig
        // Also requires popHiddenSeconds above 0 and non-empty float text. dailyMaxPopTimes and
        // popHiddenSeconds must be non-null once isOpen equals 1.
        return if(floatPopConfig != null
            && floatPopConfig.isOpen == 1
            && guideTime < floatPopConfig.dailyMaxPopTimes!!
            && floatPopConfig.popHiddenSeconds!! > 0
            && !TextUtils.isEmpty(floatPopConfig.floatText)
        ){
            true
        } else {
            false
        }
    }

    /** 获取SDK弹窗UI配置 */
    private fun getDialogDefaultConfig(): DialogUIConfig {
        // Turns off the cloud SDK's built-in error-message dialog and sets a custom layout, title
        // and cancel colour. Each text array holds the Chinese text first and the English text
        // second.
        val config = DialogUIConfig()
        //屏蔽内置dialog
        config.isDisableInnerErrMsgDialog = true
        config.customizeDialogXmlId = R.layout.cp_dialog_default_sdk
        config.titleAlert = "温馨提示"
        config.cancelColor = "#E9C491"
        config.alertTextDefine =
            DialogUIConfig.AlertTextDefine().apply {
                btn_exit = arrayOf("确定", "OK")
            }

        // Shown when the cloud phone is idle in the foreground, in the same two-language order.
        config.alertTextDefine.idle_foreground_tips = arrayOf(
            "您的云手机长时间未操作，为节省您的流量消耗，已自动托管到云端",
            "Your cloud phone has not been operated for a long time. To save your data consumption, it has been automatically hosted in the cloud"
        )
        return config
    }

    /** 初始化 */
    fun init(
        gameActivity: Activity,
        channelUid: String,
        channelJwt: String?,
        channelId: String,
        channelType: Int,
        initCallback: TelriBexInitCallback?
    ) {
        // A second call after a successful init is ignored. Statistics init runs before the config
        // check, so it runs even when the config is invalid. The callback is stored before the
        // check, so an invalid config reports error 400 through it.
        if (initSuccess) {
            Logger2.d("SDKTelriBex", "SDKTelriBexManager initSuccess true")
            return
        }
        initSDKConfigure(gameActivity)
        telriBexInitCallback = initCallback
        if (!initConfig(gameActivity)) {
            GMToastUtils.showLength("请检查SDK配置文件是否存在，参数是否配置")
            telriBexInitCallback?.initError(400, "请检查配置文件是否存在，参数是否配置！")
            return
        }
        //初始化游戏信息
        SdkState.channelJwt = channelJwt ?: ""
        SdkState.channelUid = channelUid
        SdkState.channelId = channelId
        SdkState.activity = gameActivity
        val callback = InitCallback(gameActivity, channelType, initCallback)
        // Channel type 2 posts JSON to OutGameLoginRequest with the channel user id and package
        // name. Every other type posts a form to SdkLoginRequest with the channel token. Both use
        // the same InitCallback.
        if (channelType == 2) {
            val map = mutableMapOf<String, Any>(
                "gameId" to SdkState.gameId,
                "channelId" to channelId,
                "channelType" to channelType,
                "channelUserId" to channelUid,
                "packageName" to gameActivity.packageName
            )
            val request = OutGameLoginRequest()
            request.setCallBack(callback)
            request.sendPostJsonRequest(map)
        } else {
            val map = mutableMapOf<String, Any>(
                "channelJwt" to (channelJwt ?: ""),
                "gameId" to SdkState.gameId,
                "channelId" to channelId,
                "channelType" to channelType
            )
            val request = SdkLoginRequest()
            request.setCallBack(callback)
            request.sendPostRequest(map)
        }

    }

    /** 退出/结束云功能 */
    fun closeTelriBex() {
        // Closes the cloud player only while the failure-guide web popup flag is set. Otherwise
        // the call does nothing.
        if (showFailedConfigurationWebPop) {
            closeSDK()
        }
    }

    /** 设置屏幕方向 */
    internal fun setScreenOrientation(screenOrientation: Int, activity: Activity) {
        // 0 means portrait. Any other value means sensor landscape.
        if (screenOrientation == 0) {
            activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    fun setEnableLog(enable: Boolean) {
        Logger2.enableLog = enable
    }

    /**
     * The JSON text is sent as the single "gameData" field and is not parsed here.
     * SendDataToSDKRequestCallback forwards the result to the caller's callback.
     */
    fun sendDataToSDK(jsonStr: String, callback: SendDataToSDKCallback?) {
        val request = GameDataCollectRequest()
        request.setCallBack(SendDataToSDKRequestCallback(callback))
        val map = mutableMapOf<String, Any>("gameData" to jsonStr)
        request.sendPostJsonRequest(map)
    }

    /**
     * Sends only when the base URL, path and JSON text are all non-empty. Otherwise it just logs.
     * Top-level JSON keys become form fields. JSONObject is built outside the try, so malformed
     * JSON throws to the caller.
     */
    fun sendPostRequest(baseUrl: String, requestUrl: String, jsonStr: String) {
        if (!TextUtils.isEmpty(baseUrl) && !TextUtils.isEmpty(requestUrl) && !TextUtils.isEmpty(jsonStr)) {
            val jsonObject = JSONObject(jsonStr)
            val map = HashMap<String, Any>()
            try {
                for (s in jsonObject.keys()) {
                    map[s] = jsonObject[s] ?: ""
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val sdkH5Request = SdkH5Request(baseUrl, requestUrl)
            sdkH5Request.setCallBack(SdkH5RequestCallback())
            sdkH5Request.sendPostRequest(map)
            return
        }
        Logger2.d("SDKTelriBex", "参数为空")
    }

    /**
     * Quick repeat clicks are dropped, and the callback is not invoked for them. The AtomicBoolean
     * is shared with ExitGuideCallback, so whichever path sets it first decides. If the request
     * has not set it within 2000 ms, isShowPop(false) runs once.
     */
    fun checkShowExitGuide(cloudExitGuideCallback: CloudExitGuideCallback) {
        if (ClickUtil.isQuickClick()) return
        SDKTelriBexManager.cloudExitGuideCallback = cloudExitGuideCallback
        val hasTimeout = AtomicBoolean(false)
        val timeoutRunnable = Runnable {
            if (hasTimeout.compareAndSet(false, true)) {
                cloudExitGuideCallback.isShowPop(false)
            }
        }

        val request = GameExitGuildConfigRequest()
        request.setCallBack(ExitGuideCallback(hasTimeout, timeoutRunnable, cloudExitGuideCallback))
        request.sendGetRequest(mutableMapOf<String, Any>())
        mainHandler.postDelayed(timeoutRunnable, 2000)
    }

    /**
     * Asks the cloud device for screenshots every 30, sent with PUT to the given URL as compressed
     * JPEG. The header JSON is Base64-encoded with NO_WRAP. The completion callback only logs and
     * returns false.
     */
    fun notifyScreenshot(
        phoneId: String,
        url: String,
        clientToken: String,
        clientSecretKey: String,
        fireFoxCloudUid: String
    ) {
        val bundle = Bundle().apply {
            this.putString("accessToken", clientToken)
            this.putString("secretKey", clientSecretKey)
            this.putString("userId", fireFoxCloudUid)
            this.putString("userPhoneId", phoneId)
            this.putInt("screenshotChannel", ICloudSdkApi.ScreenshotChannel.URL.ordinal)
            this.putString("screenshot_callback_url", url)
            this.putString("method", "put")
            val header = JSONObject()
            header.put("content-type", "image/jpeg")
            this.putString(
                "headers",
                Base64.encode(
                    header.toString().toByteArray(Charsets.UTF_8),
                    Base64.NO_WRAP
                ).toString(Charsets.UTF_8)
            )
            this.putBoolean("compress", true)
            this.putInt("screenshotInterval", 30)
        }
        CloudSdk.getInstance().notifyScreenshot(bundle) { p0, p1 ->
            Logger2.d("SDKTelriBex", "p0=$p0,p1=$p1")
            false
        }
    }

    /**
     * The dismiss is posted to the UI thread. When type is 1, closeSDK runs right away on the
     * calling thread, which can be before that dismiss runs.
     */
    fun closeFailedConfigurationWebPop(type: Int) {
        SdkState.activity?.runOnUiThread {
            mcloudGameFailedConfigurationWebPop?.apply {
                mcloudGameFailedConfigurationWebPop?.dismissPopWindow()
            }
        }
        if (type == 1) {
            closeSDK()
        }
    }

    /**
     * Finishes the stored context only when it is a CloudPlayerActivity. Any other activity, or a
     * null context, is left as it is.
     */
    internal fun closeSDK() {
        val context = context
        if (context != null) {
            Logger2.d("SDKTelriBex", "context:${context is CloudPlayerActivity}")
            when (context) {
                is CloudPlayerActivity -> {
                    context.finish()
                }
            }
        }
    }

    /**
     * Does nothing without a context. If the error-code list has not loaded, it sets
     * errorCodeRequest and asks for the list again. Otherwise a match sends the guide request with
     * the matched code, and no match shows the generic failure popup with the raw message.
     */
    internal fun showErrorCodePop() {
        if (context != null) {
            val errorCodes = SdkState.errorCodes
            if (errorCodes != null) {
                var find = false
                var code = 0
                for (error in errorCodes) {
                    // Once a code is found, the outer loop stops, so later groups with the same
                    // typeCode are not searched.
                    if (find) break
                    // Only groups whose typeCode equals the status from the last onFailureConnect
                    // are searched. Within a group, the first listed code whose digits appear
                    // in the message wins. A code matches only where it is not part of a longer
                    // number, so code 10 does not match a message containing "1002".
                    if (error.typeCode == status) {
                        error.errorCodes?.apply {
                            for (errorCodeBean in this) {
                                if (Regex("(?<!\\d)${errorCodeBean.errorCode}(?!\\d)").containsMatchIn(message)) {
                                    code = errorCodeBean.errorCode!!
                                    find = true
                                    break
                                }
                            }
                        }
                    }
                }

                if(find){
                    getGamePullSdkFailGuideShow(code)
                }else{
                    showCloudGameFailedPop(message)
                }
            } else {
                errorCodeRequest = true
                getSdkDiversionInfo()
            }
        }
    }

    /**
     * Returns initSuccess. The public show methods call this and return early until init has
     * succeeded.
     */
    private fun checkSDKInit(): Boolean {
        if(!initSuccess){

        }
        return initSuccess
    }
}
