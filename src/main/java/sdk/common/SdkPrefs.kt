/*
 * Stores a per-user counter in private shared preferences, keyed by the logged-in user's uid;
 * without a login result, reads return 0 and writes are skipped.
 */
package sdk.common

import android.content.Context
import android.content.SharedPreferences

object SdkPrefs {

    /**
     * Each call opens a new editor, and its changes apply only once it commits.
     */
    fun getPrefsEditor(context: Context): SharedPreferences.Editor {
        return context.getSharedPreferences("xqhy_cp_SDK", Context.MODE_PRIVATE).edit()
    }

    fun getShowTime(context: Context): Int {
        return if (null != SdkState.loginResult) {
            context.getSharedPreferences("xqhy_cp_SDK", Context.MODE_PRIVATE).getInt(
                "KEY_SDK_EXIT_GUIDE" + SdkState.loginResult?.uid,
                0
            )
        } else {
            Logger2.debug("SDKTelriBex","getShowTime")
            0
        }
    }

    fun setShowTime(context: Context, value: Int) {
        if (null != SdkState.loginResult) {
            getPrefsEditor(context).run {
                putInt("KEY_SDK_EXIT_GUIDE" + SdkState.loginResult?.uid, value)
                // commit writes synchronously, so the value is stored before the debug log runs.
                commit()
            }
            Logger2.debug("SDKTelriBex","setShowTime:$value")
        }
    }

}
