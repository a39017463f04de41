/*
 * Holds the open flag for the 996 SDK, plus two getters that read the channel config again on
 * every access.
 */
package com.calvevia.sdk.bean

import com.calvevia.sdk.config.Configurationer

/**
 * 产品配置：m996_init 由初始化配置的 open_yidun 打开；游戏id与渠道取自渠道配置。
 */
object ProductConfig {
    var m996_init = false

    val ENV_GAME_ID: String
        get() = Configurationer.getInstance().game_appid

    val m996_channel: String
        get() = Configurationer.getInstance().channel_id
}
