/*
 * Tests audio lecture playback end to end. A media row's audio button starts AudioActivity, whose
 * play button starts AudioService, and the service is then built by hand from the intent the app
 * queued. The service's private player, progress runnable and notification manager are reached by
 * reflection, so the tests can check what the UI asked for. EventBus posts feed the activity the
 * progress reports it listens for.
 */
package com.garnenex.android.activities.media

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.Message
import android.os.MessageQueue
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.garnenex.android.R
import com.garnenex.android.TestSupport
import com.garnenex.android.events.ActivityMediaEvent
import com.garnenex.android.models.Media
import com.garnenex.android.services.AudioService
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** An audio lecture from its row, and the rows' download buttons. */
@RunWith(RobolectricTestRunner::class)
class AudioActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.startServer()
    }

    private fun text(a: AudioActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    // After the start the main looper runs only at the end, so the real player's own reports
    // (it plays the stand-in's file) do not cross the ones the test makes.
    @Test
    fun audioRowPlaysLectureWithNotificationProgressSeekPauseAndStop() {
        firstRow(3).findViewById<View>(R.id.audioBtn).performClick()
        // Dropping this stopped-service record means the one checked at the end comes from the
        // stop button.
        shadowOf(app).nextStoppedService // the row stops any playback first
        val audio = Robolectric.buildActivity(AudioActivity::class.java, started()).setup().get()
        val media = audio.media!!
        audio.findViewById<View>(R.id.playImg).performClick()
        val service = Robolectric.buildService(AudioService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // From here on, ActivityManager lists AudioService as running, as it would be once the
        // service has started.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            this.service = ComponentName(app, AudioService::class.java)
        }))
        // The player is read from the service object itself, so its media item and play state
        // reflect what the activity's clicks sent.
        val mp = AudioService::class.java.getDeclaredField("mp").apply { isAccessible = true }.get(service.get()) as SimpleExoPlayer
        assertEquals("http://media-server.example/" + media.mediaPath, mp.getMediaItemAt(0).playbackProperties!!.uri.toString())
        assertTrue(mp.playWhenReady)

        // 65000 ms shows as 01:05 and 3725000 ms (3725 s) as 01:02:05; the bar goes to 65000 * 100
        // / 3725000, about 1.7, held as 1.
        EventBus.getDefault().post(ActivityMediaEvent("progress", 65000, 3725000))
        assertEquals(listOf("01:05", "01:02:05"), listOf(text(audio, R.id.curTimeTV), text(audio, R.id.totalTimeTV)))
        val bar = audio.findViewById<SeekBar>(R.id.mySeekBar)
        assertEquals(1, bar.progress)
        bar.progress = 50
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar) // the finger leaves the bar
        // The seek happens only when the touch ends: 50 out of a range of 100 is half of the
        // 3725000 ms length, so 1862500 ms.
        assertEquals(1862500, mp.currentPosition)

        val play = audio.findViewById<View>(R.id.playImg)
        play.performClick()
        assertFalse(mp.playWhenReady)
        play.performClick()
        assertTrue(mp.playWhenReady)

        audio.findViewById<View>(R.id.stopPlayImg).performClick()
        assertEquals(listOf("00:00", "00:00"), listOf(text(audio, R.id.curTimeTV), text(audio, R.id.totalTimeTV)))
        assertEquals(0, bar.progress)
        assertEquals(AudioService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // Only now does the main looper run, so the notification and foreground state are checked
        // after every posted step has run.
        shadowOf(Looper.getMainLooper()).idle() // PlayerNotificationManager posts from the main looper
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(app.getString(R.string.channel_name), nm.getNotificationChannel("com.garnenex.android").name)
        val n = shadowOf(nm).getNotification(102)
        assertEquals(listOf(media.sheikhName, media.title), listOf(n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TEXT)))
        assertEquals(102, shadowOf(service.get()).lastForegroundNotificationId)
    }

    /** How many runs of the service's progress loop the main thread has queued. */
    private fun progressLoops(service: AudioService): Int {
        // Walks the main looper's pending messages as a linked list through the hidden next field
        // and counts those whose callback is the very runnable object the service posts.
        val runnable = AudioService::class.java.getDeclaredField("runnable").apply { isAccessible = true }.get(service)
        val next = Message::class.java.getDeclaredField("next").apply { isAccessible = true }
        var m = MessageQueue::class.java.getDeclaredField("mMessages").apply { isAccessible = true }.get(Looper.getMainLooper().queue) as Message?
        var n = 0
        while (m != null) {
            if (m.callback === runnable) n++
            m = next.get(m) as Message?
        }
        return n
    }

    @Test
    fun readyAgainKeepsOneProgressLoopAndNextLectureTakesTheNotification() {
        fun lecture(id: Int) = Intent().putExtra("play", "play").putExtra("type", "media")
            .putExtra("media", Media(id, 1, "s$id", null, null, "t$id", 0, 0, null, null, null, "uploads/audios/$id.mp3", null))
        val service = Robolectric.buildService(AudioService::class.java, lecture(2001)).create().startCommand(0, 1)
        // Two READY reports in a row must not queue the progress runnable twice.
        repeat(2) { service.get().onPlayerStateChanged(true, Player.STATE_READY) } // ready, then ready again after a seek
        assertEquals(1, progressLoops(service.get()))
        val field = AudioService::class.java.getDeclaredField("playerNotificationManager").apply { isAccessible = true }
        val first = field.get(service.get())
        // A second lecture's start builds a new notification manager, and the old one is detached
        // from its player, as its null player field shows.
        service.withIntent(lecture(2002)).startCommand(0, 2)
        assertNotSame(first, field.get(service.get()))
        assertNull(PlayerNotificationManager::class.java.getDeclaredField("player").apply { isAccessible = true }.get(first))
    }

    @Test
    fun versionAndAudioDownloadButtonsOpenTheirFile() {
        // Entry 4 is checked before entry 3, each on a fresh main screen from firstRow; the
        // ACTION_VIEW link must answer HTTP 200.
        for (entry in listOf(4, 3)) {
            firstRow(entry).findViewById<View>(R.id.downloadBtn).performClick()
            val view = started()
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(200, (URL(view.dataString).openConnection() as HttpURLConnection).responseCode)
        }
    }
}
