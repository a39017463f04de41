package com.galravex.lib.network.net.bean

/**
 * A platform answer: {code, msg, data}; code 200 is success.
 */
class ResponseBean<T> {
    var code: Int = 0
    var msg: String? = null
    var data: T? = null
}
