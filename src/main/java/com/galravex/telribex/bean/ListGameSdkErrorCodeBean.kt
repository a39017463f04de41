/*
 * Groups error code entries under one numeric type code and description, with errorCodes null
 * until assigned.
 */
package com.galravex.telribex.bean

import java.util.ArrayList

data class ListGameSdkErrorCodeBean(
    /**
     * 错误类型码
     */
    var typeCode: Int? = 0,

    /**
     * 错误类型描述
     */
    var typeDesc: String? = "",

    /**
     * 错误码集合
     */
    var errorCodes: ArrayList<StatusBean>? = null
)
