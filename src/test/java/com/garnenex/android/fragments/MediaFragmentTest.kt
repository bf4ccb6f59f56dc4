/*
 * Exercises the paged media lists that MainActivity shows in its container fragment for drawer
 * entries 2 to 5. Helpers open an entry and wait for its first page of 10 rows, lay the list out
 * tall enough to bind every row, search through the two fields, scroll to the end and press back.
 * The tests then check paging, the back stack of searches, offline behaviour and answers that
 * arrive late.
 */
package com.garnenex.android.fragments

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.garnenex.android.R
import com.garnenex.android.TestSupport
import com.garnenex.android.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The media lists (drawer entries 2-5) from the server. */
@RunWith(RobolectricTestRunner::class)
class MediaFragmentTest {
    private lateinit var a: MainActivity
    /**
     * Read afresh on each use, since back can put a different fragment in the container.
     */
    private val f get() = a.supportFragmentManager.findFragmentById(R.id.container)!!
    private val rv get() = f.requireView().findViewById<RecyclerView>(R.id.myRV)

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.startServer()
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun open(entry: Int) {
        // The entry number is used directly as the view id of its drawer item.
        a.findViewById<View>(entry).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        TestSupport.idleUntil { rv.adapter?.itemCount == 10 }
    }

    private fun titles(): List<String> {
        // An exact height of 99999 px leaves room for every row, so each position, up to all 23,
        // has a bound view holder.
        rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(99999, EXACTLY))
        rv.layout(0, 0, 1080, 99999)
        return (0 until rv.adapter!!.itemCount).map {
            rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.titleTV).text.toString()
        }
    }

    /** Types [field] into search field [id] and presses the keyboard's search key. */
    private fun search(id: Int, field: String, count: Int) {
        f.requireView().findViewById<EditText>(id).apply { setText(field); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        TestSupport.idleUntil { rv.adapter?.itemCount == count }
    }

    /** Scrolls the list to its end, as a finger would. */
    private fun scrollToEnd() {
        val sv = f.requireView().findViewById<NestedScrollView>(R.id.medisScollView)
        // Scrolls until the bottom of the scroll view's child meets the bottom of the view, which
        // is the end of the content.
        sv.scrollTo(0, sv.getChildAt(0).bottom - sv.height)
        // A device's draw pass reports the scroll; Robolectric's window has no surface to draw on.
        ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged")
            .apply { isAccessible = true }.invoke(sv.viewTreeObserver)
    }

    private fun back(count: Int) {
        a.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(count, rv.adapter!!.itemCount)
    }

    @Test
    fun eachTypeLoadsItsFirstPage() {
        val first = mapOf(2 to "وقفة تدبرية 1", 3 to "تلاوة وتأمل 1", 4 to "إصدار التدبر 1", 5 to "إنفوجرافيك السور 1")
        for ((entry, title) in first) {
            open(entry)
            assertEquals(a.resources.getStringArray(R.array.menu_items)[entry], a.headerTV!!.text.toString())
            assertEquals(title, titles()[0])
        }
    }

    @Test
    fun scrollingToTheEndLoadsPagesUpToPagesCount() {
        open(2)
        // Each scroll to the end adds one page: 10 rows become 20, then 20 become 23, where the
        // list's page count stops it.
        for (count in listOf(20, 23)) {
            scrollToEnd()
            TestSupport.idleUntil { rv.adapter!!.itemCount == count }
        }
        assertEquals("معاني الآيات 23", titles()[22])
    }

    @Test
    fun searchesBySuraAndBySheikhAndBackPopsThem() {
        open(2)
        search(R.id.search1ET, "الكهف", 4)
        search(R.id.search2ET, "خالد", 7)
        // Each back pops one search level: the sheikh search's 7 rows go back to the sura search's
        // 4 with its text kept, then to the first 10.
        back(4)
        assertEquals("الكهف", f.requireView().findViewById<EditText>(R.id.search1ET).text.toString())
        back(10)
        a.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assert(f is MainFragment)
    }

    @Test
    fun offlineSearchAndScrollLoseNoLevelAndNoPage() {
        open(2)
        val manager = a.getSystemService(ConnectivityManager::class.java)
        val online = manager.activeNetworkInfo
        val net = shadowOf(manager)
        net.setActiveNetworkInfo(null)
        f.requireView().findViewById<EditText>(R.id.search1ET).apply { setText("الكهف"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        back(10) // the level the offline search pushed
        scrollToEnd() // offline: nothing is fetched
        net.setActiveNetworkInfo(online)
        scrollToEnd()
        TestSupport.idleUntil { rv.adapter!!.itemCount == 20 }
        // Row 11 holding item 11 shows that the online scroll fetched page 2, so the offline
        // scroll did not use up a page.
        assertEquals("معاني الآيات 11", titles()[10])
    }

    @Test
    fun backBeforeASearchIsAnsweredKeepsItsResultsOut() {
        open(2)
        search(R.id.search1ET, "الكهف", 4)
        f.requireView().findViewById<EditText>(R.id.search2ET).apply { setText("خالد"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        a.onBackPressed() // before the sheikh search has its answer
        // About a second of idling and sleeping lets the late sheikh answer arrive; it must not
        // replace the sura results that back returned to.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } // every answer in
        assertEquals(listOf(4, "الكهف"), listOf(rv.adapter!!.itemCount, f.requireView().findViewById<EditText>(R.id.search1ET).text.toString()))
    }

    @Test
    fun firstFieldSearchesVersionsByTitle() {
        open(4)
        search(R.id.search1ET, "كتيب الآيات", 10)
        assert(titles().all { it.startsWith("كتيب الآيات") })
    }
}
