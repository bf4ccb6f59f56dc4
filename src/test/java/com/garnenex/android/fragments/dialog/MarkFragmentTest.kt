/*
 * Marks the current ayah from the reader's menu and checks the mark list. The list shows the one
 * mark with its sura name and number. Tapping the mark turns the reader back to its page and
 * closes the list. Deleting it from the list opened through drawer entry 7 empties the list and
 * shows the no-result view.
 */
package com.garnenex.android.fragments.dialog

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garnenex.android.R
import com.garnenex.android.TestSupport
import com.garnenex.android.fragments.dialog.Reader.dialog
import com.garnenex.android.fragments.dialog.Reader.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarkFragmentTest {
    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun markCurrentAyahListJumpAndDelete() {
        val a = Reader.start()
        val f = Reader.openMoshuf(a)
        a.moshufPager!!.currentItem = 49 // turning to page 50 makes 3:1 current
        Reader.idle()
        Reader.row(f.requireView().findViewById(R.id.menuRV), 5).performClick()
        Reader.idle()

        var d = dialog(a, MarkFragment.TAG_MARK)!!
        var rv = view<RecyclerView>(d, R.id.ayahRV)
        assertEquals(1, rv.adapter!!.itemCount)
        val row = Reader.row(rv, 0)
        assertEquals("آل عمران", row.findViewById<TextView>(R.id.suraTV).text.toString())
        assertEquals("١", row.findViewById<TextView>(R.id.ayahNumTV).text.toString())
        // Moving to the first page beforehand shows that the later page 50 comes from tapping the
        // mark.
        a.moshufPager!!.currentItem = 0
        row.performClick()
        Reader.idle()
        assertEquals(50, Reader.page(a))
        assertNull(dialog(a, MarkFragment.TAG_MARK))

        Reader.drawer(a, 7)
        d = dialog(a, MarkFragment.TAG_MARK)!!
        rv = view(d, R.id.ayahRV)
        assertEquals(1, rv.adapter!!.itemCount)
        // The delete leaves 0 rows at once, without idling the looper.
        Reader.row(rv, 0).findViewById<View>(R.id.deleteTV).performClick()
        assertEquals(0, rv.adapter!!.itemCount)
        assertEquals(View.VISIBLE, view<View>(d, R.id.noResultLayout).visibility)
    }
}
