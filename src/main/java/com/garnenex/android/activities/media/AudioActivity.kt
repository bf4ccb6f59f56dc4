/*
 * Shows playback controls for audio that AudioService plays, and talks to that service only
 * through the default EventBus. A play tap either starts the service with an intent carrying the
 * media or, once it runs, posts ServiceMediaEvent commands; releasing the seek bar posts a seek.
 * The service answers with ActivityMediaEvent updates (progress, stop, pause, play) and
 * BufferEvent buffering state, both handled on the main thread. isPlay and totalTime mirror the
 * service's state: isPlay picks the icon and the next command, and totalTime turns seek-bar
 * percent into milliseconds. Events arrive only between onStart's registration and onStop's
 * unregistration.
 */
package com.garnenex.android.activities.media

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.github.ybq.android.spinkit.SpinKitView
import com.garnenex.android.R
import com.garnenex.android.activities.MediaActivity
import com.garnenex.android.events.ActivityMediaEvent
import com.garnenex.android.events.BufferEvent
import com.garnenex.android.events.ServiceMediaEvent
import com.garnenex.android.services.AudioService
import com.garnenex.android.utils.Tools
import com.xw.repo.BubbleSeekBar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.TimeUnit

class AudioActivity : MediaActivity() {
    /**
     * Tracks which icon playImg shows.
     */
    private var isPlay = false
    /**
     * Duration in milliseconds from the latest progress event; it stays 0 until one arrives, so
     * seek-bar math yields 0 before then.
     */
    private var totalTime: Int =0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio)
        initViews()
        handleListener()
    }
    override fun handleListener() {
        super.handleListener()
        findViewById<ImageView>(R.id.playImg).setOnClickListener(this)
        findViewById<ImageView>(R.id.stopPlayImg).setOnClickListener(this)
        findViewById<ImageView>(R.id.shareIV).setOnClickListener(this)


        // Seek-bar progress is a percentage of totalTime: with totalTime 240000 ms and progress
        // 25, the label and the seek both use 60000 ms, shown as 01:00.
        findViewById<BubbleSeekBar>(R.id.mySeekBar).onProgressChangedListener = object : BubbleSeekBar.OnProgressChangedListener {
            override fun onProgressChanged(bubbleSeekBar: BubbleSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean) {
                val curTime = (totalTime * bubbleSeekBar.progress)/100
                findViewById<TextView>(R.id.curTimeTV).text = milliSecondToTimeFormat(curTime)
            }

            // The seek is posted only when the thumb is released, so dragging updates just the
            // label; a NullPointerException during the post is caught and no seek is sent.
            override fun getProgressOnActionUp(bubbleSeekBar: BubbleSeekBar, progress: Int, progressFloat: Float) {

                try {
                    val seekTime = (totalTime * bubbleSeekBar.progress)/100
                    EventBus.getDefault().post(ServiceMediaEvent("progress",seekTime.toLong()))
                } catch (ex: NullPointerException) {
                }
            }

            override fun getProgressOnFinally(bubbleSeekBar: BubbleSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean) {
            }
        }
    }


    override fun initViews() {
        super.initViews()
         findViewById<BubbleSeekBar>(R.id.mySeekBar).rotation = 0f
    }

     /**
      * Null-safe calls skip either view if the layout lacks its id.
      */
     private fun showProgress() {
        val view = findViewById<View>(R.id.blockPlayer)
        view?.visibility = View.VISIBLE
        val progress = findViewById<SpinKitView>(R.id.playerProgress)
        progress?.visibility = View.VISIBLE
    }

     private fun hideProgress() {
        val view = findViewById<View>(R.id.blockPlayer)
        view?.visibility = View.GONE
        val progress = findViewById<SpinKitView>(R.id.playerProgress)
        progress?.visibility = View.GONE
    }

    override fun onClick(view: View?) {
        super.onClick(view)

        // Without a running service the first tap starts it and assumes playback; after that each
        // tap posts the opposite of the current state and flips isPlay.
        if (view == findViewById<ImageView>(R.id.playImg)){
            if (!Tools.isAudioServiceRunning(this, AudioService::class.java)) {
                startService()
                isPlay = true
            } else {
                if (isPlay) {
                    EventBus.getDefault().post(ServiceMediaEvent("pause",0))
                    isPlay = false

                } else {
                    EventBus.getDefault().post(ServiceMediaEvent("play",0))
                    isPlay = true
                }
            }

            changeMediaUI()

        }else if (view == findViewById<ImageView>(R.id.stopPlayImg)){
            // The UI is reset before the service stops, and nothing happens if the service is not
            // running.
            if (Tools.isAudioServiceRunning(this, AudioService::class.java)) {
                reset()
                stopService()
            }
        }
    }

    // Subscribe events from service events class
    override fun onStart() {
        super.onStart()
        // The isRegistered check avoids EventBus throwing on a second registration of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(buffering: BufferEvent) {
        if (buffering.isBuffer) showProgress()
        else hideProgress()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ActivityMediaEvent) {
        if (event.action == "progress") {
             totalTime = event.totalTime!!.toInt()  //milliseconds
            // Progress is current time as a percent of duration in integer math: 30000 of 120000
            // ms gives 25.
            findViewById<BubbleSeekBar>(R.id.mySeekBar).setProgress(event.currentTime!!.toInt()*100/totalTime)
            findViewById<TextView>(R.id.curTimeTV).text = milliSecondToTimeFormat(event.currentTime!!.toInt())
            findViewById<TextView>(R.id.totalTimeTV).text = milliSecondToTimeFormat(event.totalTime!!.toInt())
            // A progress update means the service is playing, so the icon is brought into line
            // when isPlay is false, as on a fresh activity whose service is already running.
            if (!isPlay) {
                isPlay = true
                changeMediaUI()
            }
        }else if (event.action == "stop") {
            reset()
        }
        else if (event.action == "pause") {
            isPlay = false
            changeMediaUI()
        }
        else if (event.action == "play") {
            isPlay = true
            changeMediaUI()
        }
    }

    /**
     * Returns the controls to idle: play icon, zeroed times and seek bar, and a hidden buffering
     * overlay; used for both the stop button and a stop event.
     */
    private fun reset(){
        isPlay = false
        changeMediaUI()
        findViewById<TextView>(R.id.totalTimeTV).text = "00:00"
        findViewById<TextView>(R.id.curTimeTV).text = "00:00"
        findViewById<BubbleSeekBar>(R.id.mySeekBar).setProgress(0f)
        hideProgress()
    }

     /**
      * The pause icon shows while playing and the play icon otherwise, so the icon names the
      * action the next tap sends.
      */
     private fun changeMediaUI() {
        if (isPlay) {
            Glide.with(this).load(R.drawable.ic_pause).into(findViewById<ImageView>(R.id.playImg))
        } else {
            Glide.with(this).load(R.drawable.ic_play).into(findViewById<ImageView>(R.id.playImg))
        }
    }


  /**
   * Formats as hh:mm:ss and drops a 00 hour part: 3725000 ms gives 01:02:05, while 65000 ms gives
   * 00:01:05 and then 01:05.
   */
  private fun milliSecondToTimeFormat(millis: Int): String {

        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis.toLong()),
                TimeUnit.MILLISECONDS.toMinutes(millis.toLong()) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis.toLong())),
                TimeUnit.MILLISECONDS.toSeconds(millis.toLong()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis.toLong()))).split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().let{
              if (it[0] == "00") it[1] + ":" + it[2] else it[0] + ":" +  it[1] + ":" + it[2]
          }
    }
    /**
     * Calls Context.startService with an intent for AudioService carrying the current media and
     * the play and type string extras.
     */
    private fun startService() {
            val intent = Intent(this, AudioService::class.java)
            intent.putExtra("media", media)
            intent.putExtra("play", "play")
            intent.putExtra("type", "media")
            startService(intent)
    }

    
}
