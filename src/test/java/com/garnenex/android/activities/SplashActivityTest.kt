/*
 * Drives SplashActivity through its first launch under Robolectric. `launch` grants every
 * permission the splash asks for and waits until MainActivity is started. The tests then read
 * back, through CommonClass and DatabaseAccess, what the splash stored. The tadabbor table is read
 * page by page, so a sync shows up as marked ayahs, and a skipped sync shows up as a table left as
 * it was.
 */
package com.garnenex.android.activities

import android.content.pm.PackageManager
import android.net.ConnectivityManager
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
        // Popping this intent off the queue makes the next started activity the one the splash
        // opens after the grant.
        shadowOf(activity).nextStartedActivity // the system's permission screen
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Waits for whatever the splash does after the grant, over as many looper passes as it
        // takes, until it queues its next activity.
        TestSupport.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        return activity
    }

    private fun tadabborAyat(activity: SplashActivity): List<String> {
        val db = DatabaseAccess.getInstance(activity, null)
        db.open()
        // Pages 1 to 604 are asked for in turn and their entries joined into one list, each entry
        // a sura-ayah string such as 1-5.
        val ayat = (1..604).flatMap { db.getTaddaborAyahs(it) }
        db.close()
        return ayat
    }

    @Test
    fun firstRunStoresPreferencesSyncsTadabborAndOpensMain() {
        val activity = launch()
        val common = CommonClass(activity, DatabaseAccess.getInstance(activity, null))
        val ayah = common.getAyah()
        assertEquals(listOf(1, 1, 1), listOf(ayah.suraNum, ayah.ayahNum, ayah.pageNum))
        assertEquals("1", common.getRec().id)
        assertEquals(2, common.getMofser()!!.id)
        assertEquals("#FFFFFF", common.getBackground())
        assert(common.getTadabborTime().isNotEmpty())
        // The stand-in's data marks 1:5 among others.
        assert(tadabborAyat(activity).contains("1-5"))
    }

    @Test
    fun sameDateTimeKeepsTableAndOfflineGoesStraightOn() {
        val first = launch()
        val db = DatabaseAccess.getInstance(first, null)
        db.open()
        // With the table emptied, a second launch that leaves it empty shows the sync was not run
        // again.
        db.deleteTaddaborTable()
        db.close()
        assert(tadabborAyat(launch()).isEmpty())

        // There is no active network and the stored time differs, so only the missing connection
        // can keep this launch from syncing and storing a new time.
        shadowOf(first.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        CommonClass(first, db).setTadabborTime("older")
        val offline = launch()
        assertEquals("older", CommonClass(offline, db).getTadabborTime())
    }
}
