/*
 * A modal loading dialog on a transparent window background that back presses and outside taps
 * cannot cancel. Its show and dismiss log exceptions instead of throwing them.
 */
package ad

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import com.ez.commerce.utils.LogUtil
import res.LayoutIds
import res.StyleIds

class LoadingDialog(context: Context) : Dialog(context, StyleIds.LoadingDialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.commerce_layout_dialog_loading)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setCancelable(false)
    }

    override fun show() {
        // Any exception from the platform call is logged and swallowed, so callers need no guard
        // of their own.
        try {
            super.show()
        } catch (e: Exception) {
            LogUtil.e("LoadingDialog", "show error", e)
        }
    }

    override fun dismiss() {
        try {
            super.dismiss()
        } catch (e: Exception) {
            LogUtil.e("LoadingDialog", "dismiss error", e)
        }
    }
}
