/*
 * Exercises the reader's ayah menu dialogs that load from the network: tadabbor entries, tafsir
 * with a choice of mofassir, and the reciters list. setUp opens the reader through view id 1 and
 * waits for its menu. `menu` then makes an ayah of sura 1 current and taps a menu row. The tests
 * wait on the dialog's views, found by fragment tag, before checking text, saved choices and what
 * was shared or started.
 */
package com.garnenex.android.fragments.dialog

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.garnenex.android.R
import com.garnenex.android.TestSupport
import com.garnenex.android.activities.MainActivity
import com.garnenex.android.database.DatabaseAccess
import com.garnenex.android.fragments.dialog.tafser.MofserFragment
import com.garnenex.android.fragments.dialog.tafser.TafserFragment
import com.garnenex.android.models.Mofser
import com.garnenex.android.services.AudioService
import com.garnenex.android.utils.CommonClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The reader's dialogs that fetch from the servers. */
@RunWith(RobolectricTestRunner::class)
class ReaderDialogsTest {
    private lateinit var a: MainActivity
    /**
     * A new CommonClass on each read, over the activity and its database access, so saved choices
     * are read as stored.
     */
    private val common get() = CommonClass(a, DatabaseAccess.getInstance(a, null))

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.startServer()
        a = Reader.start()
        a.findViewById<View>(1).performClick() // drawer: the reader
        TestSupport.idleUntil { a.findViewById<RecyclerView>(R.id.menuRV)?.adapter != null }
    }

    /** Ayah [ayah] of sura 1 made current (as a long-press on it does), then ayah menu row [i]. */
    private fun menu(ayah: Int, i: Int) {
        val db = DatabaseAccess.getInstance(a, null)
        db.open()
        common.setAyah(db.getAyah(ayah, 1))
        db.close()
        Reader.row(a.findViewById(R.id.menuRV), i).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T : View> dialog(tag: String, id: Int): T =
        (a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView().findViewById(id)

    private fun text(tag: String, id: Int) = dialog<TextView>(tag, id).text.toString()

    /**
     * Pops the next started activity and reads the text of the intent it wraps, which is how a
     * chooser carries its share.
     */
    private fun shared() = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        .getStringExtra(Intent.EXTRA_TEXT)!!

    @Test
    fun tadabborShowsTheServedAyahAndItsEntries() {
        menu(5, 0)
        val tag = TadabborFragment.TAG_TADABBOR
        TestSupport.idleUntil { dialog<RecyclerView>(tag, R.id.myRV).adapter != null }
        assertEquals("إِيَّاكَ نَعۡبُدُ وَإِيَّاكَ نَسۡتَعِينُ ﴿٥﴾", text(tag, R.id.ayahTV))
        assertEquals(2, dialog<RecyclerView>(tag, R.id.myRV).adapter!!.itemCount)
        Reader.row(dialog(tag, R.id.myRV), 0).findViewById<View>(R.id.shareTadIV).performClick()
        // The shared text is the ayah line, then the entry's text and its source, each on its own
        // line.
        assertEquals(text(tag, R.id.ayahTV) + "\nتقديم العبادة على الاستعانة يعلّم أن حق الله مقدّم.\nمجلس التدبر 3", shared())
    }

    @Test
    fun tafsirByTheSavedMofassirThenAnotherChosenAndKept() {
        menu(1, 1)
        val tag = TafserFragment.TAG_TAFSER
        TestSupport.idleUntil { text(tag, R.id.resultTV).isNotEmpty() }
        assertEquals("أبدأ قراءتي مستعينًا باسم الله.", text(tag, R.id.resultTV).trim())
        dialog<View>(tag, R.id.mofserLayout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = MofserFragment.TAG_MOFSERS
        TestSupport.idleUntil { dialog<RecyclerView>(list, R.id.mofsersRV).adapter != null }
        // The list opens with the tick on row 0, the mofassir already in use; tapping row 1
        // refetches the tafsir and saves id 3.
        assertEquals(View.VISIBLE, Reader.row(dialog(list, R.id.mofsersRV), 0).findViewById<View>(R.id.correctImg).visibility)
        Reader.row(dialog(list, R.id.mofsersRV), 1).findViewById<View>(R.id.mofserRowLayout).performClick()
        TestSupport.idleUntil { text(tag, R.id.resultTV).startsWith("شرح ميسر") }
        assertEquals("التفسير الميسر - نخبة من العلماء", text(tag, R.id.mofserTV))
        assertEquals(3, common.getMofser()!!.id)
        dialog<View>(tag, R.id.shareImg).performClick()
        assert(shared().contains("التفسير: التفسير الميسر - نخبة من العلماء\nشرح ميسر: البدء باسم الله"))
    }

    @Test
    fun tafsirOfAMofassirTheServerLacksOffersNothingToShare() {
        common.setMofser(Mofser("تفسير لم يعد على الخادم", 5))
        menu(1, 1)
        val tag = TafserFragment.TAG_TAFSER
        // Waits for the progress view to hide, the sign that the request is over, before checking
        // that nothing can be shared.
        TestSupport.idleUntil { dialog<View>(tag, R.id.pdView).visibility == View.GONE }
        assertEquals(View.GONE, dialog<View>(tag, R.id.shareImg).visibility)
    }

    /** Opens the reciters list, searches [name] and taps the first row found; the list closes. */
    private fun chooseReciter(name: String, found: Int) {
        a.findViewById<View>(R.id.changeMoqrieLayout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val tag = RecListFragment.TAG_RECITATIONS
        val rv = dialog<RecyclerView>(tag, R.id.recitationsRV)
        TestSupport.idleUntil { rv.adapter != null }
        // Every search starts from the full list of 4 rows.
        assertEquals(4, rv.adapter!!.itemCount)
        dialog<EditText>(tag, R.id.searchET).setText(name)
        TestSupport.idleUntil { rv.adapter!!.itemCount == found }
        Reader.row(rv, 0).findViewById<View>(R.id.recitationLayout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(a.supportFragmentManager.findFragmentByTag(tag))
    }

    @Test
    fun recitersListedLessIncompleteSearchedChosenAndPlayed() {
        chooseReciter("قديمة", 1)
        // The chosen reciter's audio base URL and name are saved and shown, and AudioService is
        // started for an ayah.
        assertEquals("https://verse.mp3quran.net/data/Reciter_Two_128kbps/", common.getRec().audio_url)
        assertEquals("قارئ بصيغة قديمة", a.findViewById<TextView>(R.id.moqrieTV).text.toString())
        val started = shadowOf(a).nextStartedService
        assertEquals(AudioService::class.java.name, started.component!!.className)
        assertEquals("ayah", started.getStringExtra("type"))
    }

    @Test
    fun reciterSearchTypedBeforeTheListArrivesFiltersItAndClearsToAll() {
        a.findViewById<View>(R.id.changeMoqrieLayout).performClick()
        // Runs the pending transaction without idling the main looper, so the dialog view exists
        // but the list's answer has not been handled yet.
        a.supportFragmentManager.executePendingTransactions() // the list is asked for; no answer yet
        val tag = RecListFragment.TAG_RECITATIONS
        dialog<EditText>(tag, R.id.searchET).setText("قديمة")
        val rv = dialog<RecyclerView>(tag, R.id.recitationsRV)
        // The query typed first is applied once the list arrives, leaving 1 of the 4 rows.
        TestSupport.idleUntil { rv.adapter?.itemCount == 1 }
        dialog<EditText>(tag, R.id.searchET).setText("")
        TestSupport.idleUntil { rv.adapter!!.itemCount == 4 }
    }

    @Test
    fun choosingTheCurrentReciterOnlyClosesTheList() {
        chooseReciter("الدوسري", 1)
        // Picking the reciter already saved keeps id 1 and starts no playback.
        assertEquals("1", common.getRec().id)
        assertNull(shadowOf(a).nextStartedService)
    }
}
