package com.garnenex.android.fragments.dialog

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.garnenex.android.R
import com.garnenex.android.activities.MainActivity
import com.garnenex.android.helpers.SendPage
import com.garnenex.android.utils.CommonClass

open class BaseDialogFragment : DialogFragment() {
    internal var sendPage: SendPage? = null
    var common: CommonClass? = null
    var ctx: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_NoActionBar)
        // Only a MainActivity host works: any other activity makes this cast throw.
        ctx = activity as MainActivity?
        common = CommonClass(ctx!!, null)

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // If the host is not a SendPage, the cast throws and sendPage stays null, so users must
            // null-check it.
            sendPage = activity as SendPage?
        } catch (e: ClassCastException) {
            // Host activity does not implement SendPage
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing these keeps the destroyed dialog from holding the activity.
        ctx = null
        common = null
    }
}
