package com.garnenex.android.activities

import android.content.pm.PackageManager
import com.garnenex.android.TestSupport
import com.garnenex.android.database.DatabaseAccess
import com.garnenex.android.utils.CommonClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.startServer()
    }

    private fun launch(): SplashActivity {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity).nextStartedActivity // the system's permission screen
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        TestSupport.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        return activity
    }

    private fun tadabborIds(activity: SplashActivity): List<Int> {
        val db = DatabaseAccess.getInstance(activity, null)
        db.open()
        val ids = (1..604).flatMap { db.getTaddaborAyahs(it) }
        db.close()
        return ids.map { it.length }
    }

    @Test
    fun firstRunStoresPreferencesSyncsTadabborAndOpensMain() {
        val activity = launch()
        val common = CommonClass(activity, DatabaseAccess.getInstance(activity, null))
        val ayah = common.getAyah()
        assertEquals(listOf(1, 1, 1), listOf(ayah.suraNum, ayah.ayahNum, ayah.pageNum))
        assertEquals("1", common.getRec().id)
        assertEquals(2, common.getMofaser()!!.id)
        assertEquals("#FFFFFF", common.getBackground())
        assert(common.getTadabborTime().isNotEmpty())
        assert(tadabborIds(activity).isNotEmpty())
    }
}
