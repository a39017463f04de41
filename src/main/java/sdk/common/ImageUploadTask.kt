/*
 * Reads a file into memory on a background thread, then on the main thread PUTs the bytes as
 * image/jpeg through the shared HTTP client. The target URL and the response handler both come
 * from the callback, which is declared as an UploadCallback but used as a FileUploadListener. A
 * failed or empty read sends nothing and only logs an error.
 */
package sdk.common

import android.os.AsyncTask
import com.urlhttp.Request
import com.urlhttp.RequestBody
import com.galravex.telribex.base.network.FileUploadListener
import com.galravex.telribex.base.network.HttpRequestHelper
import java.io.File
import java.io.FileInputStream

/**
 * 读取图片文件后以 PUT 请求上传
 */
class ImageUploadTask(
    private var callback: UploadCallback?
) : AsyncTask<File, Int, ByteArray?>() {

    /**
     * Logged when the read yields no bytes; it is never changed after construction.
     */
    private var errorMessage = "读取文件出错！"

    override fun doInBackground(vararg params: File): ByteArray? {
        return try {
            // Only the first file passed to execute is read; a call with no files throws and is
            // caught, returning null.
            val file = params[0]
            val inputStream = FileInputStream(file)
            val length = file.length().toInt()
            val data = ByteArray(length)
            inputStream.read(data)
            inputStream.close()
            data
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun onCancelled() {
        super.onCancelled()
    }

    override fun onPostExecute(byteArray: ByteArray?) {
        super.onPostExecute(byteArray)
        callback?.run {
            // Null means the read failed; an empty array also comes from a zero-length file.
            if (byteArray != null && byteArray.isNotEmpty()) {
                // The callback must also be a FileUploadListener, or this
                // cast throws.
                val callback = (this as FileUploadListener)
                val requestBody = RequestBody.Builder()
                    .contentType("image/jpeg")
                    .addParameter(byteArray)
                    .build()
                val request = Request.Builder()
                    .url(callback.url)
                    .removeHeader("device")
                    .put(requestBody)
                    .build()
                HttpRequestHelper.mHttpClient.enqueue(request, callback.back)
            } else {
                Logger2.error("SDKTelriBex", errorMessage)
            }
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)

    }

    interface UploadCallback
}
