/*
 * Sets up app-wide font replacement when the process starts. A ViewPump interceptor backed by
 * Calligraphy applies a default font asset to inflated views, and views can override it through
 * the fontPath attribute. Running in Application.onCreate puts this in place before any activity
 * inflates a layout.
 */
package com.garnenex.android

import androidx.multidex.MultiDexApplication

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump

class GarnenexApp : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath("fonts/ArabicUIText_0.otf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                )
                .build()
        )
    }
}
