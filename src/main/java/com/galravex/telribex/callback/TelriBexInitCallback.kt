/*
 * Failure codes and messages come from whichever step failed.
 */
package com.galravex.telribex.callback

/**
 * 初始化结果回调：云机SDK初始化成功后回调 initSuccess，配置、登录或云机SDK初始化失败回调 initError
 */
interface TelriBexInitCallback {
    fun initSuccess()

    fun initError(code: Int, msg: String)
}
