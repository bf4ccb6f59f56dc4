/*
 * Serves as a shared base for fragments: on creation it casts the host activity to MainActivity
 * and caches that activity's common and databaseAccess references for subclasses. Subclasses can
 * override the empty header and listener hooks, and back presses are declined by returning false.
 */
package com.garnenex.android.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garnenex.android.activities.MainActivity
import com.garnenex.android.database.DatabaseAccess
import com.garnenex.android.utils.CommonClass

open class BaseFragment : Fragment(), MainActivity.IOnBackPressed {
    var ctx: MainActivity? = null
    var common: CommonClass? = null
    var databaseAccess: DatabaseAccess? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ctx = activity as MainActivity
        common = ctx?.common
        databaseAccess = ctx?.databaseAccess
    }

    open fun initHeader() {
    }

    open fun handleListener() {
    }

    override fun onBackPressed(): Boolean {
        return false
    }
}
