/*
 * Replays the app's start under Robolectric. It builds the launcher activity found through the
 * package manager, answers its permission request with grants, and waits for the activity it
 * starts next. That next activity is then built, and its sync time, visible texts and a rendering
 * of its window are output. TestSupport.startServer must run first so that the network calls made
 * during start get answers.
 */
package com.garnenex.android

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garnenex.android.database.DatabaseAccess
import com.garnenex.android.utils.CommonClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start on its host (README: the start command; not part of the test run): the launcher
 * activity from the manifest, the permission answered as the system would, on to the main screen,
 * whose visible texts are printed and whose screen is saved as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        TestSupport.reset()
        TestSupport.startServer()
        val app = RuntimeEnvironment.getApplication()
        // setPackage keeps the query to this app. The resolved class is then set on the same
        // intent, so the activity is built with the intent it would get from the launcher.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        launcher.setClassName(info.packageName, info.name)
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, launcher).setup().get()
        println("showing: ${splash.javaClass.simpleName}")
        // Depends on the launcher activity having asked for a permission during setup.
        val request = shadowOf(splash).lastRequestedPermission
        // Takes the permission screen off the started-activity queue, so the wait below sees only
        // what the activity starts after the grant.
        shadowOf(splash).nextStartedActivity // the system's permission screen
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Only peeks at the queue, so the next line still takes the started intent. Waits up to 30
        // seconds.
        TestSupport.idleUntil(30000) { shadowOf(splash).peekNextStartedActivity() != null }
        val next = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        // The condition is true at once, so this runs the main looper a single time.
        TestSupport.idleUntil { true }
        // Reads the tadabbor time through the same database instance the app uses.
        val common = CommonClass(main, DatabaseAccess.getInstance(main, null))
        println("tadabbor sync from the server: dateTime ${common.getTadabborTime()}")
        println("showing: ${main.javaClass.simpleName}")
        texts(main.window.decorView).forEach { println("  $it") }
        val root = main.window.decorView
        // createBitmap rejects a zero width or height, which the window can have if it was never
        // laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must already
        // exist.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/start.png")
    }

    /**
     * Walks the views depth first and skips any subtree that is not shown. TextView subclasses
     * such as buttons count as well, and blank texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
