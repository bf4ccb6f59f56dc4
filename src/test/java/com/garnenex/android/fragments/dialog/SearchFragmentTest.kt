/*
 * Robolectric test of the search dialog opened from the reader. A query is typed into searchET and
 * submitted as a keyboard search action. The dialog found under TAG_SEARCH is then inspected once
 * its progress bar is gone. One query expects the no-result layout. Another expects a single row
 * for sura al-Ikhlas, ayah 2, and tapping that row must move the reader to page 604 and dismiss
 * the dialog.
 */
package com.garnenex.android.fragments.dialog

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garnenex.android.R
import com.garnenex.android.TestSupport
import com.garnenex.android.activities.MainActivity
import com.garnenex.android.fragments.dialog.Reader.dialog
import com.garnenex.android.fragments.dialog.Reader.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {
    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Waits for progressBar to become GONE before returning, so callers read finished results
     * instead of the loading state.
     */
    private fun search(a: MainActivity, query: String): SearchFragment {
        val et = Reader.moshuf(a)!!.requireView().findViewById<EditText>(R.id.searchET)
        et.setText(query)
        // Sending IME_ACTION_SEARCH to the field plays the part of the keyboard's search key.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Reader.idle()
        val d = dialog(a, SearchFragment.TAG_SEARCH) as SearchFragment
        TestSupport.idleUntil { view<View>(d, R.id.progressBar).visibility == View.GONE }
        return d
    }

    @Test
    fun plainQueryFindsDiacriticAyahAndJumpsToItsPage() {
        val a = Reader.start()
        Reader.openMoshuf(a)

        val none = search(a, "zzz")
        assertEquals(View.VISIBLE, view<View>(none, R.id.noResultLayout).visibility)
        view<View>(none, R.id.backImg).performClick()
        Reader.idle()

        val d = search(a, "الصمد")
        assertEquals(View.GONE, view<View>(d, R.id.noResultLayout).visibility)
        val rv = view<RecyclerView>(d, R.id.ayahRV)
        assertEquals(1, rv.adapter!!.itemCount)
        val row = Reader.row(rv, 0)
        assertEquals("سورة الإخلاص", row.findViewById<TextView>(R.id.suraTV).text.toString())
        assertEquals("٢", row.findViewById<TextView>(R.id.ayahNumTV).text.toString())
        row.performClick()
        Reader.idle()
        assertEquals(604, Reader.page(a))
        assertNull(dialog(a, SearchFragment.TAG_SEARCH))
    }
}
