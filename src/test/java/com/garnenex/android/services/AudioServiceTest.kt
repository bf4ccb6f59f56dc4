/*
 * Robolectric tests of recitation started from the reader's ayah menu. listen() sets the saved
 * ayah, builds MainActivity, long-presses that ayah's page and taps the menu's listen row. It then
 * keeps the resulting AudioService controller in service and marks it running. Assertions read the
 * service's private ExoPlayer by reflection: its playlist URIs, current window and released flag.
 * The test itself calls onTracksChanged and onPlayerStateChanged in the player's place. main and
 * service are replaced by each listen() call and mp is re-read every time, so tests hold old
 * players in locals to check they were released.
 */
package com.garnenex.android.services

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.garnenex.android.R
import com.garnenex.android.TestSupport
import com.garnenex.android.activities.MainActivity
import com.garnenex.android.database.DatabaseAccess
import com.garnenex.android.models.Media
import com.garnenex.android.utils.CommonClass
import com.garnenex.android.web_interface.WebAppInterface
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Listening from the current ayah. */
@RunWith(RobolectricTestRunner::class)
class AudioServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val url = "https://verse.mp3quran.net/data/Yasser_Ad-Dussary_128kbps/"
    private lateinit var main: MainActivity
    private lateinit var service: ServiceController<AudioService>

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.startServer()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun page(n: Int) = main.moshufPager!!.findViewWithTag<WebView>("page$n")
    /**
     * Re-read on every access, so after the service swaps players this names the new one.
     */
    private val mp get() = AudioService::class.java.getDeclaredField("mp").apply { isAccessible = true }.get(service.get()) as SimpleExoPlayer
    private fun released(p: SimpleExoPlayer) = SimpleExoPlayer::class.java.getDeclaredField("playerReleased").apply { isAccessible = true }.getBoolean(p)
    /**
     * True while the service's handler still has its runnable queued.
     */
    private fun progressLoop(): Boolean {
        fun field(name: String) = AudioService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service.get())
        return (field("handler") as Handler).hasCallbacks(field("runnable") as Runnable)
    }
    private fun files() = (0 until mp.mediaItemCount).map { mp.getMediaItemAt(it).playbackProperties!!.uri.toString() }
    /**
     * One file per ayah, named by three-digit sura and ayah numbers: sura(2, 2) gives
     * url+"002001.mp3" and url+"002002.mp3".
     */
    private fun sura(n: Int, ayat: Int) = (1..ayat).map { url + "%03d%03d.mp3".format(n, it) }
    private fun current() = CommonClass(app, null).getAyah().run { "$suraNum:$ayahNum" }

    /** The reader opened at [sura]:[aya], [meanwhile], a long-press on that ayah, then the ayah menu's listen row (2). */
    private fun listen(sura: Int, aya: Int, meanwhile: () -> Unit = {}) {
        val db = DatabaseAccess.getInstance(app, null)
        val common = CommonClass(app, db)
        common.initPref()
        // Stored before the activity is built, so the reader opens on this ayah's page.
        db.open(); common.setAyah(db.getAyah(aya, sura)); db.close()
        val pageNum = common.getAyah().pageNum
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.NavigationView).getHeaderView(1).performClick()
        idle()
        val rv = main.findViewById<RecyclerView>(R.id.menuRV)
        TestSupport.idleUntil { rv.adapter != null }
        meanwhile()
        WebAppInterface(main).showToast("$sura-$aya") // what the page script reports on the long-press
        page(pageNum).performLongClick()
        // Laying out the list at a fixed size makes it bind view holders, without which
        // findViewHolderForAdapterPosition returns null.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 1920)
        rv.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // started by the system from the app's intent, or (already running) told through EventBus
        shadowOf(app).nextStartedService?.let { service = Robolectric.buildService(AudioService::class.java, it).create().startCommand(0, 1) }
        // Registered as running so the next listen() in the same test finds this service up.
        running(ComponentName(app, AudioService::class.java))
    }

    /** What the system reports as running (Tools.isAudioServiceRunning asks it). */
    private fun running(vararg names: ComponentName) = shadowOf(app.getSystemService(ActivityManager::class.java))
        .setServices(names.map { ActivityManager.RunningServiceInfo().apply { service = it } })

    // After the start the main looper is not run: the real player (it plays the stand-in's files
    // under Robolectric too) reports nothing unasked, and the test reports for it as it would.
    @Test
    fun listensFromCurrentAyahFollowsTracksPausesAndStops() {
        listen(2, 5)
        // The playlist is the single file of 1:1 followed by all 286 of sura 2, so 2:5 sits at
        // window 5, one past its ayah-minus-one index.
        assertEquals(sura(1, 1) + sura(2, 286), files())
        assertEquals(5, mp.currentWindowIndex)
        assertTrue(mp.playWhenReady)
        val block = main.findViewById<View>(R.id.blockPlayer)
        assertEquals(View.VISIBLE, block.visibility) // the player reports buffering

        mp.seekToDefaultPosition(6) // the next track, and the player's reports of it
        service.get().onTracksChanged(TrackGroupArray.EMPTY, TrackSelectionArray())
        service.get().onPlayerStateChanged(true, Player.STATE_READY)
        assertEquals("2:6", current())
        // 2:6 is on page 3, which the pager shows as item 2.
        assertEquals(2, main.moshufPager!!.currentItem)
        assertEquals("javascript:alert(hightLightColor('2-6'))", shadowOf(page(3)).lastEvaluatedJavascript)
        assertEquals(View.GONE, block.visibility)

        val playImg = main.findViewById<View>(R.id.playImg)
        playImg.performClick()
        assertFalse(mp.playWhenReady)
        playImg.performClick()
        // Resuming keeps the same 287 files and window 6 rather than rebuilding from the saved
        // ayah.
        assertEquals(sura(1, 1) + sura(2, 286), files())
        assertEquals(6, mp.currentWindowIndex)
        assertTrue(mp.playWhenReady)

        main.findViewById<View>(R.id.stopPlayImg).performClick()
        assertEquals(AudioService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals("javascript:alert(removeHighlight ())", shadowOf(page(3)).lastEvaluatedJavascript)
        val last = mp
        service.destroy() // as the system does once stopped
        assertTrue(released(last))
    }

    @Test
    fun surasOneAndNineHaveNoOpening() {
        listen(1, 3)
        assertEquals(sura(1, 7), files())
        // Without the opening file, the window index is the ayah minus one: 1:3 is window 2.
        assertEquals(2, mp.currentWindowIndex)
        val first = mp
        listen(9, 3)
        assertTrue(released(first)) // the running service's player, replaced
        assertEquals(sura(9, 129), files())
        assertEquals(2, mp.currentWindowIndex)
    }

    @Test
    fun listeningTakesOverALectureAndGoesOnToNextSuraButNotPast114() {
        // The lecture is started inside meanwhile, after the menu is ready but before the
        // long-press, so listening must take over a service that is already playing.
        listen(2, 286) { // while a lecture plays (its notification up)
            val lecture = Media(1, 1, "s", null, null, "t", 0, 0, null, null, null, "uploads/audios/2001.mp3", null)
            service = Robolectric.buildService(AudioService::class.java, Intent().putExtra("play", "play")
                .putExtra("type", "media").putExtra("media", lecture)).create().startCommand(0, 1)
            running(ComponentName(app, AudioService::class.java))
            idle()
            service.get().onPlayerStateChanged(true, Player.STATE_READY) // the lecture plays
        }
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        val ended = mp
        // Ending the last ayah of sura 2 moves to 3:1. The old player is released and a new
        // playlist of the opening plus 200 files starts at window 0.
        service.get().onPlayerStateChanged(true, Player.STATE_ENDED)
        assertTrue(released(ended))
        assertEquals("3:1", current())
        assertEquals(sura(1, 1) + sura(3, 200), files())
        assertEquals(0, mp.currentWindowIndex)
        listen(114, 6)
        // Sura 114's six ayat plus the opening file make seven items.
        assertEquals(7, mp.mediaItemCount)
        service.get().onPlayerStateChanged(true, Player.STATE_ENDED)
        assertEquals("114:6", current())
        // Past sura 114 nothing new is queued: the saved ayah stays 114:6 and the playlist is
        // empty.
        assertEquals(0, mp.mediaItemCount)
        service.destroy()
        assertFalse(progressLoop()) // the lecture's, left from before the takeover
    }
}
