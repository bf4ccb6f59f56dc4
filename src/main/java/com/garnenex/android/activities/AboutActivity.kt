/*
 * Shows the about screen: a video streamed from a remote path, share and rate actions that point
 * at the store listing, and social links fetched from the server. onCreate starts the video and
 * the social request, and gives the close, share and rate views the shared click handler at once.
 * The three social icons get that handler only after a successful response has filled their URL
 * fields. The video player follows the activity lifecycle, pausing, resuming and stopping with it.
 */
package com.garnenex.android.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView

import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.JsonElement
import com.garnenex.android.R
import com.garnenex.android.api.APIClient
import com.garnenex.android.utils.Tools

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AboutActivity : BaseActivity(), View.OnClickListener {
    /**
     * Finds the tapped view by comparing references with findViewById results. A social URL that
     * is still null makes its tap do nothing.
     */
    override fun onClick(v: View) {
        if (v === findViewById<View>(R.id.closeIV)) {
            finish()
        }else if (v === findViewById<View>(R.id.shareLyt)) {
            Tools.shareText(APP_STORE_URL, this@AboutActivity)
        } else if (v === findViewById<View>(R.id.rateTV)) {
            startLink(APP_STORE_URL)
        } else if (v === findViewById<View>(R.id.youtubeIV)) {
            youtubeURL?.let { startLink(it) }
        } else if (v === findViewById<View>(R.id.facebookIV)) {
            facebookURL?.let { startLink(it) }
        } else if (v === findViewById<View>(R.id.twitterIV)) {
            twitterURL?.let { startLink(it) }
        }
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW. If no such app is installed, the
     * ActivityNotFoundException is swallowed, so the tap does nothing instead of crashing.
     */
    private fun startLink(url:String){
        val web = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, web)
        try {
            startActivity(intent)
        } catch (ignored: ActivityNotFoundException) {
        }
    }
    var player: VideoView? = null
    private val APP_STORE_URL = "https://play.google.com/store/apps/details?id=com.garnenex.android"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        playVideo()
        getSocial()

        findViewById<ImageView>(R.id.closeIV).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.shareLyt).setOnClickListener(this)
        findViewById<TextView>(R.id.rateTV).setOnClickListener(this)


    }

    /**
     * Set only by getSocial on a successful response and null until then.
     */
    var facebookURL: String? = null
    var youtubeURL: String? = null
    var twitterURL: String? = null

    private fun getSocial() {
        // With no network no request is made, the spinner stays hidden and the social icons never
        // get a click listener.
        if(Tools.isNetworkOnline(this)){
            findViewById<SpinKitView>(R.id.playerProgress).visibility = View.VISIBLE
            val call = APIClient
                .getClient()
                .getSocial()
            call.enqueue(object : Callback<JsonElement?> {
                override fun onResponse(call: Call<JsonElement?>, response: Response<JsonElement?>) {
                    findViewById<SpinKitView>(R.id.playerProgress).visibility = View.GONE
                    if (response.isSuccessful) {
                        // Turns the Gson JsonElement into its string form and parses that with
                        // org.json to read the three keys.
                        val json = response.body().toString()
                        val jsonObj = JSONObject(json)
                        facebookURL = jsonObj.getString("facebook")
                        youtubeURL = jsonObj.getString("youtube")
                        twitterURL = jsonObj.getString("twitter")
                        // Listeners are attached only here, after the URLs are set, so onClick can
                        // only receive a social tap once its URL has been assigned.
                        findViewById<View>(R.id.youtubeIV).setOnClickListener(this@AboutActivity)
                        findViewById<View>(R.id.twitterIV).setOnClickListener(this@AboutActivity)
                        findViewById<View>(R.id.facebookIV).setOnClickListener(this@AboutActivity)
                    }
                }
                override fun onFailure(call: Call<JsonElement?>, t: Throwable) {
                    findViewById<SpinKitView>(R.id.playerProgress).visibility = View.GONE
                }
            })
        }

    }

    private fun playVideo(){
        player = findViewById(R.id.video_view)
        // Keeps the screen awake while this activity shows the video view.
        if (player != null) {
            player!!.setKeepScreenOn(true)
        }
        player?.setVideoPath("http://media.example/extra/upload/video/30.mp4")
        player?.start()
    }
    override fun onPause() {
        super.onPause()
        // Pauses playback when the activity leaves the foreground; onResume resumes it and
        // onDestroy stops it for good.
        if (player != null) {
            player!!.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (player != null) {
            player!!.resume()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (player != null) {
            player!!.stopPlayback()
        }
    }
}
