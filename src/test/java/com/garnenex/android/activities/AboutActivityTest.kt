/*
 * Starts from the main screen, opens the about screen from the intent the drawer click started,
 * and waits for the server's data to attach click listeners to the three social icons. Each icon
 * is then tapped, and the intent it starts must be a view action for its expected address.
 */
package com.garnenex.android.activities

import android.content.Intent
import android.view.View
import com.garnenex.android.R
import com.garnenex.android.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The about screen (drawer entry 11) and its social links from the server. */
@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.startServer()
    }

    @Test
    fun servedSocialLinksOpenOnTap() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(11).performClick()
        val a = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val links = mapOf(R.id.facebookIV to "https://www.facebook.com/tadabor.example",
            R.id.youtubeIV to "https://www.youtube.com/@tadabor.example", R.id.twitterIV to "https://twitter.com/tadabor_example")
        // The listeners are set only after the server's answer reaches the main looper, so the
        // test polls until all three exist.
        TestSupport.idleUntil { links.keys.all { shadowOf(a.findViewById<View>(it)).onClickListener != null } }
        for ((id, url) in links) {
            a.findViewById<View>(id).performClick()
            // nextStartedActivity removes the intent from the queue, so each tap is checked
            // against its own intent.
            val opened = shadowOf(a).nextStartedActivity
            // Comparing a pair shows both the action and the address in a single failure.
            assertEquals(Intent.ACTION_VIEW to url, opened.action to opened.dataString)
        }
    }
}
