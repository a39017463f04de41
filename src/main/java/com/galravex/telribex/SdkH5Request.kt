/*
 * Lets the caller choose both host and path, so the request goes to baseUrl + requestUrl exactly
 * as given.
 */
package com.galravex.telribex

import com.galravex.telribex.base.network.AbsBaseRequest

/**
 * H5 指定域名与路径的请求（参数同样签名加密）
 */
internal class SdkH5Request(
    private val baseUrl: String,
    private val requestUrl: String
) : AbsBaseRequest() {

    override fun getBaseUrl(): String {
        return baseUrl
    }

    override fun getUrl(): String {
        return requestUrl
    }
}
