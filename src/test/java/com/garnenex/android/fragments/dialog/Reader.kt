/*
 * Shared helpers for the dialog tests. They start MainActivity with initialised preferences, open
 * drawer entries and the reader and wait for it, find dialogs and their views by tag and id, and
 * lay a list out so a row can be tapped. Helpers that post work end with an idle or a wait, so
 * callers can assert right after.
 */
package com.garnenex.android.fragments.dialog

import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.garnenex.android.R
import com.garnenex.android.TestSupport
import com.garnenex.android.activities.MainActivity
import com.garnenex.android.database.DatabaseAccess
import com.garnenex.android.fragments.MoshufFragment
import com.garnenex.android.utils.CommonClass
import com.google.android.material.navigation.NavigationView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Drives the reader and its dialogs as a user would, from the main screen. */
object Reader {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun start(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // Preferences are initialised before the activity is built, so it reads the stored
        // defaults when it starts.
        CommonClass(app, DatabaseAccess.getInstance(app, null)).initPref()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    fun drawer(a: MainActivity, i: Int) {
        a.findViewById<NavigationView>(R.id.NavigationView).getHeaderView(i).performClick()
        idle()
    }

    fun moshuf(a: MainActivity) = a.supportFragmentManager.findFragmentByTag("moshuf") as MoshufFragment?

    /** Opens the reader from drawer entry 1 and waits until pages.csv is parsed. */
    fun openMoshuf(a: MainActivity): MoshufFragment {
        drawer(a, 1)
        return awaitMoshuf(a)
    }

    fun awaitMoshuf(a: MainActivity): MoshufFragment {
        // The fragment can be absent, or have no header yet, until the reader's page data is read,
        // so each part is null-checked.
        TestSupport.idleUntil { moshuf(a)?.suraHeaderTV?.text?.isNotEmpty() == true }
        return moshuf(a)!!
    }

    fun dialog(a: MainActivity, tag: String) = a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    fun <T : View> view(d: DialogFragment, id: Int): T = d.requireView().findViewById<T>(id)!!

    fun row(rv: RecyclerView, i: Int): View {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Pager items are zero based, so item 49 is page 50.
     */
    fun page(a: MainActivity) = a.moshufPager!!.currentItem + 1
}
