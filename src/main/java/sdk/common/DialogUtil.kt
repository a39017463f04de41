/*
 * Builds a centered, wrap-content dialog with a custom style and animation that stays open on
 * outside taps.
 */
package sdk.common

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.galravex.telribex.R

object DialogUtil {

    fun createDialog(context: Context, contentView: View): Dialog {
        val dialog = Dialog(context, R.style.cpSDKCustomDialog).apply {
            setContentView(contentView)
        }
        // The window is read after setContentView; the non-null assertion throws if the dialog has
        // no window.
        with(dialog.window!!) {
            setGravity(Gravity.CENTER)
            setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setWindowAnimations(R.style.cpBasicDialogAnim)
        }
        dialog.run {
            setCanceledOnTouchOutside(false)
        }
        return dialog

    }
}
