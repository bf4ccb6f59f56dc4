/*
 * Checks that a screen created under the app's Application shows the font that GarnenexApp sets
 * up. The settings screen's title must carry the very Typeface object that Calligraphy returns for
 * the font asset.
 */
package com.garnenex.android

import android.widget.TextView
import com.garnenex.android.activities.SettingActivity
import io.github.inflationx.calligraphy3.TypefaceUtils
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GarnenexAppTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun screensShowTheAppFont() {
        // Robolectric must have created GarnenexApp, because the font is set up there.
        assertTrue(RuntimeEnvironment.getApplication() is GarnenexApp)
        val screen = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val font = TypefaceUtils.load(screen.assets, "fonts/ArabicUIText_0.otf")
        assertNotNull(font)
        // TypefaceUtils.load caches by asset path, so getting the same object proves the view took
        // the app's font and not an equal copy.
        assertSame(font, screen.findViewById<TextView>(R.id.titleTV).typeface)
    }
}
