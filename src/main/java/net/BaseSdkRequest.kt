/*
 * Decrypts the data field of server JSON responses: when code is 200 and data holds real content,
 * it is decrypted with EncryptUtils and put back as a boolean, object, array or plain string, and
 * the rewritten JSON is both cached and returned. Subclasses supply only the host and path.
 */
package net

import android.text.TextUtils
import com.galravex.telribex.base.network.AbsBaseRequest
import com.galravex.telribex.util.EncryptUtils
import org.json.JSONArray
import org.json.JSONObject

abstract class BaseSdkRequest : AbsBaseRequest() {

    /**
     * Last rewritten response; set only on the code-200 paths and left unchanged for empty,
     * non-200 or failing input.
     */
    var decryptResponseSource: String = ""
    private val mTag = "SDKTelriBex"
    private var SUCCESS_CODE = 200

    override fun decryptResponseSource(source: String?): String {
        try {
            if (TextUtils.isEmpty(source)) {
                return ""
            }

            val root = JSONObject(source)
            val code: Int = root.optInt("code")
            if (code != SUCCESS_CODE) {
                return source!!
            }

            // 说明没有data数据
            val encryptData = root.optString("data")
            // Empty, boolean or empty-collection data is not encrypted content, so the source is
            // kept as is.
            if (TextUtils.isEmpty(encryptData) || "true" == encryptData || "false" == encryptData ||
                encryptData == "[]" || encryptData == "{}"
            ) {
                this.decryptResponseSource = source!!
                return source
            }

            var realData = EncryptUtils.decrypt(encryptData)
            if ("true" == realData
                || "false" == realData
            ) {
                root.put("data", realData.toBoolean())
            } else if (realData.startsWith("{")) {
                root.put("data", JSONObject(realData))
            } else if (realData.startsWith("[")) {
                root.put("data", JSONArray(realData))
            } else {
                // A decrypted result such as "abc" wrapped in quotes is stored as abc without
                // them.
                if (!TextUtils.isEmpty(realData) && realData.startsWith("\"") && realData.endsWith("\"")) {
                    realData = realData.substring(1, realData.length - 1)
                }
                root.put("data", realData)
            }

            val realResponse: String = root.toString()
            this.decryptResponseSource = realResponse
            return realResponse
        } catch (e: Exception) {
            e.printStackTrace()
            return source!!
        }
    }

}
