/*
 * Turns request parameters into the text a signature covers, then hashes that text with the key
 * appended.
 */
package sdk.common

import com.galravex.lib.util.MD5Util

/**
 * 接口签名：参数按名称排序拼成 "a=1&b=2"（空值与 sign 本身不参与），签名为 MD5(内容 + 密钥)。
 */
object SignUtils {

    @JvmStatic
    fun buildSignContent(params: Map<String, Any?>): String {
        // Keys come out in natural order, so {b=2, a=1, c=""} gives "a=1&b=2".
        return params.toSortedMap()
            .filter { (key, value) -> key != "sign" && value != null && value.toString().isNotEmpty() }
            .map { (key, value) -> "$key=$value" }
            .joinToString("&")
    }

    @JvmStatic
    fun sign(content: String, key: String): String {
        return MD5Util.md5(content + key)
    }
}
