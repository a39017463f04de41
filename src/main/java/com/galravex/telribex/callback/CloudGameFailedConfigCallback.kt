/*
 * The host implements this to react to the two buttons on the failure pop.
 */
package com.galravex.telribex.callback

/**
 * 拉起失败弹窗的按钮回调：暂不体验 / 去体验
 */
interface CloudGameFailedConfigCallback {
    fun exitGame()

    fun jumpToPage()
}
