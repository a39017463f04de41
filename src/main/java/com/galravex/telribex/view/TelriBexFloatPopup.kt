/*
 * Shows a draggable floating ball in a PopupWindow over the current activity. The ball snaps to
 * the nearest side, tucks partly off-screen after an idle delay, and can slide a tip bubble out
 * beside it. A touch listener on the icon drives most state changes. ACTION_DOWN cancels the
 * pending collapse and re-expands a tucked ball, ACTION_MOVE moves the window through
 * updatePosition, and ACTION_UP either opens the user center pop as a click or snaps the ball to
 * an edge. One main-looper Handler message is rescheduled by sendMessage after each interaction
 * and tucks the ball when it fires. The companion holds the single instance, the current activity
 * and the child pops, which getInstance, show and release rely on.
 */
package com.galravex.telribex.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView


import com.galravex.telribex.R
import com.galravex.telribex.SDKTelriBexManager
import com.galravex.telribex.callback.CloudExitGuideCallback
import com.galravex.telribex.util.TelriBexUrlConstant
import com.galravex.lib.SDKContextHolder
import com.galravex.lib.util.GMToastUtils

import java.util.HashMap

import net.ClickHoverBallRequest

import com.bumptech.glide.request.RequestOptions

import sdk.common.ClipboardUtil
import sdk.common.DensityUtils
import sdk.common.Logger2
import sdk.common.SdkPrefs
import sdk.common.SdkState

import com.bumptech.glide.Glide

/**
 * The activity may be null; init then takes currentActivity from SDKContextHolder and casts it to
 * Activity.
 */
class TelriBexFloatPopup(activity: Activity?) : PopupWindow(), View.OnClickListener {
    /**
     * Both screen sizes are fixed at construction: the width is the decor view's visible frame
     * width, and the height is displayMetrics.heightPixels.
     */
    private val mScreenWidth: Int
    private val mScreenHeight: Int
    private var mSafeAreaHeight = 0
    /**
     * mShowX and mShowY are the window's pixel position from the top-left, as given to
     * showAtLocation with NO_GRAVITY in show. Drags, animations and updatePosition all write them.
     */
    private var mShowX = 0
    private var mShowY = 0
    /**
     * The delay in ms before auto-collapse. sendMessage replaces it with a positive
     * autoCollapseDelayMillis from the login config, and the new value persists for later calls.
     */
    private var mFloatPopDismissTime = 3000
    /**
     * 200 ms, shared by the snap, expand, collapse, alpha and scale animations.
     */
    private val mAnimationTime = 200
    private var mDeviceRotation = 0

    private var menuIsShowing = false // 列表弹窗的状态，默认 关闭 false。
    private var isFollowFloatDismiss = true // 默认提示框 跟随 按钮一起消失。
    private var mClickEvent = false // 添加一个点击事件的点击状态
    private var isShowAllFloatIcon = false // 全显示状态
    private var mFloatPopDimiss = false // 默认为未消失 状态
    /**
     * Both displayAll and displaySelf set this at animation start and clear it at the end. While
     * it is set, ACTION_UP does not open the menu, so displayAll's end handler can do it instead.
     */
    private var mShowAnimationExecuting = false // 控制是单击事件 还是 动画开始时间
    private var mAnimationExecuting = false // 控制是单击事件 还是 动画进行时间

    private var rootLayout: RelativeLayout? = null
    private var tipsLayout: RelativeLayout? = null
    private var mIvFloatIcon: ImageView? = null
    private var msgSizeTv: TextView? = null
    private var tipsTv: TextView? = null
    private var closeTipIv: ImageView? = null

    /**
     * Holds defaults until show replaces it through FloatConfig.fromBean. It supplies the size,
     * side, vertical position and the alpha and scale used in the full and tucked states.
     */
    @JvmField
    var floatConfig: FloatConfig = FloatConfig()
    @JvmField
    var tipConfig: TipConfig? = null
    /**
     * Created in init with currentActivity. updatePosition keeps its tip aligned with the ball,
     * and hideTip delegates to it.
     */
    private var tipManager: TipManager? = null


    /**
     * This is the system's scaled touch slop. A move counts as a drag only once the finger is this
     * far from the down point on either axis.
     */
    private val mTouchSlop: Int

    /**
     * Only message 0 is ever sent, so a message firing means the idle delay has passed. The
     * handler clears the menu flag and tucks the ball. It hides a tip shown with
     * followFloatDismiss=true only once, because it resets the flag first.
     */
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            hideMenu()
            displayHalf()
            if (isFollowFloatDismiss) {
                isFollowFloatDismiss = false
                hideTipsView(false)
            }
        }
    }

    /**
     * Bounds v to min..max, for example clamp(1200, 0, 930) = 930 and clamp(-20, 0, 930) = 0. When
     * max is below min, min wins: clamp(5, 0, -10) = 0.
     */
    private fun clamp(v: Int, min: Int, max: Int): Int {
        return Math.max(min, Math.min(v, max))
    }

    /**
     * Dismisses the popup and re-shows it at x,y. With RIGHT gravity, x counts from the right edge
     * of the decor view. Any exception, such as a null currentActivity, is caught and printed.
     */
    fun changeLocation(isLeft: Boolean, x: Int, y: Int) {
        Logger2.d(TAG, "changeLocation--$isLeft-x-$x-y-$y")
        try {
            mShowX = x
            mShowY = y
            val view = currentActivity!!.window.decorView
            if (isLeft) {
                dismiss()
                showAtLocation(view, Gravity.LEFT or Gravity.TOP, x, y)
            } else {
                dismiss()
                showAtLocation(view, Gravity.RIGHT or Gravity.TOP, x, y)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The posted block runs after layout and overwrites the shared mFloatIconSize with the icon's
     * measured width.
     */
    private fun setListener() {
        Logger2.d(TAG, "mFloatIconSize=" + mFloatIconSize)
        mIvFloatIcon!!.post {
            mFloatIconSize = mIvFloatIcon!!.width
            Logger2.d(TAG, "mFloatIconSize=-2-" + mFloatIconSize)
        }
        // These fields live on the listener object, so they carry state across the events of one
        // gesture.
        mIvFloatIcon!!.setOnTouchListener(object : View.OnTouchListener {
            // 当前触摸点
            var rawX = 0.0f
            var rawY = 0.0f
            var finallyX = 0
            // 上一次移动的位置
            var lastX = 0.0f
            var lastY = 0.0f
            // 按下时的位置
            var x = 0.0f
            var y = 0.0f
            // Set when the down event closed an open menu, so the matching up only restarts the
            // collapse timer instead of reopening the menu.
            var clickMenu = false
            // Becomes true on the first step past the slop. An up with moved still false is
            // treated as a click.
            var moved = false

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                rawX = event.rawX
                rawY = event.rawY
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        Logger2.e(TAG, "action:ACTION_DOWN")
                        x = event.rawX
                        y = event.rawY
                        lastX = event.rawX
                        lastY = event.rawY

                        clickMenu = false
                        mClickEvent = false
                        moved = false
                        // Cancels the pending collapse so the ball cannot tuck mid-gesture. Every
                        // branch of ACTION_UP schedules it again.
                        removeAllMessages()
                        // A tucked ball expands first. If the up arrives within the 200 ms
                        // animation, mClickEvent is already true when displayAll ends, so the menu
                        // opens from there.
                        if (mFloatPopDimiss) {
                            displayAll()
                        } else if (menuIsShowing) {
                            clickMenu = true
                            hideMenu()
                        }
                    }

                    // The slop test always measures from the ACTION_DOWN point, while the applied
                    // step measures from the previous event. Below the slop, lastX/lastY still
                    // advance, so the first applied step is only the latest increment and not the
                    // whole slop distance. Points back within the slop of the down point are never
                    // applied, even mid-drag.
                    MotionEvent.ACTION_MOVE -> {
                        val dx = rawX - x
                        val dy = rawY - y
                        // Example: with a slop of 24 and the down at x=100, a move to 110 applies
                        // nothing but sets lastX=110. A move to 130 gives dx=30, which passes the
                        // slop, and applies a step of 130-110 = 20.
                        val largeMove = Math.abs(dx) >= mTouchSlop || Math.abs(dy) >= mTouchSlop
                        if (!largeMove) {
                            lastX = rawX
                            lastY = rawY
                            // 不移动，直接返回 true，不更新
                            return true
                        }

                        val tempDX = rawX - lastX
                        val tempDY = rawY - lastY
                        lastX = rawX
                        lastY = rawY
                        moved = true
                        // Keeps the whole icon on-screen while dragging. For example, with a width
                        // of 1080 and an icon width of 150, x stays within 0..930.
                        mShowX = clamp(
                            (mShowX + tempDX).toInt(),
                            0, mScreenWidth - v.width
                        )
                        mShowY =
                            clamp((mShowY + tempDY).toInt(), 0, mScreenHeight - v.height)

                        //更新悬浮窗位置
                        updatePosition(mShowX, mShowY)
                    }

                    MotionEvent.ACTION_UP -> {
                        Logger2.e(TAG, "action:ACTION_UP:$rawX,$rawY")
                        if (!moved) {
                            mClickEvent = true
                        }
                        if (mClickEvent) {
                            //如果是点击事件，则显示菜单布局
                            clickPopReport("悬浮球")
                            clickHoverBall()
                            // Opens the menu only if the down did not just close it and no expand
                            // animation is running. In that second case displayAll's end opens it
                            // instead.
                            if (!clickMenu && !mShowAnimationExecuting) {
                                showMenu()
                                sendMessage()
                            }

                            // If the down closed the menu, the ball stays expanded and only the
                            // collapse timer restarts.
                            if (clickMenu) {
                                sendMessage()
                            }
                        } else {
                            //手指往松开时，悬浮窗的X坐标
                            finallyX = if (rawX < mScreenWidth / 2) {
                                0
                            } else {
                                mScreenWidth - v.width
                            }
                            Logger2.d(
                                TAG, "leftH-" + leftSafeHeight + "-RH-" +
                                        rightSafeHeight
                            )
                            //吸附动画
                            snapToEdge()

                            sendMessage()
                        }
                    }

                    // If the menu flag is set when a touch outside the popup arrives, the flag is
                    // cleared, the gesture is marked as a menu close, and the collapse timer
                    // restarts.
                    MotionEvent.ACTION_OUTSIDE -> {
                        run {
                            Logger2.d(TAG, "ACTION_OUTSIDE")
                            if (menuIsShowing) {
                                clickMenu = true
                                hideMenu()
                                sendMessage()
                            }
                        }
                    }
                }
                // Returning true consumes every event, so the icon's OnClickListener set in init
                // is not triggered by the normal click path. Taps are handled in ACTION_UP
                // instead.
                return true //拦截触摸事件
            }
        })
    }

    /**
     * Returns the left display-cutout inset on API 28 and later. It is 0 below P, or when the
     * decor view has no insets or no cutout.
     */
    private val leftSafeHeight: Int
        //左侧安全区高度
        get() {
            val decorView = currentActivity!!.window.decorView
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val safeInset = decorView.rootWindowInsets ?: return 0
                val displayCutout = safeInset.displayCutout ?: return 0
                return displayCutout.safeInsetLeft
            }
            return 0
        }
    /**
     * Works like leftSafeHeight but returns the right cutout inset, with the same 0 fallbacks.
     */
    private val rightSafeHeight: Int
        //右侧安全区高度
        get() {
            val decorView = currentActivity!!.window.decorView
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val safeInset = decorView.rootWindowInsets ?: return 0
                val displayCutout = safeInset.displayCutout ?: return 0
                return displayCutout.safeInsetRight
            }
            return 0
        }

    /**
     * The side is chosen from the ball's centre. With a screen of 1080, a size of 150 and
     * mShowX=480, the centre is 555, which is not below 540, so the ball goes right to 1080 minus
     * rootLayout's width. Using rootLayout's width keeps the whole content on-screen. When the
     * animation ends, displayHalf tucks the ball.
     */
    private fun snapToEdge() {
        val finallyX = if (mShowX + mFloatIconSize / 2 < mScreenWidth / 2) {
            0
        } else {
            mScreenWidth - rootLayout!!.width
        }
        //使用属性动画的动画来实现吸附过渡
        val buoyAnimator = ValueAnimator.ofInt(mShowX, finallyX)
        buoyAnimator.duration = mAnimationTime.toLong()
        //更新悬浮窗位置
        buoyAnimator.addUpdateListener { animation ->
            val tempX = animation.animatedValue as Int
            updatePosition(tempX, mShowY)
        }
        buoyAnimator.start()

        buoyAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // 吸附动画结束，更新状态
                displayHalf()
            }
        })
    }

    // 全显示状态
    private fun displaySelf() {
        Logger2.d(TAG, "rootLayout.getWidth()-" + rootLayout!!.width + "--" + mFloatIconSize)
        val finallyX = if (mShowX > mScreenWidth / 2) {
            mScreenWidth - rootLayout!!.width
        } else {
            0
        }
        val buoyAnimator = ValueAnimator.ofInt(mShowX, finallyX)
        buoyAnimator.duration = mAnimationTime.toLong()
        //更新悬浮窗位置
        buoyAnimator.addUpdateListener { animation: ValueAnimator ->
            val tempX = animation.animatedValue as Int
            updatePosition(tempX, mShowY)
        }
        buoyAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                mFloatPopDimiss = false
                mShowAnimationExecuting = true
                mAnimationExecuting = true
            }

            override fun onAnimationEnd(animation: Animator) {

                mShowAnimationExecuting = false
                mAnimationExecuting = false
                isShowAllFloatIcon = true
                scaleBall(mIvFloatIcon!!, floatConfig.highlightScale, mAnimationTime.toLong())
                sendMessage()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        buoyAnimator.start()
        contentView.animate().alpha(floatConfig.highlightAlpha).setDuration(mAnimationTime.toLong()).start()
    }

    // 全显示状态，点击事件时展开菜单
    private fun displayAll() {
        val finallyX = if (mShowX > mScreenWidth / 2) {
            mScreenWidth - rootLayout!!.width
        } else {
            0
        }
        val buoyAnimator = ValueAnimator.ofInt(mShowX, finallyX)
        buoyAnimator.duration = mAnimationTime.toLong()
        //更新悬浮窗位置
        buoyAnimator.addUpdateListener { animation: ValueAnimator ->
            val tempX = animation.animatedValue as Int
            updatePosition(tempX, mShowY)
        }
        buoyAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                mFloatPopDimiss = false
                mShowAnimationExecuting = true
                mAnimationExecuting = true
            }

            override fun onAnimationEnd(animation: Animator) {

                mShowAnimationExecuting = false
                mAnimationExecuting = false
                scaleBall(mIvFloatIcon!!, floatConfig.highlightScale, mAnimationTime.toLong())
                if (mClickEvent) {
                    showMenu()
                    sendMessage()
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        buoyAnimator.start()
        contentView.animate().alpha(floatConfig.highlightAlpha).setDuration(mAnimationTime.toLong()).start()
        isShowAllFloatIcon = true
    }

    // 半隐藏状态，按配置的可见比例缩进屏幕边缘
    private fun displayHalf() {
        val finallyX: Int
        finallyX = if (mShowX > mScreenWidth / 2) {
            (mScreenWidth - mFloatIconSize * floatConfig.collapsedVisibleScale).toInt()
        } else {
            (-mFloatIconSize * (1.0f - floatConfig.collapsedVisibleScale)).toInt()
        }
        val buoyAnimator = ValueAnimator.ofInt(mShowX, finallyX)

        buoyAnimator.duration = mAnimationTime.toLong()
        //更新悬浮窗位置
        buoyAnimator.addUpdateListener { animation: ValueAnimator ->
            val tempX = animation.animatedValue as Int
            updatePosition(tempX, mShowY)
        }
        buoyAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                mFloatPopDimiss = true
                mAnimationExecuting = true
            }

            override fun onAnimationEnd(animation: Animator) {
                mAnimationExecuting = false
                scaleBall(mIvFloatIcon!!, floatConfig.collapseScale, mAnimationTime.toLong())
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        buoyAnimator.start()
        contentView.animate().alpha(floatConfig.collapseAlpha).setDuration(mAnimationTime.toLong()).start()
        isShowAllFloatIcon = false
    }

    /**
     * Animates both scale axes together. A new call on the same view replaces any running scale
     * animation on that view.
     */
    fun scaleBall(
        targetView: View,
        targetScale: Float, durationMillis: Long
    ) {
        targetView.animate().scaleX(targetScale).scaleY(targetScale).setDuration(durationMillis).start()
    }

    /**
     * Removes any pending message before posting, so at most one collapse is queued and the delay
     * counts from the latest call. For example, an up at time t tucks the ball at t+3000 unless a
     * positive config value is set. A null, zero or negative config value keeps the previous
     * delay.
     */
    private fun sendMessage() {
        if (mHandler != null) {
            mHandler.removeMessages(0)
            val msg = mHandler.obtainMessage()
            msg.what = 0
            msg.arg1 = mShowX
            msg.arg2 = mShowY
            val loginResultBean = SdkState.loginResult
            if (loginResultBean != null && loginResultBean.floatConfig != null && loginResultBean.floatConfig!!
                    .autoCollapseDelayMillis != null &&
                loginResultBean.floatConfig!!.autoCollapseDelayMillis!! > 0
            ) {
                mFloatPopDismissTime = loginResultBean.floatConfig!!.autoCollapseDelayMillis!!
                Logger2.d(TAG, "mFloatPopDismissTime--$mFloatPopDismissTime")
            }
            mHandler.sendMessageDelayed(msg, mFloatPopDismissTime.toLong())
        }
    }

    /**
     * Cancels the pending collapse without scheduling a new one.
     */
    private fun removeAllMessages() {
        if (mHandler != null) {
            mHandler.removeMessages(0)
        }
    }

    /**
     * Sends the ball-display event only when both a login result and an activity are present.
     * Fields that may be null go through getUnknownStr.
     */
    private fun showPopReport() { // 悬浮球显示统计
        val loginResultBean = SdkState.loginResult
        val activity = SdkState.activity
        if (loginResultBean != null && activity != null) {
            val reBody = HashMap<String, Any?>()

            reBody["user_id"] = SDKTelriBexManager.getUnknownStr(loginResultBean.uid)
            reBody["user_name"] = SDKTelriBexManager.getUnknownStr(loginResultBean.username)
            reBody["cloud_appid"] = SDKTelriBexManager.getUnknownStr(SdkState.appId)
            reBody["role_game_id"] = SDKTelriBexManager.getUnknownStr(SdkState.gameId)
            // The game label is cached in ClipboardUtil.cachedGameName and becomes "未知" when it
            // cannot be read, so later reports skip the lookup.
            reBody["role_game_name"] = if (!TextUtils.isEmpty(ClipboardUtil.cachedGameName)) {
                ClipboardUtil.cachedGameName
            } else {
                // 读取并缓存游戏名称
                try {
                    val packageManager = activity.packageManager
                    val applicationInfo = packageManager.getApplicationInfo(activity.packageName, 0)
                    ClipboardUtil.cachedGameName = packageManager.getApplicationLabel(applicationInfo).toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // The finally block runs after both success and failure. An empty label or a
                    // thrown lookup leaves the fallback value in the cache.
                    if (TextUtils.isEmpty(ClipboardUtil.cachedGameName)) {
                        ClipboardUtil.cachedGameName = "未知"
                    }
                }
                ClipboardUtil.cachedGameName
            }
            reBody["source_platform"] = "telriBexSDK"
            reBody["display_condition"] = SDKTelriBexManager.sdkIconShowReportDesc

            //是否首次展示  是/否
            val prefs = activity.getSharedPreferences("xqhy_cp_SDK", Context.MODE_PRIVATE)
            val isFirst = prefs.getBoolean("KEY_SDK_FIRST_SHOW", true)
            if (isFirst) {
                reBody["is_first"] = "是"
                prefs.edit().putBoolean("KEY_SDK_FIRST_SHOW", false).commit()
            } else {
                reBody["is_first"] = "否"
            }
            // The pay label falls back to "-1" when onlineTimeResult or its payTag is null.
            reBody["user_pay_label"] = SdkState.onlineTimeResult?.payTag ?: "-1"
            reBody["sdk_client_version"] = "3.0.8"

            Logger2.d(TAG, "showPopReport==" + reBody.toString())
            SDKTelriBexManager.eventDataReport("c_hoverball_display", reBody)
        }
    }

    // 显示按钮点击 点击事件里面会调用
    private fun clickPopReport(btnName: String) { // 点击事件统计
        val loginResultBean = SdkState.loginResult

        val activity =  SdkState.activity
        if (loginResultBean != null && activity != null) {
            val reBody = HashMap<String, Any?>()

            reBody["user_id"] = SDKTelriBexManager.getUnknownStr(loginResultBean.uid)
            reBody["user_name"] = SDKTelriBexManager.getUnknownStr(loginResultBean.username)
            reBody["cloud_appid"] = SDKTelriBexManager.getUnknownStr(SdkState.appId)
            reBody["role_game_id"] = SDKTelriBexManager.getUnknownStr(SdkState.gameId)
            // 游戏名称
            reBody["role_game_name"] = if (!TextUtils.isEmpty(ClipboardUtil.cachedGameName)) {
                ClipboardUtil.cachedGameName
            } else {
                // 读取并缓存游戏名称
                try {
                    val packageManager = activity.packageManager
                    val applicationInfo = packageManager.getApplicationInfo(activity.packageName, 0)
                    ClipboardUtil.cachedGameName = packageManager.getApplicationLabel(applicationInfo).toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    if (TextUtils.isEmpty(ClipboardUtil.cachedGameName)) {
                        ClipboardUtil.cachedGameName = "未知"
                    }
                }
                ClipboardUtil.cachedGameName
            }
            reBody["source_platform"] = "telriBexSDK"
            reBody["page_name"] = "sdk游戏页面"
            reBody["button_name"] = btnName
            reBody["user_pay_label"] = SdkState.onlineTimeResult?.payTag ?: "-1"
            reBody["sdk_client_version"] = "3.0.8"
            // isShown requires the tip to be visible and attached along its whole parent chain. So
            // the tip text is added only while the tip is actually on screen.
            if (tipsLayout!!.isShown) { // 文案内容
                Logger2.d(TAG, "tips_copywriting")
                reBody["tips_copywriting"] = SDKTelriBexManager.getUnknownStr(SdkState.floatText)
            }
            SDKTelriBexManager.eventDataReport("c_game_page_button_click", reBody)
        }
    }

    // 按钮点击消息
    private fun clickHoverBall() {
        //  点击悬浮球消息
        ClickHoverBallRequest().sendPostRequest(HashMap<String, Any>())
    }

    /**
     * Reported each time the unread badge is made visible, from show and from showUnReadMsgView.
     */
    private fun showUnReadMsgReport() {
        // 显示消息统计
        val loginResultBean = SdkState.loginResult
        val activity = SdkState.activity
        if (loginResultBean != null && activity != null) {
            val reBody = HashMap<String, Any?>()

            reBody["user_id"] = SDKTelriBexManager.getUnknownStr(loginResultBean.uid)
            reBody["user_name"] = SDKTelriBexManager.getUnknownStr(loginResultBean.username)
            reBody["cloud_appid"] = SDKTelriBexManager.getUnknownStr(SdkState.appId)
            reBody["role_game_id"] = SDKTelriBexManager.getUnknownStr(SdkState.gameId)
            // 游戏名称
            reBody["role_game_name"] = if (!TextUtils.isEmpty(ClipboardUtil.cachedGameName)) {
                ClipboardUtil.cachedGameName
            } else {
                // 读取并缓存游戏名称
                try {
                    val packageManager = activity.packageManager
                    val applicationInfo = packageManager.getApplicationInfo(activity.packageName, 0)
                    ClipboardUtil.cachedGameName = packageManager.getApplicationLabel(applicationInfo).toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    if (TextUtils.isEmpty(ClipboardUtil.cachedGameName)) {
                        ClipboardUtil.cachedGameName = "未知"
                    }
                }
                ClipboardUtil.cachedGameName
            }

            reBody["source_platform"] = "telriBexSDK"
            reBody["sdk_client_version"] = "3.0.8"
            SDKTelriBexManager.eventDataReport("c_redpoint_display", reBody)
        }
    }

    /**
     * Receives the text actually displayed, after showTipsView's fallback to SdkState.floatText.
     */
    private fun showTipsReport(tipsContext: String?) {
        // 提示框展示统计
        val loginResultBean = SdkState.loginResult
        val activity = SdkState.activity
        if (loginResultBean != null && activity != null) {
            val reBody = HashMap<String, Any?>()
            reBody["user_id"] = SDKTelriBexManager.getUnknownStr(loginResultBean.uid)
            reBody["user_name"] = SDKTelriBexManager.getUnknownStr(loginResultBean.username)
            reBody["cloud_appid"] = SDKTelriBexManager.getUnknownStr(SdkState.appId)
            reBody["role_game_id"] = SDKTelriBexManager.getUnknownStr(SdkState.gameId)
            // 游戏名称
            reBody["role_game_name"] = if (!TextUtils.isEmpty(ClipboardUtil.cachedGameName)) {
                ClipboardUtil.cachedGameName
            } else {
                // 读取并缓存游戏名称
                try {
                    val packageManager = activity.packageManager
                    val applicationInfo = packageManager.getApplicationInfo(activity.packageName, 0)
                    ClipboardUtil.cachedGameName = packageManager.getApplicationLabel(applicationInfo).toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    if (TextUtils.isEmpty(ClipboardUtil.cachedGameName)) {
                        ClipboardUtil.cachedGameName = "未知"
                    }
                }
                ClipboardUtil.cachedGameName
            }
            reBody["source_platform"] = "telriBexSDK"
            reBody["user_pay_label"] = SdkState.onlineTimeResult?.payTag ?: "-1" //付费标签

            reBody["sdk_client_version"] = "3.0.8"
            reBody["tips_copywriting"] = SDKTelriBexManager.getUnknownStr(tipsContext)
            SDKTelriBexManager.eventDataReport("c_tipsbox_display", reBody)
        }
    }

    /**
     * Dismisses the stored user-center pop and the customer pop. The guide pop is left alone;
     * closeGuidePop handles it.
     */
    private fun dismissChildPop() {
        mUserTelriBexPop?.dismissPopWindow()
        hideUserCenter()
        hideUserCustomer()
    }

    // 刷新用户中心弹窗
    fun refreshUserTelriBexPop() {
        mUserTelriBexPop?.loadUrl()
    }

    fun hideUserCenter() {
    }

    fun hideUserCustomer() {
        mUserCustomerPop?.dismissPopWindow()
    }

    fun onHandleCustomerFullScreenExit() {
        mUserTelriBexPop?.onHandleCustomerFullScreenExit()
    }

    /**
     * Looks up the system status_bar_height dimen by name. It returns 0 when the resource id is 0,
     * meaning not found.
     */
    private fun getStatusBarHeight(context: Context): Int {
        var result = 0
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * When activity is null, the SDKContextHolder context is cast to Activity, and the cast throws
     * if it is not one. When activity is non-null, currentActivity must already be set, as
     * getInstance does, because tipManager and screenWidthX read it.
     */
    init {
        val activityOver: Activity? = activity ?: run {
            currentActivity = SDKContextHolder.getContext() as Activity
            SDKContextHolder.getContext() as Activity
        }
        tipManager = TipManager(currentActivity!!)
        val dm = activityOver!!.resources.displayMetrics
        mScreenHeight = dm.heightPixels
        mScreenWidth = screenWidthX
        // Inflated with a null parent, so the root's layout params come only from the
        // PopupWindow's WRAP_CONTENT sizes.
        val layout = LayoutInflater.from(activityOver).inflate(R.layout.cp_pop_sdk_float, null)
        rootLayout = layout.findViewById(R.id.rootLayout)
        mIvFloatIcon = layout.findViewById(R.id.floatIv)
        mIvFloatIcon!!.setOnClickListener(this)

        msgSizeTv = layout.findViewById(R.id.msgSizeTv)
        tipsLayout = layout.findViewById(R.id.tipsLayout)
        tipsTv = layout.findViewById(R.id.tipsTv)
        tipsTv!!.setOnClickListener(this)
        closeTipIv = layout.findViewById(R.id.closeTipIv)
        closeTipIv!!.setOnClickListener(this)

        // The popup wraps its content and is not focusable, so key input stays with the activity.
        // It has a transparent background, and clipping is off so the tucked state can sit partly
        // past the screen edge.
        contentView = layout
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = false
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) //背景透明
        isOutsideTouchable = false
        isClippingEnabled = false // 不让 PopupWindow 裁剪 contentView

        // A starting top offset of 80 px. show replaces it through setInitialFloatPosition before
        // the popup appears.
        mShowY = 80
        mTouchSlop = ViewConfiguration.get(activityOver).scaledTouchSlop
        setListener() //设置监听

        hideMenu()
    }

    /**
     * Does nothing if the popup is already showing, if the activity is gone or finishing, or if
     * hideFloatPop is "1". Otherwise it applies login data, sizes and places the ball, and posts
     * the actual showAtLocation to the decor view. Any exception is logged and swallowed.
     */
    fun show() {
        try {
            if (!isShowing) {
                if (currentActivity == null || currentActivity!!.isFinishing || currentActivity!!.isDestroyed) {
                    Logger2.e(TAG, "currentActivity ..  return")
                    return
                }
                if (!floatPopConfigShow()) { //  显示状态 可能被 配置规则干掉
                    return
                }
                val loginResultBean = SdkState.loginResult
                if (loginResultBean != null) {
                    TelriBexUrlConstant.h5Url = loginResultBean.h5Url
                    // A positive unread count shows the badge with the number and sends the badge
                    // report. A null or zero count leaves the badge as laid out.
                    if (loginResultBean.unreadMsgNum != null && loginResultBean.unreadMsgNum!! > 0) {
                        //有消息显示
                        msgSizeTv!!.visibility = View.VISIBLE
                        msgSizeTv!!.text = "" + loginResultBean.unreadMsgNum
                        showUnReadMsgReport()
                    }
                    // This local floatConfig is the raw bean and shadows the field. After the
                    // enclosing block, the name refers to the converted field again.
                    val floatConfig = loginResultBean.floatConfig
                    if (floatConfig != null) {
                        this.floatConfig = FloatConfig.fromBean(floatConfig)
                        val iconUrl = floatConfig.iconUrl
                        if (!TextUtils.isEmpty(iconUrl)) {
                            // A non-empty icon URL loads through Glide with the bundled logo as
                            // placeholder. Otherwise the logo is set directly.
                            val imageOptions = RequestOptions().placeholder(R.mipmap.cp_sdk_logo)
                            Glide.with(currentActivity!!.applicationContext)
                                .load(iconUrl)
                                .apply(imageOptions)
                                .into(mIvFloatIcon!!)
                        } else {
                            mIvFloatIcon!!.setImageResource(R.mipmap.cp_sdk_logo)
                        }
                    } else {
                        mIvFloatIcon!!.setImageResource(R.mipmap.cp_sdk_logo)
                    }
                }
                // Size must be set before position, because setInitialFloatPosition reads
                // mFloatIconSize.
                setFloatIconSize(floatConfig.size)
                setInitialFloatPosition(floatConfig.isLeft, floatConfig.position)
                val decorView = currentActivity!!.window.decorView
                // The posted block runs on a later main-thread turn. The display report on the
                // next line is therefore sent before the popup actually appears.
                decorView.post(Runnable {
                    Logger2.d(TAG, "kkkkk--$mShowX")
                    mFloatPopDimiss = false
                    contentView.alpha = floatConfig.highlightAlpha
                    try {
                        showAtLocation(decorView, Gravity.NO_GRAVITY, mShowX, mShowY)
                        // The empty text makes showTipsView fall back to SdkState.floatText, with
                        // the tip hiding on its own timer.
                        showTipsView("", false)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // These two steps run even if showAtLocation threw, so the collapse timer
                    // still starts.
                    isShowAllFloatIcon = true
                    sendMessage()
                })
                // Reports the display right after posting, whether or not the posted show later
                // succeeds.
                showPopReport()
            }
        } catch (e: Exception) {
            Logger2.d(TAG, "show-err-" + e.message)
            e.printStackTrace()
        }
    }

    /**
     * Icon taps are handled in the touch listener's ACTION_UP. A tap on the tip text hides the tip
     * with a right snap, opens the user center pop, and reports the click. The close icon only
     * hides the tip.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.floatIv -> {}
            R.id.tipsTv -> {
                hideTipsView(true)
                showUserTelriBexWindow()
                clickPopReport("提示框")
            }

            R.id.closeTipIv -> {
                hideTipsView(true)
            }

            else -> {}
        }
    }

    /**
     * Sets the menu flag and opens the user center pop. ACTION_DOWN and ACTION_OUTSIDE read the
     * flag to decide whether a touch closes the menu.
     */
    private fun showMenu() {
        menuIsShowing = true
        showUserTelriBexWindow()
    }

    fun hideMenu() {
        menuIsShowing = false
    }

    /**
     * Tears down the child pops, the popup, the tip and the pending collapse. It also nulls the
     * companion references, so the next getInstance builds a new popup and sets currentActivity
     * again.
     */
    fun release() {
        dismissChildPop()
        dismiss()
        hideMenu()
        hideTip()
        mHandler.removeMessages(0)
        mUserTelriBexPop = null
        mUserCustomerPop = null
        mFloatPop = null
    }

    /**
     * The pop is created lazily once with currentActivity and reused afterwards, so
     * dismissChildPop and refreshUserTelriBexPop can reach it.
     */
    fun showUserTelriBexWindow() {
        hideMenu()
        hideTip()
        if (mUserTelriBexPop == null) {
            mUserTelriBexPop = UserTelriBexPop(currentActivity!!)
        }
        mUserTelriBexPop!!.showPopWindow(currentActivity!!)
    }

    /**
     * Always creates a new pop that is not stored, so dismissChildPop and refreshUserTelriBexPop
     * never reach it.
     */
    fun showUserTelriBexWindowNew() {
        hideMenu()
        hideTip()
        UserTelriBexPop(currentActivity!!).showPopWindow(currentActivity!!)
    }

    // 显示菜单 中 的 客服
    fun showUserCustomerWindow() {
        // 点击客服 popwindow
        val loginResultBean = SdkState.loginResult
        if (loginResultBean != null && !TextUtils.isEmpty(loginResultBean.h5CustomerUrl)) {
            hideMenu()
            hideTip()
            if (mUserCustomerPop == null) {
                mUserCustomerPop = UserCustomerPop(currentActivity!!)
            }
            mUserCustomerPop!!.showPopWindow(currentActivity!!)
        } else {
            GMToastUtils.showLength("未获取到H5客服链接")
        }
    }

    /**
     * Does nothing while the popup is hidden. A positive count expands the ball and shows the
     * badge. Zero or a negative count leaves the badge unchanged; hideUnReadMsgView removes it.
     */
    fun showUnReadMsgView(unReadMsgNum: Int) {
        if (!isShowing) {
            Logger2.d(TAG, "showUnReadMsgView:isShowing=false")
            return
        }
        if (unReadMsgNum > 0) {
            displaySelf()
            msgSizeTv!!.visibility = View.VISIBLE
            msgSizeTv!!.text = "" + unReadMsgNum
            showUnReadMsgReport()
        }
    }

    fun hideUnReadMsgView() {
        msgSizeTv!!.visibility = View.GONE
    }

    fun hideTip() {
        tipManager!!.hideTip()
    }

    /**
     * Returns early if the popup is not showing or canShowFloatPop() refuses. An empty tipsStr
     * falls back to SdkState.floatText.
     */
    fun showTipsView(tipsStr: String?, followFloatDismiss: Boolean) {
        if (!isShowing) {
            Logger2.d(TAG, "showTipsView:isShowing=false")
            return
        }
        var showContent = tipsStr
        if (TextUtils.isEmpty(tipsStr)) {
            showContent = SdkState.floatText
        }
        if (!SDKTelriBexManager.canShowFloatPop()) {
            return
        }
        Logger2.d(TAG, "showTipsView")
        // When true, the tip is hidden by the next auto-collapse. Otherwise it hides itself
        // popHiddenSeconds seconds after fading in, or 5 seconds when popHiddenSeconds is null.
        isFollowFloatDismiss = followFloatDismiss
        // The ball's expansion is posted, so it runs on a later main-thread turn after this call
        // has set the tip text and started the fade-in.
        tipsLayout!!.visibility = View.VISIBLE
        // 展示有可能是隐藏状态的悬浮球
        tipsLayout!!.post { displaySelf() }
        // The tip starts transparent and 30 px to the left, then slides in and fades up over 300
        // ms.
        tipsLayout!!.alpha = 0f
        tipsLayout!!.translationX = -30f
        tipsLayout!!.animate().translationX(0F).alpha(1f).setDuration(300).withEndAction(object : Runnable {
            override fun run() {
                Logger2.d(TAG, "onAnimationEnd")
                if (!followFloatDismiss) {
                    // Example: with popHiddenSeconds at 8, the tip hides 8000 ms after the fade-in
                    // ends. It hides with isRightSnap false, so the ball does not re-snap.
                    val limitTime: Int = if (SdkState.popHiddenSeconds != null) SdkState.popHiddenSeconds!! else 5
                    tipsLayout!!.postDelayed({
                        Logger2.d(TAG, "hideTipsView")
                        hideTipsView(false)
                    }, limitTime * 1000L)
                }
            }
        }).start()
        tipsTv!!.text = showContent
        showTipsReport(showContent) // 提示框展示消息统计

        // 提示框次数记录
        val activity = SdkState.activity
        if (activity != null) {
            var showTime = 0
            val loginResultBean = SdkState.loginResult

            if (loginResultBean != null) {
                val prefs = activity.getSharedPreferences("xqhy_cp_SDK", Context.MODE_PRIVATE)
                showTime = prefs.getInt("KEY_FLOAT_SHOW_TIME" + (if (SdkState.loginResult != null)
                    SdkState.loginResult!!.uid
                else
                    null)
                    , 0)
            }
            showTime++
            if (loginResultBean != null) {
                val edit = SdkPrefs.getPrefsEditor(activity)
                edit.putInt(
                    "KEY_FLOAT_SHOW_TIME" + (if (SdkState.loginResult != null)
                        SdkState.loginResult!!.uid
                    else
                        null)
                    , showTime
                )
                edit.commit()
            }
        }
    }

    /**
     * A tip that is not shown is left alone, so a second call does nothing. After the 300 ms fade,
     * the tip is set to GONE. When isRightSnap is true and the ball is on the right half,
     * snapToEdge is posted.
     */
    private fun hideTipsView(isRightSnap: Boolean) {
        if (!tipsLayout!!.isShown) { //  隐藏状态
            return
        }
        tipsLayout!!.animate().translationX(-30f).alpha(0f).setDuration(300).withEndAction {
            tipsLayout!!.visibility = View.GONE
            if (isRightSnap && mShowX > mScreenWidth / 2) {
                tipsLayout!!.post { snapToEdge() }
            }
        }.start()
    }

    /**
     * Sets the icon's square size and the shared mFloatIconSize. The tip row is size+155dp wide,
     * its background size+145dp with corner radius size/2, and the text is inset by size+12dp so
     * it starts past the ball. For example, a size of 150 gives a radius of 75. The icon's post
     * from setListener may later overwrite mFloatIconSize with the measured width.
     */
    fun setFloatIconSize(size: Int) {
        val iconLayoutParams = mIvFloatIcon!!.layoutParams
        iconLayoutParams.width = size
        iconLayoutParams.height = size
        mFloatIconSize = size
        mIvFloatIcon!!.layoutParams = iconLayoutParams

        val tipsLayoutParams = tipsLayout!!.layoutParams
        tipsLayoutParams.height = size
        tipsLayoutParams.width = DensityUtils.dpToPx(155f) + size
        tipsLayout!!.layoutParams = tipsLayoutParams
        val tipsBgView = tipsLayout!!.findViewById<View>(R.id.bgView)!!
        val layoutParams = tipsBgView.layoutParams
        layoutParams.height = size
        layoutParams.width = DensityUtils.dpToPx(145f) + size
        tipsBgView.layoutParams = layoutParams
        val gradientDrawable = GradientDrawable()
        gradientDrawable.setColor(Color.parseColor("#800F0F0F"))
        gradientDrawable.cornerRadius = size / 2f
        gradientDrawable.setStroke(1, Color.parseColor("#1affffff")) //  白色 10%透明度
        tipsBgView.background = gradientDrawable

        val tipsTvLayoutParams = tipsTv!!.layoutParams as ViewGroup.MarginLayoutParams
        tipsTvLayoutParams.leftMargin = DensityUtils.dpToPx(12f) + size
        tipsTv!!.layoutParams = tipsTvLayoutParams
    }

    /**
     * The fraction is clamped to 0..1 and scaled over the height minus the icon. For example, a
     * height of 2000, a size of 150 and 0.5 give y = 925. Left means x 0; right means the screen
     * width minus the icon size.
     */
    fun setInitialFloatPosition(isLeft: Boolean, position: Float) {
        var percentage = position
        if (percentage < 0f) {
            percentage = 0f
        } else if (percentage > 1f) {
            percentage = 1f
        }
        mShowX = if (isLeft) 0 else mScreenWidth - mFloatIconSize
        mShowY = ((mScreenHeight - mFloatIconSize) * percentage).toInt()
        Logger2.d(TAG, "mShowX:" + mShowX + "---" + "mShowY:" + mShowY)
    }

    /**
     * Passing -1 for width and height keeps the popup's current size. The tip is placed on the
     * left when x is at or below half the width. Drag steps and every animation frame call this.
     */
    fun updatePosition(x: Int, y: Int) {
        mShowX = x
        mShowY = y
        update(x, y, -1, -1)
        tipManager!!.updateTipPosition(mShowX, mShowY, mShowX <= mScreenWidth / 2, mFloatIconSize)
    }

    /**
     * Does nothing until the stored user center pop exists.
     */
    fun setNeedReload() {
        if (mUserTelriBexPop != null) {
            mUserTelriBexPop!!.setNeedReload(true)
        }
    }

    private fun floatPopConfigShow(): Boolean {
        // A hideFloatPop of "1" keeps the ball from being shown at all.
        if ("1" == SdkState.hideFloatPop) {
            Logger2.d(TAG, "TelriBexSDKConstant hideFloatPop=1")
            return false
        }
        return true
    }

    /**
     * Reads the visible display frame of currentActivity's decor view, so it needs currentActivity
     * set. The result may be narrower than the full display.
     */
    private val screenWidthX: Int
        get() {
            val decorView = currentActivity!!.window.decorView
            val rect = Rect()
            decorView.getWindowVisibleDisplayFrame(rect)
            return rect.width()
        }

    /**
     * The guide pop is created once with the first callback. Later calls reuse it, and their guide
     * argument is not passed on.
     */
    fun showUserGuideWindow(hint: String?, guide: CloudExitGuideCallback?) {
        hideMenu()
        hideTip()
        if (mcloudsdkGuidePop == null) {
            mcloudsdkGuidePop = CloudsdkGuidePop(currentActivity!!, guide)
        }
        mcloudsdkGuidePop!!.showPopWindow(currentActivity!!, hint)
    }

    fun closeGuidePop() {
        if (mcloudsdkGuidePop != null) {
            mcloudsdkGuidePop!!.dismissPopWindow()
        }
    }

    /**
     * Shared across the process: the single popup, the activity it uses, the child pops and the
     * icon size all live here.
     */
    companion object {
        private const val TAG = "SDKTelriBex"
        private var currentActivity: Activity? = null
        private var mFloatPop: TelriBexFloatPopup? = null
        private var mUserTelriBexPop: UserTelriBexPop? = null
        private var mUserCustomerPop: UserCustomerPop? = null
        private var mcloudsdkGuidePop: CloudsdkGuidePop? = null

        /**
         * Starts at 54dp. setFloatIconSize and the measured icon width in setListener replace it.
         */
        @JvmField
        var mFloatIconSize = DensityUtils.dpToPx(54f)

        /**
         * The activity is stored only when a new instance is built. Later calls ignore the
         * argument and return the existing instance until release clears it.
         */
        @JvmStatic
        fun getInstance(activity: Activity?): TelriBexFloatPopup {
            if (mFloatPop == null) {
                currentActivity = activity
                mFloatPop = TelriBexFloatPopup(activity)
            }
            return mFloatPop as TelriBexFloatPopup
        }
    }
}
