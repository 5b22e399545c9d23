/*
 * Plays an internet audio stream inside a media session service and keeps a foreground
 * notification in step with it. Commands arrive as intents in onStartCommand. A play command
 * builds an ordered list of candidate URLs, and ExoPlayer tries them one at a time. When the last
 * one fails, the first is replayed through the platform MediaPlayer, and the isUsingNativePlayer
 * flag decides which player is asked for state. Playback state and track metadata are pushed into
 * StreamPlaybackManager, and the notification is rebuilt from those shared flows plus the loaded
 * artwork bitmap.
 */
package com.example.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult

import com.example.MainActivity
import com.example.data.model.PlaybackState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

/**
 * The wake and Wi-Fi locks are taken once in onCreate and freed only in onDestroy, so they cover
 * the whole service lifetime, not each stream.
 */
class StreamPlaybackService : MediaSessionService() {

    private val TAG = "StreamPlaybackService"

    /**
     * Built once in initPlayer and reused for every stream; it is null only after onDestroy.
     */
    private var player: ExoPlayer? = null
    private var mediaSession: MediaSession? = null
    /**
     * Exists only while the fallback is in use, and releaseNativeMediaPlayer is the single place
     * that clears it.
     */
    private var nativeMediaPlayer: android.media.MediaPlayer? = null
    /**
     * While true, the ExoPlayer state callbacks return early, and pause, stop and notification
     * reads go to the native player instead.
     */
    private var isUsingNativePlayer = false

    /**
     * Main dispatcher, so the collectors and notification updates run on the main thread; the
     * plain Job lets onDestroy cancel the children while still accepting one last launch.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + Job())

    private var currentStationName = "Nova Radio"
    private var currentArtworkBitmap: Bitmap? = null

    private var wakeLock: android.os.PowerManager.WakeLock? = null
    private var wifiLock: android.net.wifi.WifiManager.WifiLock? = null

    /**
     * Ordered list that a play command builds; index 0 is always the caller's URL, and the
     * notification's play action reuses it.
     */
    private var streamCandidates = listOf<String>()
    /**
     * Points into streamCandidates and only moves forward, in onPlayerError; playStream resets it
     * to 0.
     */
    private var currentCandidateIndex = 0

    companion object {
        const val CHANNEL_ID = "auracast_playback_channel"
        const val NOTIFICATION_ID = 1001
        const val ACTION_PLAY = "com.example.auracast.ACTION_PLAY"
        const val ACTION_PAUSE = "com.example.auracast.ACTION_PAUSE"
        const val ACTION_STOP = "com.example.auracast.ACTION_STOP"
        /**
         * Carries a float in EXTRA_VOLUME, applied as-is to both players.
         */
        const val ACTION_SET_VOLUME = "com.example.auracast.ACTION_SET_VOLUME"
        const val EXTRA_STREAM_URL = "extra_stream_url"
        const val EXTRA_STATION_NAME = "extra_station_name"
        const val EXTRA_VOLUME = "extra_volume"
    }

    /**
     * The channel is created before anything can post a notification, and the locks are taken
     * before the player exists.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        acquireLocks()

        initPlayer()

        serviceScope.launch {
            // collectLatest drops a pending update when a newer track arrives; the artwork load
            // itself runs in its own coroutine, so it is not cancelled with it.
            StreamPlaybackManager.currentTrack.collectLatest { track ->
                loadNotificationArtwork(track.artworkUrl)
                updateNotification()
            }
        }

        serviceScope.launch {
            // Every state change, including ones made outside this service, refreshes the
            // notification.
            StreamPlaybackManager.playbackState.collectLatest {
                updateNotification()
            }
        }
    }

    private fun initPlayer() {
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()

        // Load Control
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                8000,
                30000,
                1500,
                3000
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        val defaultHeaders = mapOf(
            "Referer" to "https://station.example/",
            "Origin" to "https://station.example"
        )

        // Every ExoPlayer request carries these headers and timeouts; the native fallback sends
        // the same header values itself.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(20000)
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(defaultHeaders)

        val extractorsFactory = DefaultExtractorsFactory()
            .setConstantBitrateSeekingEnabled(true)

        val mediaSourceFactory = DefaultMediaSourceFactory(httpDataSourceFactory, extractorsFactory)

        player = ExoPlayer.Builder(this)
            .setAudioAttributes(audioAttributes, true)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
            .apply {
                // Mirrors ExoPlayer's state into StreamPlaybackManager only while ExoPlayer is the
                // active player.
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        if (isUsingNativePlayer) return
                        when (state) {
                            Player.STATE_IDLE -> StreamPlaybackManager.updatePlaybackState(PlaybackState.IDLE)
                            Player.STATE_BUFFERING -> StreamPlaybackManager.updatePlaybackState(PlaybackState.BUFFERING)
                            // READY with playWhenReady false means a pause, not playback.
                            Player.STATE_READY -> {
                                if (player?.playWhenReady == true) {
                                    StreamPlaybackManager.updatePlaybackState(PlaybackState.PLAYING)
                                } else {
                                    StreamPlaybackManager.updatePlaybackState(PlaybackState.PAUSED)
                                }
                            }
                            // A live stream that ends is shown as paused rather than idle, so its
                            // notification remains.
                            Player.STATE_ENDED -> StreamPlaybackManager.updatePlaybackState(PlaybackState.PAUSED)
                        }
                        updateNotification()
                    }

                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        if (isUsingNativePlayer) return
                        if (isPlaying) {
                            StreamPlaybackManager.updatePlaybackState(PlaybackState.PLAYING)
                        } else {
                            // Not playing while still buffering leaves the BUFFERING state alone;
                            // only a READY player counts as paused.
                            if (player?.playbackState == Player.STATE_READY) {
                                StreamPlaybackManager.updatePlaybackState(PlaybackState.PAUSED)
                            }
                        }
                        updateNotification()
                    }

                    // Each error moves one step down the list. With four candidates, errors on
                    // indices 0, 1 and 2 try the next one, and the error on index 3 hands over to
                    // the native player.
                    override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                        Log.w(TAG, "ExoPlayer error on candidate $currentCandidateIndex: ${error.message}")
                        // Try next candidate if available
                        if (currentCandidateIndex < streamCandidates.size - 1) {
                            currentCandidateIndex++
                            attemptPlayCurrentCandidate()
                        } else {
                            Log.i(TAG, "ExoPlayer candidates exhausted, falling back to native MediaPlayer")
                            // Every candidate has failed. The native player retries the first
                            // candidate, which is the caller's URL (a bare host with a slash
                            // added). The literal is used only when the list is empty.
                            playWithNativeMediaPlayer(streamCandidates.firstOrNull() ?: "https://radio.example/")
                        }
                    }

                    // A title with an artist is stored as both fields plus "artist - title"; a
                    // title alone is treated like a stream title under the station name; an empty
                    // title changes nothing.
                    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                        val title = mediaMetadata.title?.toString()
                        val artist = mediaMetadata.artist?.toString()
                        if (!title.isNullOrEmpty()) {
                            if (!artist.isNullOrEmpty()) {
                                StreamPlaybackManager.updateTrackMetadata(artist, title, "$artist - $title")
                            } else {
                                StreamPlaybackManager.updateTrackFromIcy(title, currentStationName)
                            }
                        }
                    }

                    // Every ICY entry in the batch with a non-empty title is applied in turn, so
                    // the last one wins.
                    override fun onMetadata(metadata: Metadata) {
                        for (i in 0 until metadata.length()) {
                            val entry = metadata.get(i)
                            if (entry is IcyInfo) {
                                val streamTitle = entry.title
                                if (!streamTitle.isNullOrEmpty()) {
                                    StreamPlaybackManager.updateTrackFromIcy(streamTitle, currentStationName)
                                }
                            }
                        }
                    }
                })
            }

        // The session wraps only ExoPlayer, so external controllers do not drive the native
        // fallback.
        player?.let {
            mediaSession = MediaSession.Builder(this, it).build()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Unknown or missing actions fall through to the superclass result with nothing changed.
        when (intent?.action) {
            ACTION_PLAY -> {
                // Missing extras fall back to fixed defaults, so a bare ACTION_PLAY still plays
                // something.
                val url = intent.getStringExtra(EXTRA_STREAM_URL) ?: "https://radio.example/"
                val name = intent.getStringExtra(EXTRA_STATION_NAME) ?: "Nova Radio"
                playStream(url, name)
            }
            ACTION_STOP -> {
                stopPlayback()
            }
            ACTION_PAUSE -> {
                pausePlayback()
            }
            ACTION_SET_VOLUME -> {
                // Without the extra the volume resets to full, 1.0.
                val volume = intent.getFloatExtra(EXTRA_VOLUME, 1.0f)
                player?.volume = volume
                nativeMediaPlayer?.let {
                    try {
                        // A failure here is swallowed; ExoPlayer has already taken the new volume
                        // on the line above.
                        it.setVolume(volume, volume)
                    } catch (e: Exception) {}
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun playStream(url: String, stationName: String) {
        currentStationName = stationName
        isUsingNativePlayer = false
        // A fallback still playing the last stream stops before ExoPlayer starts this one.
        releaseNativeMediaPlayer()

        // Prepare streams candidates. Only a bare host gets the slash: a path names the stream.
        val baseUrl = if (url.endsWith("/") || !Uri.parse(url).path.isNullOrEmpty()) url else "$url/"

        // The caller's URL first, then fixed fallbacks; distinct drops a fallback equal to the
        // normalized caller URL, so four entries become three and no URL is tried twice.
        streamCandidates = listOf(
            baseUrl,
            "https://radio.example/",
            "https://radio.example/radio.mp3",
            "http://stream.example:8000/radio.mp3"
        ).distinct()

        currentCandidateIndex = 0
        // Playback starts before the notification is built, so buildNotification already reads the
        // new candidate list and station name.
        attemptPlayCurrentCandidate()

        // Start as foreground service
        startForeground(NOTIFICATION_ID, buildNotification())
    }

    private fun attemptPlayCurrentCandidate() {
        // An out-of-range index does nothing, which also covers an empty list.
        if (currentCandidateIndex < 0 || currentCandidateIndex >= streamCandidates.size) return
        val streamUrl = streamCandidates[currentCandidateIndex]

        Log.d(TAG, "Attempting playback with URL: $streamUrl")

        // Every candidate is declared as MPEG audio, whatever its extension says.
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(streamUrl))
            .setMimeType(MimeTypes.AUDIO_MPEG)
            .build()

        player?.apply {
            setMediaItem(mediaItem)
            prepare()
            // Set after prepare, so playback begins as soon as the player reaches READY.
            playWhenReady = true
        }
    }

    private fun playWithNativeMediaPlayer(url: String) {
        // Set before stop, so the IDLE callback that ExoPlayer's stop triggers is ignored and does
        // not overwrite the BUFFERING state set below.
        isUsingNativePlayer = true
        player?.stop()

        // Release existing native player if any
        releaseNativeMediaPlayer()

        try {
            val headers = mapOf(
                "Referer" to "https://station.example/",
                "Origin" to "https://station.example",
                "User-Agent" to "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
            )

            val mp = android.media.MediaPlayer()
            mp.setAudioAttributes(
                android.media.AudioAttributes.Builder()
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            // The platform player holds its own partial wake lock while it plays.
            mp.setWakeMode(applicationContext, android.os.PowerManager.PARTIAL_WAKE_LOCK)
            mp.setDataSource(applicationContext, Uri.parse(url), headers)
            // Start happens only once async preparation completes; state then becomes PLAYING and
            // the notification shows the pause action.
            mp.setOnPreparedListener {
                it.start()
                StreamPlaybackManager.updatePlaybackState(PlaybackState.PLAYING)
                updateNotification()
            }
            // Returning false leaves the error unhandled by this listener; the shared state
            // already shows the message.
            mp.setOnErrorListener { _, what, extra ->
                Log.e(TAG, "Native MediaPlayer error what=$what extra=$extra")
                StreamPlaybackManager.setPlaybackError("Error al conectar con la transmisión")
                updateNotification()
                false
            }
            mp.prepareAsync()
            // Stored only after prepareAsync returns, so a throw from setDataSource or
            // prepareAsync leaves the field null.
            nativeMediaPlayer = mp
            // BUFFERING is reported at once and holds until the prepared or error callback fires.
            StreamPlaybackManager.updatePlaybackState(PlaybackState.BUFFERING)
        } catch (e: Exception) {
            Log.e(TAG, "Exception starting native MediaPlayer", e)
            // Without a message, a fixed text is reported so the error is never blank.
            StreamPlaybackManager.setPlaybackError(e.localizedMessage ?: "Error de reproducción")
        }
    }

    private fun pausePlayback() {
        if (isUsingNativePlayer) {
            try {
                nativeMediaPlayer?.pause()
            } catch (e: Exception) {}
        } else {
            player?.pause()
        }
        // Reported directly for both players, since the native player sends no state callbacks.
        StreamPlaybackManager.updatePlaybackState(PlaybackState.PAUSED)
        updateNotification()
    }

    private fun stopPlayback() {
        if (isUsingNativePlayer) {
            releaseNativeMediaPlayer()
        } else {
            player?.stop()
            player?.clearMediaItems()
        }
        // IDLE is published before the notification is removed, so later updateNotification calls
        // post nothing.
        StreamPlaybackManager.updatePlaybackState(PlaybackState.IDLE)
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Leads to onDestroy, which releases both players, the session and the locks.
        stopSelf()
    }

    private fun releaseNativeMediaPlayer() {
        try {
            // stop throws in the error state, and release must run all the same.
            runCatching { nativeMediaPlayer?.stop() }
            nativeMediaPlayer?.release()
        } catch (e: Exception) {}
        // Cleared even when release threw, so the next stream never touches a released player.
        nativeMediaPlayer = null
    }

    private fun loadNotificationArtwork(url: String?) {
        // A track with no artwork clears the old bitmap at once; the caller's updateNotification
        // then shows none.
        if (url.isNullOrEmpty()) {
            currentArtworkBitmap = null
            return
        }
        serviceScope.launch(Dispatchers.IO) {
            try {
                val imageLoader = ImageLoader(this@StreamPlaybackService)
                // Hardware bitmaps are disabled so the drawable comes back as a software bitmap.
                val request = ImageRequest.Builder(this@StreamPlaybackService)
                    .data(url)
                    .allowHardware(false)
                    .build()
                val result = imageLoader.execute(request)
                if (result is SuccessResult) {
                    // A drawable that is not a BitmapDrawable leaves artwork null.
                    currentArtworkBitmap = (result.drawable as? BitmapDrawable)?.bitmap
                    // Posting goes back to the main thread, where every other notification update
                    // runs.
                    withContext(Dispatchers.Main) { updateNotification() } // refresh notification with the new artwork
                }
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    private fun updateNotification() {
        // Reads the active player directly, not the shared state, which can lag behind the real
        // player.
        val isPlaying = if (isUsingNativePlayer) {
            nativeMediaPlayer?.isPlaying == true
        } else {
            player?.isPlaying == true
        }
        // Once state is IDLE and nothing plays, no notification is posted, so one removed by stop
        // is not brought back.
        if (isPlaying || StreamPlaybackManager.playbackState.value != PlaybackState.IDLE) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            nm?.notify(NOTIFICATION_ID, buildNotification())
        }
    }

    private fun buildNotification(): Notification {
        // Title and artist come from the shared current track, so the text matches what the
        // collectors last saw.
        val track = StreamPlaybackManager.currentTrack.value
        val isPlaying = if (isUsingNativePlayer) {
            nativeMediaPlayer?.isPlaying == true
        } else {
            player?.isPlaying == true
        }

        // Tap intent to open MainActivity
        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            // Tapping the notification reuses an existing activity instance rather than stacking a
            // new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Play/Pause toggle intent
        val playPauseIntent = Intent(this, StreamPlaybackService::class.java).apply {
            action = if (isPlaying) ACTION_PAUSE else ACTION_PLAY
            // keep station info in intent: the first candidate is the station's own URL
            putExtra(EXTRA_STREAM_URL, streamCandidates.firstOrNull() ?: "https://radio.example/")
            putExtra(EXTRA_STATION_NAME, currentStationName)
        }
        // Request codes 0, 1 and 2 keep the three pending intents apart; FLAG_UPDATE_CURRENT
        // replaces the play/pause extras on every rebuild.
        val playPausePendingIntent = PendingIntent.getService(
            this,
            1,
            playPauseIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Stop intent
        val stopIntent = Intent(this, StreamPlaybackService::class.java).apply {
            action = ACTION_STOP
        }
        val stopPendingIntent = PendingIntent.getService(
            this,
            2,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val playPauseIcon = if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        val playPauseTitle = if (isPlaying) "Pausar" else "Reproducir"

        // A play tap after a pause restarts playStream from the first candidate rather than
        // resuming.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(com.example.R.drawable.ic_launcher_foreground)
            .setContentTitle(track.title)
            .setContentText("${track.artist} • $currentStationName")
            .setSubText(currentStationName)
            .setContentIntent(contentIntent)
            .setOngoing(isPlaying) // non-dismissible while playing
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(playPauseIcon, playPauseTitle, playPausePendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Detener", stopPendingIntent)

        // Artwork is optional; the notification is built without a large icon until a load
        // succeeds.
        if (currentArtworkBitmap != null) {
            builder.setLargeIcon(currentArtworkBitmap)
        }

        return builder.build()
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O; on older versions the channel ID is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(com.example.R.string.channel_name_playback)
            val descriptionText = getString(com.example.R.string.channel_desc_playback)
            // Low importance means no sound or pop-up for each rebuild of the notification.
            val importance = NotificationManager.IMPORTANCE_LOW // silent and non-intrusive
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
                setShowBadge(false)
            }
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun acquireLocks() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as? android.os.PowerManager
        // Not reference counted, so one release frees it however many times it was acquired; the
        // timeout, 6 × 60 × 60 × 1000 = 21,600,000 ms, releases it on its own.
        wakeLock = powerManager?.newWakeLock(
            android.os.PowerManager.PARTIAL_WAKE_LOCK,
            "NovaRadio::AudioWakeLock"
        )?.apply {
            setReferenceCounted(false)
            acquire(6 * 60 * 60 * 1000L) // Max 6 hours awake
        }

        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as? android.net.wifi.WifiManager
        // High-performance mode keeps Wi-Fi from throttling while the screen is off.
        wifiLock = wm?.createWifiLock(
            android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF,
            "NovaRadio::AudioWifiLock"
        )?.apply {
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun releaseLocks() {
        try {
            // isHeld is checked because the timed wake lock may already have expired, and
            // releasing a lock not held throws.
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
            if (wifiLock?.isHeld == true) {
                wifiLock?.release()
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Every controller gets the same session; it is null if the player was never built or after
     * onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return mediaSession
    }

    override fun onDestroy() {
        // The collectors and artwork loads end with the service. The IDLE update below still runs.
        serviceScope.coroutineContext.cancelChildren()
        // This launch is posted to the main thread, so the IDLE state is published after onDestroy
        // returns.
        serviceScope.launch {
            StreamPlaybackManager.updatePlaybackState(PlaybackState.IDLE)
        }
        // Released before the session that wraps it; both fields are nulled so later calls see no
        // player.
        player?.release()
        player = null
        releaseNativeMediaPlayer()
        mediaSession?.release()
        mediaSession = null
        releaseLocks()
        super.onDestroy()
    }
}
