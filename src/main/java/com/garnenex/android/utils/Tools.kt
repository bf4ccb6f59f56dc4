/*
 * Stateless helpers that screens call with their own Context or Activity. Each call looks up a
 * system service or builds an intent and keeps nothing between calls.
 */
package com.garnenex.android.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.inputmethod.InputMethodManager

object Tools {

    fun isNetworkOnline(ctx: Context?): Boolean {
        // A null context, a missing manager or no active network all give false.
        val manager = ctx?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }

    fun shareText(text: String, ctx: Context) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // The chooser has no title, and the user picks the app that receives the text.
        ctx.startActivity(Intent.createChooser(intent, null))
    }

    fun copyText(text: String, ctx: Context) {
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip's label is the text itself.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }

    fun hideKeyBoard(activity: Activity) {
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
    }

    /**
     * Western digits become Arabic-Indic ones, e.g. "255" gives "٢٥٥"; with ayahEnd the number is
     * put between the ayah-end brackets, "﴿٢٥٥﴾".
     */
    fun convertNumToArabic(num: String, ayahEnd: Boolean): String {
        val arabic = num.map { if (it in '0'..'9') '\u0660' + (it - '0') else it }.joinToString("")
        return if (ayahEnd) "\uFD3F$arabic\uFD3E" else arabic
    }

    /**
     * Whether the given service of this app is running.
     */
    fun isAudioServiceRunning(ctx: Context, serviceClass: Class<*>): Boolean {
        val manager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        @Suppress("DEPRECATION")
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }
}
