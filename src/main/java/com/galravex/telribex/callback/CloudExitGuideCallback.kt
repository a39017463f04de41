/*
 * Lets the exit guide report pop visibility and ask the host to end the game.
 */
package com.galravex.telribex.callback

/**
 * 退出引导回调：isShowPop 告知是否展示退出引导弹窗，exitGame 由引导页的退出操作触发
 */
interface CloudExitGuideCallback {
    fun isShowPop(isShow: Boolean)

    fun exitGame()
}
