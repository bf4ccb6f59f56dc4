/*
 * Robolectric tests of the sura index dialog, reached once from the open reader's header and once
 * from the navigation drawer. Both paths share tapKahf, which filters the 114-row list by name,
 * checks the single al-Kahf row and taps it. The tests then expect the reader on page 293.
 */
package com.garnenex.android.fragments.dialog

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garnenex.android.R
import com.garnenex.android.TestSupport
import com.garnenex.android.activities.MainActivity
import com.garnenex.android.database.DatabaseAccess
import com.garnenex.android.fragments.dialog.Reader.dialog
import com.garnenex.android.fragments.dialog.Reader.view
import com.garnenex.android.utils.CommonClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SuraListFragmentTest {
    @Before
    fun setUp() = TestSupport.reset()

    /** Filters the open index down to al-Kahf (110 ayat, page 293) and taps it. */
    private fun tapKahf(a: MainActivity) {
        val d = dialog(a, SuraListFragment.TAG_QURAN_LIST)!!
        val rv = view<RecyclerView>(d, R.id.suraRV)
        assertEquals(114, rv.adapter!!.itemCount)
        val et = view<EditText>(d, R.id.searchET)
        // Filter, clear, filter again: the list must shrink to one row, return to all 114 and
        // shrink again. Each count is awaited because the adapter may update after setText
        // returns.
        for ((text, count) in listOf("الكهف" to 1, "" to 114, "الكهف" to 1)) {
            et.setText(text)
            TestSupport.idleUntil { rv.adapter!!.itemCount == count }
        }
        val row = Reader.row(rv, 0)
        assertEquals("الكهف", row.findViewById<TextView>(R.id.suraNameTV).text.toString())
        assertEquals("١١٠", row.findViewById<TextView>(R.id.ayahNumbersTV).text.toString())
        assertEquals("٢٩٣", row.findViewById<TextView>(R.id.pageTV).text.toString())
        row.performClick()
        Reader.idle()
        assertNull(dialog(a, SuraListFragment.TAG_QURAN_LIST))
    }

    @Test
    fun headerIndexFiltersByNameAndJumpsToStartPage() {
        val a = Reader.start()
        val f = Reader.openMoshuf(a)
        f.requireView().findViewById<View>(R.id.showQuranListLayout).performClick()
        Reader.idle()
        tapKahf(a)
        assertEquals(293, Reader.page(a))
    }

    @Test
    fun drawerIndexOpensReaderAtStartPage() {
        val a = Reader.start()
        // tapKahf fetches the dialog with !!, so this drawer call must leave the index dialog
        // open.
        Reader.drawer(a, 6)
        tapKahf(a)
        Reader.awaitMoshuf(a)
        assertEquals(293, Reader.page(a))
        // A fresh CommonClass reads the saved current ayah, so the jump must also be stored, not
        // only shown.
        assertEquals(293, CommonClass(a, DatabaseAccess.getInstance(a, null)).getAyah().pageNum)
    }
}
