/*
 * Shows a full-width notice that the run environment failed and offers two choices, both reported
 * through CloudGameFailedConfigCallback. Construction inflates the layout, binds the views and
 * wires both click handlers. show fills in the texts and centres the pop over the activity, doing
 * nothing if it is already showing. One choice dismisses and calls exitGame. The other pins its
 * area's size, swaps its text for a gif, then dismisses and calls jumpToPage.
 * ClickUtil.isQuickClick filters both handlers, so a rapid repeat tap is dropped.
 */
package com.galravex.telribex.view

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.galravex.telribex.R
import com.galravex.telribex.callback.CloudGameFailedConfigCallback

import com.bumptech.glide.signature.AndroidResourceSignature

import sdk.common.ClickUtil
import sdk.common.Logger2

import com.bumptech.glide.Glide

/**
 * 显示游戏失败对应的提示窗
 * @property activity Activity
 * @property tv_title TextView
 * @property tv_game_failed_reason TextView
 * @property tv_not_yet_experienced TextView
 * @property tv_experienced TextView
 * @property tv_welfare TextView
 * @property ll_welfare LinearLayout
 * @property rl_experienced RelativeLayout
 * @property iv_gift ImageView
 * @property mHeight Int
 * @property mWidth Int
 * @property cloudGameFailedConfigCallback CloudGameFailedConfigCallback
 */
class CloudGameFailedConfigurationPop(
    var activity: Activity,
    var cloudGameFailedConfigCallback: CloudGameFailedConfigCallback
) : BasePopWindow() {
    /**
     * Runs before the declarations below. That is fine because the lateinit fields have no
     * initializer, and the later zero initializers of mWidth and mHeight overwrite nothing, since
     * only the click handler writes those two.
     */
    init {
        initView()
    }

    private lateinit var tv_title: TextView
    private lateinit var tv_game_failed_reason: TextView
    private lateinit var tv_not_yet_experienced: TextView
    private lateinit var tv_experienced: TextView
    private lateinit var tv_welfare: TextView
    private lateinit var ll_welfare: LinearLayout
    private lateinit var rl_experienced: RelativeLayout
    private lateinit var iv_gift: ImageView
    /**
     * Measured size of rl_experienced, captured when it is tapped.
     */
    private var mHeight: Int = 0
    private var mWidth: Int = 0
    private fun initView() {
        isClippingEnabled = true
        animationStyle = R.style.cpBasicDialogAnim
        // Neither outside-touchable nor focusable, so a tap outside does not dismiss the pop; only
        // the two choices close it.
        isOutsideTouchable = false
        isFocusable = false
        width = WindowManager.LayoutParams.MATCH_PARENT
        contentView = LayoutInflater.from(activity)
            .inflate(R.layout.cp_pop_game_failed_configuration, null)
        tv_title = contentView.findViewById(R.id.tv_title)!!
        tv_game_failed_reason = contentView.findViewById(R.id.tv_game_failed_reason)!!
        tv_not_yet_experienced = contentView.findViewById(R.id.tv_not_yet_experienced)!!
        tv_experienced = contentView.findViewById(R.id.tv_experienced)!!
        tv_welfare = contentView.findViewById(R.id.tv_welfare)!!
        ll_welfare = contentView.findViewById(R.id.ll_welfare)!!
        rl_experienced = contentView.findViewById(R.id.rl_experienced)!!
        iv_gift = contentView.findViewById(R.id.iv_gift)!!

        // Exit choice: the pop is dismissed before the callback runs.
        tv_not_yet_experienced.setOnClickListener {
            if (!ClickUtil.isQuickClick()) {
                dismissPopWindow()
                cloudGameFailedConfigCallback.exitGame()
            }
        }

        rl_experienced.setOnClickListener {
            if (!ClickUtil.isQuickClick()) {
                // Reading the measured size and writing it back as fixed layout params pins the
                // area, so hiding the text cannot shrink it around the gif.
                mWidth = rl_experienced.width
                mHeight = rl_experienced.height
                Logger2.log("SDKTelriBex", "mWidth:$mWidth--mHeight:$mHeight")
                tv_experienced.visibility = View.GONE
                val params = rl_experienced.layoutParams
                params.width = mWidth
                params.height = mHeight
                rl_experienced.layoutParams = params
                iv_gift.visibility = View.VISIBLE
                // 加载 Gif 动图
                Glide.with(activity.applicationContext).asGif()
                    .load(R.drawable.cp_cloud_loading)
                    .theme(activity.applicationContext.theme)
                    .signature(AndroidResourceSignature.obtain(activity.applicationContext))
                    .into(iv_gift)
                // Dismissal and the callback follow in the same click, right after the gif load is
                // started.
                dismissPopWindow()
                cloudGameFailedConfigCallback.jumpToPage()
            }
        }
    }

    /**
     * 展示当前弹窗
     * @param activity Activity
     * @param message String
     */
    fun show(activity: Activity, message: String) {
        // While showing, repeat calls change neither the texts nor the position.
        if (!isShowing) {
            tv_title.text = activity.getString(R.string.cloud_operating_environment)
            tv_game_failed_reason.text = activity.getString(R.string.cloud_operating_environment_reminder)

            // 将时长格式化为 天/时/分
            val duration = 1200000L
            // Integer division drops any remainder. For 1200000 ms: minutes 20, hours 0, days 0,
            // so the text is "20分". For 90000000 ms: days 1, hours 25 gives hourPart 1, minutes
            // 1500 gives minutePart 0, so "1天1时0分".
            val minutes = duration / 60000
            val hours = duration / 3600000
            val days = duration / 86400000
            val hourPart = hours % 24
            val minutePart = minutes % 60
            val time = buildString {
                if (days > 0L) {
                    append("${days}天")
                }
                // Hours are written whenever days are, even when zero, giving forms like "1天0时5分".
                if (hourPart > 0L || days > 0L) {
                    append("${hourPart}时")
                }
                // Minutes are always appended, so a zero duration still yields "0分".
                append("${minutePart}分")
            }
            // The resource prefix is followed directly by the formatted time.
            tv_experienced.text = StringBuilder().append(activity.getString(R.string.cloud_go_to_app)).append(time).toString()
            tv_welfare.text = "专属福利"

            showAtLocation(
                activity.window.decorView,
                Gravity.CENTER,
                0,
                0
            )
        }
    }
}
