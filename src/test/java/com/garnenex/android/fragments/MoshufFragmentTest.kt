/*
 * Drives the page reader (MoshufFragment inside MainActivity) through its pager, seek bar,
 * long-press menu and rotation. Each test sets the current ayah in CommonClass preferences before
 * the activity is built and opens the reader from main row 0. It then compares the header, the
 * footer labels and the stored ayah against what each gesture should produce. Pages are WebViews
 * tagged page<number> in the activity's pager, and their page script is driven through the
 * JavaScript interface Robolectric records.
 */
package com.garnenex.android.fragments

import android.content.ClipboardManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.garnenex.android.R
import com.garnenex.android.TestSupport
import com.garnenex.android.activities.MainActivity
import com.garnenex.android.database.DatabaseAccess
import com.garnenex.android.utils.CommonClass
import com.garnenex.android.web_interface.WebAppInterface
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MoshufFragmentTest {
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Built before setUp has a database; setUp gives it one and initialises the preferences, so
     * each test starts from the stored defaults.
     */
    private val common = CommonClass(RuntimeEnvironment.getApplication(), null)
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        TestSupport.reset()
        common.databaseAccess = DatabaseAccess.getInstance(common.ctx, null)
        common.initPref()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun ayah() = common.getAyah().let { "${it.suraNum}:${it.ayahNum}:${it.pageNum}" }

    private fun click(rv: Int, row: Int) {
        val list = activity.findViewById<RecyclerView>(rv)
        // Measuring and laying out give the list's rows view holders; the one-second idle then
        // lets the click's delayed work run.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.mainItemLyt).performClick()
        looper.idleFor(Duration.ofSeconds(1))
    }

    /** Opens the reader from main row 0 with the current ayah on [page]; returns that page's web view. */
    private fun open(page: Int): WebView {
        common.setAyahAtPage(page)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        looper.idle()
        click(R.id.mainRV, 0)
        TestSupport.idleUntil { text(R.id.headerSuraNameTV).isNotEmpty() }
        // The pager tags each page view page<number>, so the page set above is found directly.
        return activity.moshufPager!!.findViewWithTag("page$page")
    }

    /**
     * Long-press on 2:255, its page script reporting it first. Chromium's WebView hands
     * performLongClick to View's (the long-click listener); Robolectric's stand-in provider
     * returns false instead, so the listener is called as that would.
     */
    private fun longPressAyatAlKursi(page: WebView) {
        (shadowOf(page).getJavascriptInterface("AndroidInterface") as WebAppInterface).showToast("2-255")
        shadowOf(page).onLongClickListener.onLongClick(page)
        looper.idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun readerShowsPageTurnsJumpsAndToggles() {
        common.setBackground("#FFEEDD")
        val page = open(106)
        val names = activity.resources.getStringArray(R.array.sura_names)
        // Sura names are indexed from zero, so names[3] and names[4] are suras 4 and 5, both on
        // page 106.
        assertEquals(" ${names[3]} ${names[4]}", text(R.id.headerSuraNameTV))
        assertEquals(listOf(names[3], "٦", "١١", "١٠٦"),
            listOf(R.id.suraBtnTV, R.id.juzaBtnTV, R.id.hizbBtnTV, R.id.pageBtnTV).map(::text))
        assertEquals(Color.parseColor("#FFEEDD"), (activity.findViewById<View>(R.id.pageFrameLayout).background as ColorDrawable).color)
        assert(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        val pager = activity.moshufPager!!
        // Pager items are zero based, so item 106 is page 107, and the stored ayah becomes 5:3 on
        // that page.
        pager.currentItem = 106
        assertEquals("5:3:107", ayah())
        assertEquals("١٠٧", text(R.id.pageBtnTV))

        page.performClick()
        looper.idleFor(Duration.ofSeconds(1))
        assert(shown(R.id.moshufToolbar) && shown(R.id.moshufFooter))
        val bar = activity.findViewById<SeekBar>(R.id.mySeekBar)
        bar.progress = 300
        assertEquals(listOf(106, "٣٠٠"), listOf(pager.currentItem, text(R.id.pageBtnTV))) // dragging moves only the labels
        // Releasing the thumb commits the page: 300 becomes item 299, and the stored ayah moves to
        // 18:54 on page 300.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        assertEquals(299, pager.currentItem)
        assertEquals("18:54:300", ayah())
        pager.findViewWithTag<View>("page300").performClick()
        looper.idleFor(Duration.ofSeconds(1))
        assert(!shown(R.id.moshufToolbar) && !shown(R.id.moshufFooter))

        // The reader left and opened again listens to the activity's pager once, not twice.
        val listeners = ViewPager::class.java.getDeclaredField("mOnPageChangeListeners").apply { isAccessible = true }
        val once = (listeners.get(pager) as List<*>).size
        activity.onBackPressed()
        looper.idle()
        click(R.id.mainRV, 0)
        TestSupport.idleUntil { text(R.id.headerSuraNameTV).isNotEmpty() }
        assertEquals(once, (listeners.get(pager) as List<*>).size)
    }

    @Test
    fun leavingBeforeThePagesAreReadTouchesNoGoneView() {
        val io = TestScheduler()
        val errors = ArrayList<Throwable>()
        // Io work is held on a TestScheduler until triggerActions, so the activity can be left
        // while the page data is still unread; errors go to the list instead of the default
        // handler.
        RxJavaPlugins.setIoSchedulerHandler { io }
        RxJavaPlugins.setErrorHandler { errors.add(it) } // where a device's app would crash
        try {
            activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            looper.idle()
            click(R.id.mainRV, 0) // the reader opens; pages.csv waits for the io thread
            activity.onBackPressed()
            looper.idle()
            // The held read finishes only now, after the back press has torn the reader down.
            io.triggerActions()
            looper.idle()
            assertEquals(emptyList<Throwable>(), errors)
        } finally {
            // Resets the hooks so that other tests get the normal io scheduler and error handling.
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun longPressSelectsAyahAndOpensMenuTapClosesIt() {
        val page = open(42)
        longPressAyatAlKursi(page)
        val script = { shadowOf(page).lastEvaluatedJavascript }
        assertEquals("2:255:42", ayah())
        // The long-press stored 2:255 and highlighted it through the page script with the
        // sura-ayah id 2-255.
        assertEquals("javascript:alert(hightLightColor('2-255'))", script())
        assert(shown(R.id.moshufMenu))
        page.performClick()
        looper.idleFor(Duration.ofSeconds(1))
        assert(!shown(R.id.moshufMenu) && !shown(R.id.moshufToolbar))
        assertEquals("javascript:alert(removeHighlight ())", script())
    }

    @Test
    fun menuSharesAndCopiesAyahWithSuraName() {
        val page = open(42)
        longPressAyatAlKursi(page)
        // The expected text is the ayah's text, its number in parentheses, a newline and the
        // sura's name.
        val expected = "${common.getAyah().text} (255) \nسورة البقرة"
        // Menu row 3 shares through a chooser and row 4 copies to the clipboard; each is reached
        // from its own long-press.
        click(R.id.menuRV, 3)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(expected, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        longPressAyatAlKursi(page)
        click(R.id.menuRV, 4)
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(expected, clip.getItemAt(0).text.toString())
    }

    @Test
    fun rotationHidesTheFooterSpaceInLandscapeAndBringsItBackAndRebuildsThePage() {
        var page = open(1)
        for ((orientation, visibility) in listOf(Configuration.ORIENTATION_LANDSCAPE to View.GONE, Configuration.ORIENTATION_PORTRAIT to View.VISIBLE)) {
            // Only the orientation of the current configuration is changed, and the result is
            // passed straight to the activity.
            activity.onConfigurationChanged(Configuration(activity.resources.configuration).apply { this.orientation = orientation })
            assertEquals(visibility, activity.findViewById<View>(R.id.bottomLyt2).visibility)
            val rebuilt = activity.moshufPager!!.findViewWithTag<WebView>("page1")
            // Each change rebuilds page 1's WebView, so the next round compares against the new
            // one.
            assertNotSame(page, rebuilt)
            page = rebuilt
        }
    }
}
