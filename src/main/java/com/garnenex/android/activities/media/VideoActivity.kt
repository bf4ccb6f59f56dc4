/*
 * Plays a remote video in a VideoView with a MediaController, showing a spinner while it prepares
 * or buffers. Portrait keeps the header, info area and shadow visible with a 200 dp video;
 * landscape hides them, fills the screen with the video and hides the system bars. Orientation is
 * applied in onCreate for the starting state and in onConfigurationChanged afterwards; the layout
 * swap runs 100 ms later through a shared handler whose earlier callbacks are cleared first.
 * Playback pauses in onPause, restarts in onResume and stops in onDestroy.
 */
package com.garnenex.android.activities.media

import android.content.res.Configuration
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.RelativeLayout
import android.widget.VideoView
import com.github.ybq.android.spinkit.SpinKitView
import com.garnenex.android.R
import com.garnenex.android.activities.MediaActivity

class VideoActivity : MediaActivity() {

    /**
     * Null until playVideo runs, which is why the lifecycle methods check it.
     */
    var player: VideoView? =null
    /**
     * Posts the delayed layout swaps; each orientation method clears it before posting, so at most
     * one swap is pending.
     */
    private val handler = Handler()



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
            // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations, so the
            // full-screen video can reach under the system bars.
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }
        if (!isChangingConfigurations)
             setContentView(R.layout.activity_video)
        // Checked outside the isChangingConfigurations guard, so an activity that starts in
        // landscape goes full-screen immediately.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideNavigationBar()
        }
        if (!isChangingConfigurations) {
            initViews()
            handleListener()
            playVideo()
        }

    }

    private fun playVideo() {
        // The spinner stays until rendering starts, buffering ends or an error occurs.
        showProgress()
        player = findViewById<VideoView>(R.id.video_view)
        val mediaController = MediaController(this)
        player?.setMediaController(mediaController)
        player?.setKeepScreenOn(true)
        player?.setVideoPath("http://media-host.example/" + media?.mediaPath)
        // VideoView keeps a start request made before preparation and begins playback once the
        // source is prepared.
        player?.start()
        player?.setOnPreparedListener(object : MediaPlayer.OnPreparedListener{
            override fun onPrepared(player: MediaPlayer?) {
                // The info listener is attached to the prepared MediaPlayer; returning false
                // reports each info event as not consumed.
                player?.setOnInfoListener(object: MediaPlayer.OnInfoListener {
                    override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                            showProgress()
                        }
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            dismissProgress()
                        }
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END){
                            dismissProgress()
                        }
                        return false
                    }
                })
            }
        })

        // Errors only hide the spinner; returning false leaves VideoView to its own error
        // handling.
        player?.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                dismissProgress()
                return false
            }
        })
    }

    fun showProgress() {
        val progress = findViewById<SpinKitView>(R.id.playerProgress)
        // The !! makes a missing playerProgress view throw instead of being skipped.
        progress!!.visibility = View.VISIBLE
    }

    fun dismissProgress() {
        val progress = findViewById<SpinKitView>(R.id.playerProgress)
        progress!!.visibility = View.GONE
    }

    override fun onPause() {
        super.onPause()
        if (player != null){
            player?.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (player != null){
            // start continues from the paused position; resume would reopen the source.
            player?.start()
        }
    }



    override fun onDestroy() {
        super.onDestroy()
        if (player != null){
            player?.stopPlayback()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Other orientation values leave the current layout unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
          hideNavigationBar()
        }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
          showNavigationBar()
        }
    }

    /**
     * Enters landscape full-screen: immersive-sticky flags hide the navigation bar,
     * FLAG_FULLSCREEN hides the status bar, and landUI runs 100 ms later.
     */
    private fun hideNavigationBar(){

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
            val decorView = window.decorView
            // Hide the navigation bar.
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)


            // Replaces any listener set by showNavigationBar, so only the current orientation's
            // flags are re-applied.
            window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                // Re-apply the flags once the fullscreen flag is cleared.
                if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                    decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                }
            }
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Dropping pending callbacks keeps a partialUI queued by a quick earlier rotation from
        // running after landUI.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(object : Runnable {
            override fun run() {
                landUI()
            }
        },100)

    }

    /**
     * Uses the same layout flags but without SYSTEM_UI_FLAG_HIDE_NAVIGATION, so the navigation bar
     * returns while content keeps its stable layout; partialUI runs 100 ms later.
     */
    private fun showNavigationBar() {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
          // Show the system bars
          val decorView = window.decorView
          decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                  or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)


          window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
              // Re-apply the flags once the fullscreen flag is cleared.
              if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                  decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                          or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                          or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                          or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
              }
          }
      }

        // Clearing FLAG_FULLSCREEN brings back the status bar hidden in landscape.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(object : Runnable {
            override fun run() {
                partialUI()
            }
        },100)
    }



    override fun onClick(view: View?) {
        super.onClick(view)

    }

    /**
     * videoFL's parent must be a LinearLayout, since it is given LinearLayout.LayoutParams.
     */
    private fun partialUI(){
        findViewById<RelativeLayout>(R.id.headerLayout).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.videoLyt).visibility = View.VISIBLE
        findViewById<View>(R.id.shadowLyt).visibility = View.VISIBLE
        // The 200 dp height becomes pixels: at density 2.0 it is 400 px.
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPX(200f).toInt())
        findViewById<RelativeLayout>(R.id.videoFL).layoutParams = params

    }

    /**
     * Hides the header, info area and shadow so the video container can fill the screen.
     */
    private fun landUI() {
        findViewById<RelativeLayout>(R.id.headerLayout).visibility = View.GONE
        findViewById<FrameLayout>(R.id.videoLyt).visibility = View.GONE
        findViewById<View>(R.id.shadowLyt).visibility = View.GONE
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        findViewById<RelativeLayout>(R.id.videoFL).layoutParams = params
    }
    /**
     * Converts dp to pixels by multiplying by the display density.
     */
    private fun getPX(dip: Float): Float{
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip,
                resources.displayMetrics)
    }

}
