/*
 * The top-level helpers drive MainActivity for this package's tests. They launch it with first-run
 * preferences, lay out lists so their rows exist, press drawer entries and read the tag of the
 * fragment in the container. The tests check that main rows and drawer entries show the expected
 * fragment tag or start the expected activity. They also check that back walks the fragment
 * history down to main and that one more back finishes the activity.
 */
package com.garnenex.android.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garnenex.android.R
import com.garnenex.android.TestSupport
import com.garnenex.android.database.DatabaseAccess
import com.garnenex.android.utils.CommonClass
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs only the tasks already due on the main looper and never waits for more.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** MainActivity as SplashActivity opens it, after the first-run preferences. */
internal fun launchMain(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // Writes the first-run preferences that SplashActivity would have written before opening the
    // main screen.
    CommonClass(app, DatabaseAccess.getInstance(app, null)).initPref()
    // Idling after setup lets the work posted during creation run before the test looks at the
    // screen.
    return Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().also { idle() }
}

/**
 * Lists create their child views only after measure and layout. Here the width is exactly 1080 and
 * the height at most 1920.
 */
internal fun <T : View> T.laidOut(): T = apply {
    measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.AT_MOST))
    layout(0, 0, 1080, 1920)
}

/**
 * Works only for rows that fit in the laid-out 1920 pixels; any other position gives null, and the
 * !! then throws.
 */
internal fun RecyclerView.row(i: Int): View = laidOut().findViewHolderForAdapterPosition(i)!!.itemView

internal fun MainActivity.drawer(i: Int) {
    // The drawer entries are the NavigationView's header views, found by index.
    findViewById<NavigationView>(R.id.NavigationView).getHeaderView(i).performClick()
    idle()
}

/**
 * The tag of the fragment in the container, or null if there is none.
 */
internal fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.container)?.tag

/** Row 0 of the main list: the reader, waited for until its page data is read. */
internal fun MainActivity.openReader() {
    findViewById<RecyclerView>(R.id.mainRV).row(0).findViewById<View>(R.id.mainItemLyt).performClick()
    // The reader counts as ready once its header shows a sura name.
    TestSupport.idleUntil { findViewById<TextView>(R.id.headerSuraNameTV)?.text?.isNotEmpty() == true }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.startServer()
    }

    /**
     * Presses back, lets the fragment change happen and returns the tag that is now shown.
     */
    private fun MainActivity.back(): String? {
        onBackPressed()
        idle()
        return shown()
    }

    @Test
    fun mainRowsOpenTheirCategoryAndBackReturnsThenFinishes() {
        val c = launchMain()
        val a = c.get()
        assertEquals(a.getString(R.string.main), a.headerTV!!.text.toString())
        // Rotating while the main list is open must keep main in the container.
        for (turn in listOf("+land", "+port")) { // turned while the reader is not open
            RuntimeEnvironment.setQualifiers(turn)
            c.configurationChange()
            assertEquals("main", a.shown())
        }
        val titles = a.resources.getStringArray(R.array.main_items).toList()
        val rv = a.findViewById<RecyclerView>(R.id.mainRV)
        // Every row title must match main_items in order.
        assertEquals(titles, (0 until rv.adapter!!.itemCount).map { rv.row(it).findViewById<TextView>(R.id.titleTV).text.toString() })
        a.openReader()
        assertEquals("moshuf", a.shown())
        assertEquals("main", a.back())
        // Rows 1 to 4 open videos, audios, versions and infographics, and back from each returns
        // to main.
        for ((i, tag) in listOf("videos", "audios", "versions", "infographics").withIndex()) {
            a.findViewById<RecyclerView>(R.id.mainRV).row(i + 1).findViewById<View>(R.id.mainItemLyt).performClick()
            idle()
            assertEquals(tag, a.shown())
            assertEquals("main", a.back())
        }
        // With main shown and no history left, back finishes the activity.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun drawerEntriesOpenTheirScreenAndBackWalksTheHistory() {
        val a = launchMain().get()
        // mapOf keeps insertion order, so the entries are opened in this sequence and build up the
        // history.
        for ((i, tag) in mapOf(0 to "main", 2 to "videos", 3 to "audios", 4 to "versions", 5 to "infographics")) {
            a.drawer(i)
            assertEquals(tag, a.shown())
        }
        val menu = a.resources.getStringArray(R.array.menu_items)
        // Settings is expected to be started with request code 1. The contact and about screens
        // are expected with -1, which Robolectric records for a plain startActivity.
        val screens = listOf(Triple(8, SettingActivity::class.java, 1), Triple(9, ContactUsActivity::class.java, -1),
            Triple(10, ContactUsActivity::class.java, -1), Triple(11, AboutActivity::class.java, -1))
        for ((i, screen, requestCode) in screens) {
            a.drawer(i)
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals(screen.name, started.intent.component!!.className)
            assertEquals(requestCode, started.requestCode)
            if (screen == ContactUsActivity::class.java) {
                // The type extra equals the drawer index, and the contact screen takes its title
                // from menu_items at that index.
                assertEquals(i, started.intent.getIntExtra("type", 0))
                val contact = Robolectric.buildActivity(ContactUsActivity::class.java, started.intent).setup().get()
                assertEquals(menu[i], contact.findViewById<TextView>(R.id.titleTV).text.toString())
            }
        }
        // videos shown again moves to the top of the history instead of being added twice
        a.drawer(2)
        // The history was main, videos, audios, versions, infographics. Showing videos again moves
        // it to the top, so the fragments behind it come back in the order infographics, versions,
        // audios, main.
        assertEquals(listOf("infographics", "versions", "audios", "main"), List(4) { a.back() })
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
