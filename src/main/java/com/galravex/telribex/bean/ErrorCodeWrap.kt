package com.galravex.telribex.bean

import java.util.ArrayList

/**
 *@描述 错误码
 */
data class ErrorCodeWrap(
    var typeList: ArrayList<ListGameSdkErrorCodeBean>? = null
)
