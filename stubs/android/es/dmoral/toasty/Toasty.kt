// A stand-in for the Toasty library (com.github.GrenderG:Toasty), which is not served here.
// error and success build a short Toast showing the message; the caller shows it.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast

object Toasty {

    @JvmStatic
    fun error(context: Context, message: CharSequence): Toast =
        Toast.makeText(context, message, Toast.LENGTH_SHORT)

    @JvmStatic
    fun success(context: Context, message: CharSequence): Toast =
        Toast.makeText(context, message, Toast.LENGTH_SHORT)
}
