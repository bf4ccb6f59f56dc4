/*
 * Checks that video and infographic rows open VideoActivity with the row's Media, that the player
 * layout follows rotation, and that sharing sends the media link. firstRow and started are shared
 * with AudioActivityTest. firstRow builds a new MainActivity on each call and returns the first
 * bound row of the chosen drawer list. started pops the next activity intent the application
 * queued.
 */
package com.garnenex.android.activities.media

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.garnenex.android.R
import com.garnenex.android.TestSupport
import com.garnenex.android.activities.MainActivity
import com.garnenex.android.models.Media
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Drawer entry [entry] on a fresh main screen: the first row of the list the stand-in serves. */
internal fun firstRow(entry: Int): View {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<NavigationView>(R.id.NavigationView).getHeaderView(entry).performClick()
    var rv: RecyclerView? = null
    TestSupport.idleUntil { rv = main.findViewById(R.id.myRV); (rv?.adapter?.itemCount ?: 0) > 0 }
    // Robolectric does not lay views out by itself, so the list is laid out in a 1080x1920 box to
    // give position 0 a view holder; without this, findViewHolderForAdapterPosition returns null.
    rv!!.measure(0, 0); rv!!.layout(0, 0, 1080, 1920)
    return rv!!.findViewHolderForAdapterPosition(0)!!.itemView
}

internal fun started(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** A video or infographic row opens the player; its share button shares the link. */
@RunWith(RobolectricTestRunner::class)
class VideoActivityTest {
    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.startServer()
    }

    private fun openVideo(entry: Int): ActivityController<VideoActivity> {
        val row = firstRow(entry)
        row.performClick()
        val intent = started()
        assertEquals(VideoActivity::class.java.name, intent.component!!.className)
        // The Media extra is what VideoActivity plays, so its title must match the row tapped.
        assertEquals(row.findViewById<TextView>(R.id.titleTV).text, intent.getParcelableExtra<Media>("media")!!.title)
        return Robolectric.buildActivity(VideoActivity::class.java, intent).setup()
    }

    private fun rotate(video: ActivityController<VideoActivity>, qualifier: String) {
        RuntimeEnvironment.setQualifiers(qualifier)
        // setQualifiers changes the configuration, configurationChange delivers it to the existing
        // activity, and the 100 ms idle lets posted layout work run.
        video.configurationChange() // configChanges: the activity is told, not recreated
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun videoPlaysInPortraitAndFullScreenInLandscape() {
        // The infographic entry is opened first and its activity dropped; the assertions below use
        // the video from entry 2.
        openVideo(5)
        val controller = openVideo(2)
        val video = controller.get()
        assertEquals("http://media-host.example/" + video.media!!.mediaPath,
            shadowOf(video.findViewById<VideoView>(R.id.video_view)).videoPath)
        val header = video.findViewById<View>(R.id.headerLayout)
        val box = video.findViewById<View>(R.id.videoFL)
        rotate(controller, "+land")
        assertEquals(listOf(View.GONE, View.GONE), listOf(header.visibility, video.findViewById<View>(R.id.videoLyt).visibility))
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, box.layoutParams.height)
        rotate(controller, "+port")
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(header.visibility, video.findViewById<View>(R.id.videoLyt).visibility))
        // In portrait the box goes back to 200 dp converted with the screen density, so at density
        // 2.0 it is 400 px.
        assertEquals((200 * video.resources.displayMetrics.density).toInt(), box.layoutParams.height)
    }

    @Test
    fun shareButtonSharesMediaLink() {
        val video = openVideo(2).get()
        video.findViewById<View>(R.id.shareIV).performClick()
        val shared = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("http://media.example/" + video.media!!.mediaPath, shared.getStringExtra(Intent.EXTRA_TEXT))
    }
}
