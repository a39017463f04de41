/*
 * Called once per report attempt, on either a success or a failure.
 */
package com.galravex.telribex.callback

/**
 * 游戏数据上报结果
 */
interface SendDataToSDKCallback {
    fun onSuccess()

    fun onFail(msg: String?)
}
