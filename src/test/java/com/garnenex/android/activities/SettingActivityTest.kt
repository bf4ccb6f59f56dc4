/*
 * Each test first opens the reader. inSettings then reaches SettingActivity through drawer entry
 * 8, acts there, closes with the close icon and hands the result code back to the reader.
 * Meanwhile the reader is stopped and restarted as the system would do. The tests check that a
 * picked background colour is saved, marked in the grid and painted on the page frame, and that
 * pages are rebuilt only when the result is RESULT_OK. They also check that the keep-screen-on
 * switch is saved and applied to the reader's window.
 */
package com.garnenex.android.activities

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.GridView
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.garnenex.android.R
import com.garnenex.android.TestSupport
import com.garnenex.android.utils.CommonClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var reader: MainActivity

    @Before
    fun setUp() {
        TestSupport.reset()
        main = launchMain()
        reader = main.get()
        reader.openReader()
    }

    /** Drawer 8 opens the settings over the stopped reader; [act] runs there, the close button returns. */
    private fun inSettings(act: (SettingActivity) -> Unit): Int {
        reader.drawer(8)
        // The reader is stopped before the settings screen is built, as it would be when covered
        // by another activity.
        main.pause().stop()
        val started = shadowOf(reader).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(SettingActivity::class.java, started.intent).setup().get()
        act(settings)
        settings.findViewById<View>(R.id.closeIV).performClick()
        val code = shadowOf(settings).resultCode
        // Delivers the result to the reader's onActivityResult with the code the settings screen
        // set.
        shadowOf(reader).receiveResult(started.intent, code, null)
        // Restarting and resuming lets the reader apply the preferences that changed while it was
        // stopped.
        main.restart().resume()
        idle()
        return code
    }

    @Test
    fun pickedColourIsSavedAndTakenByTheReaderAndOnlyBlackRebuildsPages() {
        // Pages are tagged from 1 while currentItem counts from 0, so item 0 is "page1".
        fun shownPage() = reader.moshufPager!!.run { findViewWithTag<View>("page${currentItem + 1}") }
        // A null database is enough here, because only preferences are read.
        val common = CommonClass(reader, null)
        // Each colour comes with the result code the settings screen is expected to return when it
        // closes after that pick.
        for ((colour, code) in listOf("#000000" to RESULT_OK, "#FDFFC8" to RESULT_OK, "#C5F3C3" to RESULT_CANCELED)) {
            val before = shownPage()
            assertEquals(code, inSettings { s ->
                s.findViewById<RecyclerView>(R.id.myRV).row(0).performClick()
                idle()
                val grid = ShadowDialog.getLatestDialog().findViewById<GridView>(R.id.colorGrid)
                // The colours are read from the grid's adapter, so indexOf turns a colour string
                // into its cell.
                val colours = List(grid.adapter.count) { grid.adapter.getItem(it) }
                // Gives the indices of cells whose selection marker is visible; exactly one is
                // expected at a time.
                fun marked() = grid.laidOut().let { g ->
                    (0 until g.childCount).filter { g.getChildAt(it).findViewById<View>(R.id.selectedColor).visibility == View.VISIBLE }
                }
                assertEquals(16, grid.laidOut().childCount)
                // Before the pick, the marked cell must be the background saved so far.
                assertEquals(listOf(colours.indexOf(common.getBackground())), marked())
                grid.getChildAt(colours.indexOf(colour)).performClick()
                // The colour is saved at the click, before the screen closes.
                assertEquals(colour, common.getBackground())
                assertEquals(listOf(colours.indexOf(colour)), marked())
            })
            // Compares by identity, so a new page view shows the pages were rebuilt, and the same
            // view shows they were kept.
            assertEquals(code == RESULT_OK, shownPage() !== before)
            // The frame takes the picked colour even when the result is RESULT_CANCELED.
            assertEquals(Color.parseColor(colour), (reader.findViewById<View>(R.id.pageFrameLayout).background as ColorDrawable).color)
        }
    }

    @Test
    fun keepScreenOnSwitchIsSavedAndAppliedByTheReader() {
        // The infix and binds tighter than !=, so this tests the flag bit.
        fun keptOn() = reader.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0
        // The screen is kept on before any setting changes.
        assertTrue(keptOn())
        inSettings { s ->
            val rows = s.findViewById<RecyclerView>(R.id.myRV)
            // The settings list has two rows, and the switch is in row 1.
            assertEquals(2, rows.adapter!!.itemCount)
            val switch = rows.row(1).findViewById<Switch>(R.id.setSwitch)
            assertEquals(View.VISIBLE, switch.visibility)
            assertTrue(switch.isChecked)
            switch.performClick()
            // The preference changes at the switch click, before the screen closes.
            assertFalse(CommonClass(s, null).getScreenIsLock())
        }
        // Back in the reader, the window no longer keeps the screen on.
        assertFalse(keptOn())
    }
}
