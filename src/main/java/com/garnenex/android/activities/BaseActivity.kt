package com.garnenex.android.activities

import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.garnenex.android.services.AudioService

import io.github.inflationx.viewpump.ViewPumpContextWrapper

/**
 * Base of the app's screens: wraps the base context with ViewPump, so the Calligraphy font set up in
 * GarnenexApp reaches every inflated view.
 */
open class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Stops the audio service, whichever mode it plays in.
     */
    fun stopService() {
        stopService(Intent(this, AudioService::class.java))
    }
}
