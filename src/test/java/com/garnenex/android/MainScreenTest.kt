package com.garnenex.android

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garnenex.android.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun mainShowsFiveRows() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val rv = activity.findViewById<RecyclerView>(R.id.mainRV)
        assertEquals(5, rv.adapter!!.itemCount)
        assertEquals(activity.getString(R.string.main), activity.findViewById<TextView>(R.id.titleTV).text.toString())
    }
}
