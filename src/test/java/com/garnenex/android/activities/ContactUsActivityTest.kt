/*
 * Both forms go through submit. It opens a drawer entry from the main screen and builds
 * ContactUsActivity from the intent that entry started. It then presses send once for each
 * required field while that field is still empty, and finally checks the last body the server
 * recorded. The order of the listed fields is the order in which the screen must report missing
 * fields.
 */
package com.garnenex.android.activities

import android.view.View
import android.widget.EditText
import com.garnenex.android.R
import com.garnenex.android.TestSupport
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The contact form and the phone subscription (drawer entries 9 and 10). */
@RunWith(RobolectricTestRunner::class)
class ContactUsActivityTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.startServer()
    }

    /**
     * Opens drawer [entry]; each (field, error, value) of [fields] in turn: sending shows the
     * field's error and sends nothing, then the field is filled. The full form then reaches the
     * stand-in at [endpoint] as [body] and the screen closes.
     */
    private fun submit(entry: Int, fields: List<Triple<Int, Int, String>>, endpoint: String, body: Map<String, String>) {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(entry).performClick()
        // The started intent carries the type extra that picks which form the screen shows.
        val c = Robolectric.buildActivity(ContactUsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val send = c.findViewById<View>(R.id.sendBtn)
        for ((id, error, value) in fields) {
            // All earlier fields are filled by now, so this error must belong to the current
            // field, which checks the validation order.
            send.performClick()
            assertEquals(c.getString(error), ShadowToast.getTextOfLatestToast())
            // No dialog means no request was started for the incomplete form.
            assertFalse(c.dialog!!.isShowing)
            c.findViewById<EditText>(id).setText(value)
        }
        send.performClick()
        // The screen finishes only after the request completes, so this wait covers the network
        // round trip.
        TestSupport.idleUntil { c.isFinishing }
        // The received file lasts for the whole run, so only its newest line belongs to this send.
        val got = JSONObject(TestSupport.received().last())
        assertEquals(endpoint, got.getString("endpoint"))
        assertTrue(got.getBoolean("tls")) // personal details go over TLS
        val sent = got.getJSONObject("body")
        // Compared as maps, so a missing or extra key fails and key order does not matter.
        assertEquals(body, sent.keys().asSequence().associateWith { sent.getString(it) })
    }

    /**
     * The field messageTV is sent under "title" and bodyTV under "message".
     */
    @Test
    fun contactFormChecksPhoneTitleMessageEmailNameThenIsSent() = submit(9, listOf(
        Triple(R.id.phoneTV, R.string.phone_empty, "0500000001"),
        Triple(R.id.messageTV, R.string.message_empty, "عنوان"),
        Triple(R.id.bodyTV, R.string.body_empty, "نص الرسالة"),
        Triple(R.id.emailTV, R.string.email_empty, "a@b.example"),
        Triple(R.id.nameTV, R.string.name_empty, "زيد")),
        "contactus", mapOf("phone" to "0500000001", "title" to "عنوان", "message" to "نص الرسالة",
            "email" to "a@b.example", "name" to "زيد"))

    /**
     * The subscription goes to "emails" and sends the phone under "phoneNumber".
     */
    @Test
    fun subscriptionChecksPhoneNameThenIsSent() = submit(10, listOf(
        Triple(R.id.phoneTV, R.string.phone_empty, "0500000002"),
        Triple(R.id.nameTV, R.string.name_empty, "عمرو")),
        "emails", mapOf("name" to "عمرو", "phoneNumber" to "0500000002"))
}
