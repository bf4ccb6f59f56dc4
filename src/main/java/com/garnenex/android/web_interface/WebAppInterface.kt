/*
 * Exposes these methods to JavaScript in a WebView. Only the methods annotated with
 * @JavascriptInterface can be called from the page.
 */
package com.garnenex.android.web_interface

import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface

import com.garnenex.android.activities.MainActivity
import com.garnenex.android.utils.Constants

class WebAppInterface internal constructor(internal var ctx: MainActivity) {

    @JavascriptInterface
    fun getAndroidVersion(): Int {
        return Build.VERSION.SDK_INT
    }

    @JavascriptInterface
    fun showToast(toast: String) {
        // No toast is shown here; the string is stored as the current highlight and logged.
        Constants.CURRENT_HIGHLIGHT = toast
        Log.d("toast111",toast)
    }


    @JavascriptInterface
    fun getBackgroundColor():String{
       // A fixed colour, separate from CommonClass's stored background.
       return "#FDF9F1"
    }

    @JavascriptInterface
    fun showAndroidVersion(versionName: String) {
    }
}
