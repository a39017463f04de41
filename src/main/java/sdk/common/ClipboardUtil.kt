/*
 * Reads and writes the system clipboard as plain text, turning any exception into an empty string
 * or a logged stack trace.
 */
package sdk.common

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.galravex.lib.util.GMToastUtils

object ClipboardUtil {
    var cachedGameName = ""

    fun getClipboardText(context: Context): String {
        return try {
            val clipboard =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            // Any null along this chain, or a thrown exception, yields an empty string.
            clipboard?.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun copyToClipboard(content: String, context: Context) {
        try {
            val clipMgr = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("data", content)
            clipMgr.setPrimaryClip(clip)
            // The toast only shows after setPrimaryClip returns without throwing.
            GMToastUtils.showLength("已成功复制到粘贴板")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
