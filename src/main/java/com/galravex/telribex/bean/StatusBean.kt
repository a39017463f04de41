package com.galravex.telribex.bean

/**
 * errorCode 为错误码
 * errorDesc 为错误描述
 */
data class StatusBean(
    var errorDesc: String? = "",
    var errorCode: Int? = 0
)
