// A stand-in for the ACProgress library (cc.cloudist.acplibrary), which is not served here.
// Base class of its progress dialogs: an untitled Dialog with a transparent window background.
package cc.cloudist.acplibrary

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window

abstract class ACProgressBaseDialog(context: Context) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
