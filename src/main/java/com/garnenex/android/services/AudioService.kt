/*
 * Plays recitation audio for ayahs and single media streams with ExoPlayer inside a started
 * service, steered through start intents and EventBus events. Ayah playback queues every ayah of
 * the current surah as one concatenated source. It maps the player's item index back to an ayah to
 * move the highlight kept in CommonClass, and chains into the next surah when one ends. Media
 * playback prepares one HTTP stream, shows a player notification that puts the service in the
 * foreground, and reports play, pause, progress and stop to the activity. The field type decides
 * which path the player callbacks follow, so it is set before each playback begins.
 */
package com.garnenex.android.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Log

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.garnenex.android.R
import com.garnenex.android.database.DatabaseAccess
import com.garnenex.android.events.ActivityAudioEvents
import com.garnenex.android.events.ActivityMediaEvent
import com.garnenex.android.events.BufferEvent
import com.garnenex.android.events.ServiceAudioEvents
import com.garnenex.android.events.ServiceMediaEvent
import com.garnenex.android.models.Media
import com.garnenex.android.utils.CommonClass
import com.garnenex.android.utils.Constants

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AudioService() : Service(), Player.EventListener {

    private var ctx: Context? = null
    /**
     * The player is replaced rather than reused: it is released and rebuilt on every ayah play
     * request and at the end of each surah.
     */
    private var mp: SimpleExoPlayer? = null

    private var databaseAccess: DatabaseAccess? = null
    private var common: CommonClass? = null
    /**
     * Set from the start intent's rec_type extra for ayah playback.
     */
    private var recType: Int = 0

    /**
     * Either "ayah" or "media". It chooses the branch taken in the player callbacks and the
     * progress loop.
     */
    private var type: String? = null

    private val TAG_EXO_PLAYER: String = "exooo11"
    private var playerNotificationManager: PlayerNotificationManager? = null


    private var mediaEvent: ActivityMediaEvent? = null

    /**
     * Handler() binds to the looper of the thread that creates the service, the main thread, so
     * the progress loop runs there alongside the player calls.
     */
    private val handler = Handler()
    /**
     * Once started, this loop reschedules itself every 1000 ms even when type is no longer
     * "media", and then posts nothing. Only removeCallbacks or removeCallbacksAndMessages on the
     * handler stops it.
     */
    private val runnable = object : Runnable {
        override fun run() {
            if (type == "media") {
                try {
                    mediaEvent = ActivityMediaEvent("progress", mp?.currentPosition, mp?.duration)
                    EventBus.getDefault().post(mediaEvent)
                } catch (e: NullPointerException) {
                }
            }
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate() {
        ctx=this
        initMediaPlayer()
        databaseAccess = DatabaseAccess.getInstance(this, null)
        // common is built from a non-null DatabaseAccess, so the database must be obtained first.
        common = CommonClass(this, databaseAccess!!)
        super.onCreate()
        EventBus.getDefault().register(this)
    }

    private fun initMediaPlayer(){
        mp = SimpleExoPlayer.Builder(this).build()
        // This listener routes state and track changes into onPlayerStateChanged and
        // onTracksChanged, so every fresh player needs it.
        mp?.addListener(this)
    }

    /**
     * Acts only when the extras hold both "play" and "type" and play equals "play"; any other
     * intent is ignored. START_STICKY lets the system restart the service with a null intent,
     * which falls through here unchanged.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.extras != null) {
            if (intent.extras!!.containsKey("play")) {
                if (intent.extras?.containsKey("play") == true && intent.extras?.containsKey("type") == true) {
                    val play:String? = intent.extras!!.getString("play")
                    type = intent.extras!!.getString("type")
                    if (play == "play") {
                        if (type == "ayah") {
                            try {
                                // rec_type defaults to MORATAL when the extra is absent.
                                if (intent.extras!!.containsKey("rec_type"))
                                    recType = intent.extras!!.getInt("rec_type")
                                else recType = Constants.MORATAL
                            } catch (e: NullPointerException) {
                                recType = Constants.MORATAL
                            }
                            playAyahAudio()
                        } else if (type == "media") {
                            // The "media" extra is read as a Parcelable Media. playMediaList
                            // builds the stream URL from it and fills the notification with its
                            // names.
                            playMediaList(intent.extras!!.getParcelable("media"))
                        }
                    }
                }
            }
        }
        return START_STICKY
    }

    private fun pausePlayer() {
        mp?.playWhenReady = false
        mp?.playbackState
    }

    private fun startPlayer() {
        mp?.playWhenReady = true
        mp?.playbackState
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(events: ServiceAudioEvents) {
        // Only "play" and "pause" are handled, so the "stop" event this service posts itself on
        // STATE_IDLE is ignored here.
        if (events.play == "play" || events.play == "pause") {
            val event: String? = events.play
            // This local type shadows the field. The field is updated only on an ayah play
            // request.
            val type: String? = events.type
            if (type == "ayah") {
                try {
                    // Detaching the media notification keeps its controls from acting on the ayah
                    // player.
                    playerNotificationManager!!.setPlayer(null)
                } catch (e: NullPointerException) {
                }
            }
            if (event == "play") {
                if (type == "ayah") {
                    // A "play" request for ayahs releases the current player and builds the queue
                    // on a fresh one.
                    if (mp != null) {
                        mp!!.playWhenReady = false
                    }
                    mp?.release()
                    mp = null
                    initMediaPlayer()
                    this.type = type
                    playAyahAudio()
                }
            } else if (event == "pause") {
                // Pause applies to either playback type and keeps the player prepared.
                if (mp != null) {
                    mp!!.playWhenReady = false
                }
            }
        }
    }

    /**
     * Leaves mp null, so later calls through mp? do nothing until initMediaPlayer runs again.
     */
    private fun stopMP(){
        if (mp != null) {
            mp!!.playWhenReady = false
        }
        mp?.release()
        mp=null
        try {
            playerNotificationManager!!.setPlayer(null)
        } catch (e: NullPointerException) {
        }
    }

    private fun buffering() {
        // Posted on STATE_BUFFERING with isBuffer true; ready posts false on STATE_READY, so
        // subscribers can show and hide a loading state.
        val bufferEvent = BufferEvent()
        bufferEvent.isBuffer = true
        EventBus.getDefault().post(bufferEvent)
    }

    private fun ready() {
        val bufferEvent = BufferEvent()
        bufferEvent.isBuffer = false
        EventBus.getDefault().post(bufferEvent)
    }

    private fun buildMediaSource(uri: Uri): MediaSource {

        // Each source streams one file over HTTP through a factory with a fixed user agent string.
        val dataSourceFactory = DefaultHttpDataSourceFactory("exoplayer-codelab")
        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        Log.d(TAG_EXO_PLAYER, "onTimelineChanged")
    }

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {

        // Runs on each track change, which in the ayah queue follows a move to another item, and
        // turns the item index into an ayah number. For surahs 1 and 9 nothing is queued ahead, so
        // index 4 highlights ayah 5. Otherwise index 0 is the prepended ayah and index i is ayah
        // i; index 0 changes nothing.
        val ayah = common?.getAyah()
        try {
            val ayahNum = mp!!.currentPeriodIndex
            if ((ayah != null && ayah.suraNum == 9) || (ayah != null && ayah.suraNum == 1))
                highLightedNextAyah(false, ayahNum + 1)
            else if (ayahNum != 0)
                highLightedNextAyah(false, ayahNum)
        } catch (e: NullPointerException) {
            // mp!! throws when mp is null, and a fresh player is built in its place.
            initMediaPlayer()
        }

    }

    override fun onLoadingChanged(isLoading: Boolean) {
        Log.d(TAG_EXO_PLAYER, "onLoadingChanged")
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        Log.d(TAG_EXO_PLAYER, playbackState.toString())
        if (playbackState == Player.STATE_READY) {
            Log.d(TAG_EXO_PLAYER + "55", "STATE_READY")
            ready()
            if (type == "media")
                if (playWhenReady) {
                    mediaEvent = ActivityMediaEvent("play", mp?.currentPosition, mp?.duration)
                    EventBus.getDefault().post(mediaEvent)
                    // A loop already running (ready again after a seek or rebuffering) is replaced.
                    handler.removeCallbacks(runnable)
                    handler.postDelayed(runnable, 0)
                } else {
                    // When the player is ready but not playing, the progress loop stops;
                    // removeCallbacksAndMessages(null) clears every pending post on this handler.
                    handler.removeCallbacksAndMessages(null)
                    mediaEvent = ActivityMediaEvent("pause", mp?.currentPosition, mp?.duration)
                    EventBus.getDefault().post(mediaEvent)
                }
        } else if (playbackState == Player.STATE_ENDED) {
            Log.d(TAG_EXO_PLAYER, "STATE_ENDED")
            if (type == "ayah") {
                // At the end of a surah, moves the highlight to the following ayah by id and
                // queues that ayah's surah on a fresh player, the finished one released. Surah
                // 114 ends playback and only leaves a fresh player.
                mp?.release()
                // The !! means an ayah must be set in common whenever a surah ends.
                if (common?.getAyah()?.suraNum!! < 114) {
                    initMediaPlayer()
                    // Must run before playAyahAudio, which reads the ayah in common to pick the
                    // next surah's URLs and length.
                    highLightedNextAyah(true, 0)
                    playAyahAudio()
                }else{
                    mp=null
                    initMediaPlayer()
                }
            } else if (type == "media") {
                stopMedia()
            }


        } else if (playbackState == Player.STATE_BUFFERING) {
            Log.d(TAG_EXO_PLAYER + "55", "STATE_BUFFERING")
            buffering()
        } else if (playbackState == Player.STATE_IDLE) {
            Log.d(TAG_EXO_PLAYER, "STATE_IDLE")
            // For ayah playback, STATE_IDLE is announced to subscribers as a "stop"
            // ServiceAudioEvents; for media playback, it ends the service.
            if (type == "ayah") {
                val event = ServiceAudioEvents()
                event.play = "stop"
                EventBus.getDefault().post(event)
            } else if (type == "media") {
                stopMedia()
            }
        }
    }

    private fun stopMedia() {
        // Stop is reported with zero position and duration before stopSelf leads to onDestroy,
        // which releases the player.
        mediaEvent = ActivityMediaEvent("stop", 0, 0)
        EventBus.getDefault().post(mediaEvent)
        stopSelf()
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        Log.d(TAG_EXO_PLAYER, "shuffleModeEnabled")
    }

    override fun onPlayerError(error: ExoPlaybackException) {
    }

    override fun onPositionDiscontinuity(reason: Int) {
        Log.d(TAG_EXO_PLAYER, "onPositionDiscontinuity")
    }

    override fun onRepeatModeChanged(repeatMode: Int) {

    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        Log.d(TAG_EXO_PLAYER, "onPlaybackParametersChanged")
    }

    override fun onSeekProcessed() {
        Log.d(TAG_EXO_PLAYER, "onSeekProcessed")
    }

    private fun playAyahAudio() {
        // Needs an ayah with a recitation audio URL in common, since audioUrl!! and suraNum!!
        // throw otherwise. The database is opened only to read the surah's ayah count; with
        // databaseAccess null, suraAyahs stays null and the loop below throws.
        val ayah = common?.getAyah()
        val audioUrl = ayah?.ayahHelper?.recitation?.audio_url

        databaseAccess?.open()
        var suraAyahs: Int? = null
        if (databaseAccess != null)
            suraAyahs = databaseAccess!!.getSuraLength(ayah?.suraNum!!)
        databaseAccess?.close()

        val builder = ConcatenatingMediaSource()

        // The first ayah of surah 1 is queued ahead of every surah except surahs 1 and 9
        val uri = Uri.parse(getMp3Url(audioUrl!!, 1, 1))
        val mediaSource = buildMediaSource(uri)

        if (ayah?.suraNum != 1 && ayah?.suraNum != 9)
            // LoopingMediaSource with a count of 1 plays its item once.
            builder.addMediaSource(LoopingMediaSource(mediaSource, 1))

        // Items 1..suraAyahs follow in order, so a surah of 7 ayahs adds 7 items after the
        // optional prepended one.
        for (i in 1..suraAyahs!!) {
            val uri = Uri.parse(getMp3Url(audioUrl, ayah?.suraNum!!, i))
            val mediaSource = buildMediaSource(uri)
            builder.addMediaSource(LoopingMediaSource(mediaSource, 1))
        }


        mp?.prepare(builder)

        // The start index matches the queue layout. Surah 2 at ayah 1 starts at index 0, the
        // prepended ayah, and surah 2 at ayah 5 starts at index 5 because index 0 is taken. Surah
        // 9 at ayah 5 starts at index 4.
        if (ayah != null && ayah.ayahNum == 1 && ayah.suraNum != 1 && ayah.suraNum != 9) {
            mp?.seekToDefaultPosition(0)
        } else if (ayah?.suraNum == 1 || ayah?.suraNum == 9) {
            if (ayah!!.ayahNum == 1) {
                mp?.seekToDefaultPosition(0)
            } else {
                val i = ayah!!.ayahNum - 1
                mp?.seekToDefaultPosition(i)
            }
        } else {
            val i = ayah!!.ayahNum
            mp?.seekToDefaultPosition(i)
        }


        mp?.playWhenReady = true
    }

    /**
     * Appends the surah and ayah numbers, each zero-padded to three digits, and then ".mp3"
     * directly to the recitation URL. For example, surah 2, ayah 15 gives the URL plus
     * "002015.mp3", so the recitation URL must end with its own separator.
     */
    private fun getMp3Url(recitationUrl: String, suraNum: Int, ayaNum: Int): String {
        val builder = StringBuilder()
        builder.append(recitationUrl)
        builder.append(if (suraNum < 10) "00${suraNum}"
        else if (suraNum < 100) "0${suraNum}"
        else "${suraNum}")

        builder.append(if (ayaNum < 10) "00${ayaNum}"
        else if (ayaNum < 100) "0${ayaNum}"
        else "" + ayaNum)

        builder.append(".mp3")
        return builder.toString()
    }

    /**
     * With isNext true, it looks up the ayah after the current one by id; otherwise, it takes the
     * ayah numbered index in the current surah. A found ayah replaces the one in common and a
     * "change_ayah_highlight" event tells the activity to redraw. A null result leaves both
     * unchanged.
     */
    private fun highLightedNextAyah(isNext: Boolean, index: Int) {

        var ayah = common?.getAyah()
        Log.d("test1111", "highLightedNextAyah ${ayah!!.ayahNum}")
        databaseAccess!!.open()
        ayah = if (isNext) {
            databaseAccess!!.getAyahById(ayah.id, isNext)
        } else {
            if (databaseAccess != null)
                databaseAccess!!.getAyah(index, ayah.suraNum)
            else null
        }
        databaseAccess!!.close()
        if (ayah != null) {
            if (common != null)
                common!!.setAyah(ayah)

            val event = ActivityAudioEvents()
            event.event = "change_ayah_highlight"
            EventBus.getDefault().post(event)
        }
    }

    private fun playMediaList(media: Media?) {
        // Clears any progress loop of earlier media before the new stream is prepared; STATE_READY
        // restarts it.
        handler.removeCallbacksAndMessages(null)

        // The stream URL is the fixed server prefix followed by the media's mediaPath.
        val uri = Uri.parse("http://media-server.example/" + media?.mediaPath)
        val mediaSource = buildMediaSource(uri)
        mp?.prepare(mediaSource)
        mp?.seekToDefaultPosition(0)
        mp?.playWhenReady = true

        // sheikhName becomes the notification title and title its text. If either is null, !!
        // throws after playback has already been started.
        pushNotification(media?.sheikhName!!, media?.title!!)

    }

    private fun pushNotification(title: String, text: String) {
        createNotificationChannel()
        // A notification of earlier media is detached from the player before its replacement.
        playerNotificationManager?.setPlayer(null)
        // The channel id matches the one createNotificationChannel registers, and 102 is the
        // notification id later handed to startForeground.
        playerNotificationManager = PlayerNotificationManager(
            this,
            "com.garnenex.android",
            102,
            DescriptionAdapter(title,text),
            object : PlayerNotificationManager.NotificationListener {
                override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
                    // Each posted notification keeps the service in the foreground while media
                    // plays.
                    startForeground(notificationId, notification)
                }

                override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                    // Only a dismissal by the user stops the service.
                    if (dismissedByUser) stopSelf()
                }
            }
        )
        // Binding the player lets the notification show and drive its state, with previous/next
        // and stop buttons enabled below.
        playerNotificationManager!!.setPlayer(mp)
        playerNotificationManager!!.setUseNavigationActions(true)
        playerNotificationManager!!.setUseStopAction(true)
    }

    /**
     * Supplies the same title and text for every item, with no large icon and no tap intent.
     */
    private inner class DescriptionAdapter(var title: String, var text: String) : PlayerNotificationManager.MediaDescriptionAdapter {

        override fun getCurrentContentTitle(player: Player): String {
            return title
        }

        override fun getCurrentContentText(player: Player): String {
            return text
        }

        override fun getCurrentLargeIcon(
            player: Player,
            callback: PlayerNotificationManager.BitmapCallback
        ): Bitmap? {
            return null
        }

        override fun createCurrentContentIntent(player: Player): PendingIntent? {
            return null
        }

    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val descriptionText = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("com.garnenex.android", name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Binding is not supported; the service is started by intent and controlled over EventBus.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        Log.d("ssss12","service_stoped")
        // Unregistering first keeps events from reaching a player that stopMP is about to release.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        stopMP()

        try {
            // Ends the one-second progress loop that only media playback starts, also when ayah
            // playback took over since.
            handler.removeCallbacksAndMessages(null)
        } catch (e: NullPointerException) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ServiceMediaEvent) {
        val action = event.action

        if (action == "play") {
            startPlayer()
        } else if (action == "pause") {
            pausePlayer()
        } else if (action == "progress") {
            if (mp != null) {
                val currentTime = event.currentTime
                mp!!.seekTo(currentTime!!)
            }

        }
    }
}
