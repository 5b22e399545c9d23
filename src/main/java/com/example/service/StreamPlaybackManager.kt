/*
 * Holds the app-wide playback state as read-only flows and forwards play, pause, stop and volume
 * commands to StreamPlaybackService as intents, updating the flows at once rather than waiting for
 * the service. Choosing or playing a station restarts a single background poller that reads
 * Icecast stats right away and then every 10 seconds; each non-blank result goes through
 * updateTrackMetadata, which shows the track and then looks up artwork and records history in a
 * coroutine. A sleep timer counts down each second, fades the volume over its last 30 seconds,
 * pauses, and restores the pre-fade volume when it ends or is cancelled. init must run before
 * artwork lookups can succeed; every entry point that takes a Context except pause, stop and
 * setVolume calls it.
 */
package com.example.service

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.example.data.model.NowPlayingTrack
import com.example.data.model.PlaybackState
import com.example.data.model.StreamStation
import com.example.data.repository.ArtworkRepository
import com.example.data.repository.StationRepository
import com.example.data.repository.TrackHistoryRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Global singleton to coordinate playback state, manage sleep timers,
 * and execute artwork/history sync.
 */
object StreamPlaybackManager {
    /**
     * Main-dispatched, so the timer and artwork coroutines write the flows on the main thread; no
     * shown method cancels this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    // State Flows
    private val _playbackState = MutableStateFlow(PlaybackState.IDLE)
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()

    /**
     * The nullable type lets togglePlayPause and resume return without doing anything when no
     * station is set.
     */
    private val _currentStation = MutableStateFlow<StreamStation?>(StationRepository.POWERMIX_STATION)
    val currentStation: StateFlow<StreamStation?> = _currentStation.asStateFlow()

    /**
     * The starting placeholder has no artworkUrl, so the first real track with the same artist and
     * title still gets a lookup.
     */
    private val _currentTrack = MutableStateFlow(
        NowPlayingTrack(
            artist = "Demo Radio",
            title = "demoradio.example",
            rawTitle = "Demo Radio - demoradio.example"
        )
    )
    val currentTrack: StateFlow<NowPlayingTrack> = _currentTrack.asStateFlow()

    private val _volume = MutableStateFlow(1.0f)
    val volume: StateFlow<Float> = _volume.asStateFlow()

    private val _sleepTimerSecondsLeft = MutableStateFlow<Int?>(null)
    val sleepTimerSecondsLeft: StateFlow<Int?> = _sleepTimerSecondsLeft.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Each start method cancels the previous job before storing a new one, so at most one timer
     * and one poller run at a time.
     */
    private var sleepTimerJob: Job? = null
    private var metadataPollingJob: Job? = null

    private lateinit var artworkRepository: ArtworkRepository
    lateinit var historyRepository: TrackHistoryRepository
        private set

    fun init(context: Context) {
        // Both repositories are set together, so checking one covers both; the application context
        // keeps the history repository from holding an Activity.
        if (!::artworkRepository.isInitialized) {
            artworkRepository = ArtworkRepository()
            historyRepository = TrackHistoryRepository(context.applicationContext)
        }
    }

    /**
     * Only selects the station and starts polling; playback state and the service are left
     * untouched.
     */
    fun prepareStation(context: Context, station: StreamStation) {
        init(context)
        _currentStation.value = station
        _errorMessage.value = null
        startMetadataPolling(station.streamUrl, station.name)
    }

    fun playStation(context: Context, station: StreamStation) {
        init(context)
        _currentStation.value = station
        _errorMessage.value = null
        _playbackState.value = PlaybackState.CONNECTING

        // Immediately sync initial text metadata placeholder
        _currentTrack.value = NowPlayingTrack(
            artist = station.name,
            title = "Conectando al stream…",
            rawTitle = "${station.name} - Conectando al stream…"
        )

        // The stream URL and station name go to the service as extras; startForegroundService is
        // used because the service is expected to run in the foreground while playing.
        val intent = Intent(context, StreamPlaybackService::class.java).apply {
            action = StreamPlaybackService.ACTION_PLAY
            putExtra(StreamPlaybackService.EXTRA_STREAM_URL, station.streamUrl)
            putExtra(StreamPlaybackService.EXTRA_STATION_NAME, station.name)
        }
        ContextCompat.startForegroundService(context, intent)
        
        // Start polling Icecast metadata for the station as well
        startMetadataPolling(station.streamUrl, station.name)
    }

    fun togglePlayPause(context: Context) {
        // Every state other than PLAYING, including CONNECTING and ERROR, leads to a fresh play
        // request.
        if (_playbackState.value == PlaybackState.PLAYING) {
            pause(context)
        } else {
            // If not playing, trigger a play request for the active station
            val station = _currentStation.value ?: return
            playStation(context, station)
        }
    }

    fun pause(context: Context) {
        val intent = Intent(context, StreamPlaybackService::class.java).apply {
            action = StreamPlaybackService.ACTION_PAUSE
        }
        context.startService(intent)
        // Set without waiting for the service; metadata polling keeps running while paused.
        _playbackState.value = PlaybackState.PAUSED
    }

    fun resume(context: Context) {
        val station = _currentStation.value ?: return
        playStation(context, station)
    }

    fun stop(context: Context) {
        metadataPollingJob?.cancel()
        // A running sleep timer ends with playback, so it pauses nothing later.
        cancelSleepTimer()
        val intent = Intent(context, StreamPlaybackService::class.java).apply {
            action = StreamPlaybackService.ACTION_STOP
        }
        context.startService(intent)
        // IDLE tells a finishing sleep timer to only store its restored volume instead of sending
        // the service an intent.
        _playbackState.value = PlaybackState.IDLE
    }

    fun setVolume(context: Context, newVolume: Float) {
        // For example, 1.4 becomes 1.0 and -0.2 becomes 0.0, and the clamped value is what the
        // service receives.
        _volume.value = newVolume.coerceIn(0f, 1f)
        val intent = Intent(context, StreamPlaybackService::class.java).apply {
            action = StreamPlaybackService.ACTION_SET_VOLUME
            putExtra(StreamPlaybackService.EXTRA_VOLUME, _volume.value)
        }
        context.startService(intent)
    }

    fun updatePlaybackState(state: PlaybackState) {
        _playbackState.value = state
    }

    fun setPlaybackError(message: String) {
        // The message is stored before the state changes to ERROR; playStation and prepareStation
        // clear it again.
        _errorMessage.value = message
        _playbackState.value = PlaybackState.ERROR
    }

    fun updateTrackFromIcy(rawMetadata: String, defaultStationName: String) {
        val parsed = IcyMetadataExtractor.parseArtistAndTitle(rawMetadata, defaultStationName)
        updateTrackMetadata(parsed.artist, parsed.title, parsed.rawTitle)
    }

    fun updateTrackMetadata(artist: String, title: String, rawTitle: String) {
        val cleanArtist = artist.trim()
        val cleanTitle = title.trim()
        // Blank artist or title, even after trimming, leaves the current track as it is.
        if (cleanArtist.isEmpty() || cleanTitle.isEmpty()) return
        
        // Prevent duplicate lookups for a track that already has artwork
        val currentTrack = _currentTrack.value
        // The comparison ignores case, and only a track that already has artwork is skipped, so a
        // track whose lookup failed is looked up again on each poll.
        if (currentTrack.artist.equals(cleanArtist, ignoreCase = true) &&
            currentTrack.title.equals(cleanTitle, ignoreCase = true) &&
            currentTrack.artworkUrl != null
        ) {
            return
        }

        // The fresh timestamp makes this instance differ from any earlier one, which the check
        // before the artwork assignment relies on.
        val baseTrack = NowPlayingTrack(
            artist = cleanArtist,
            title = cleanTitle,
            rawTitle = rawTitle,
            timestamp = System.currentTimeMillis()
        )
        _currentTrack.value = baseTrack

        // Resolve artwork and album details, then record the track in history
        scope.launch {
            try {
                // If init has not run, reading the lateinit repository throws; the catch below
                // handles that like a failed lookup.
                val artworkInfo = artworkRepository.getArtwork(cleanArtist, cleanTitle)
                val updatedTrack = baseTrack.copy(
                    artworkUrl = artworkInfo.artworkUrl,
                    album = artworkInfo.albumName,
                    year = artworkInfo.releaseYear,
                    genre = artworkInfo.genre
                )
                // A lookup that ends after a newer track has arrived leaves that track showing.
                if (_currentTrack.value == baseTrack) _currentTrack.value = updatedTrack
                if (::historyRepository.isInitialized) {
                    historyRepository.addTrack(updatedTrack)
                }
            } catch (e: Exception) {
                // On any failure the track is still recorded, without artwork fields, and the
                // plain baseTrack stays on screen.
                if (::historyRepository.isInitialized) {
                    historyRepository.addTrack(baseTrack)
                }
            }
        }
    }

    private fun startMetadataPolling(streamUrl: String, stationName: String) {
        metadataPollingJob?.cancel()
        // Network reads run on IO, and each update switches back to Main, so _currentTrack is only
        // ever read and written there.
        metadataPollingJob = scope.launch(Dispatchers.IO) {
            // Fetch the current track from the Icecast JSON stats right away
            val initialStats = IcyMetadataExtractor.fetchIcecastJsonStats(streamUrl)
            if (initialStats != null && initialStats.title.isNotBlank()) {
                withContext(Dispatchers.Main) {
                    updateTrackMetadata(initialStats.artist, initialStats.title, initialStats.rawTitle)
                }
            }
            
            // Then poll the stats every 10 seconds
            while (isActive) {
                // delay is the cancellation point, so a replaced or stopped poller ends here.
                delay(10000)
                val stats = IcyMetadataExtractor.fetchIcecastJsonStats(streamUrl)
                if (stats != null && stats.title.isNotBlank()) {
                    withContext(Dispatchers.Main) {
                        updateTrackMetadata(stats.artist, stats.title, stats.rawTitle)
                    }
                }
            }
        }
    }

    fun startSleepTimer(context: Context, minutes: Int) {
        sleepTimerJob?.cancel()
        // Zero or negative minutes cancels any running timer and clears the countdown.
        if (minutes <= 0) {
            _sleepTimerSecondsLeft.value = null
            return
        }
        // For example, 2 minutes gives 120 ticks of one second each; the fade covers ticks 30 down
        // to 1.
        var secondsRemaining = minutes * 60
        _sleepTimerSecondsLeft.value = secondsRemaining
        
        var volumeBeforeFade: Float? = null
        sleepTimerJob = scope.launch {
            while (secondsRemaining > 0) {
                delay(1000)
                secondsRemaining--
                _sleepTimerSecondsLeft.value = secondsRemaining
                
                // Fade the volume out over the last 30 seconds
                if (secondsRemaining in 1..30) {
                    // Saved once, at the first fade tick; a timer cancelled before then has
                    // nothing to restore.
                    if (volumeBeforeFade == null) volumeBeforeFade = _volume.value
                    // Each tick scales the already faded volume, so the drop compounds: from 1.0,
                    // tick 30 gives 1.0, tick 29 gives about 0.967 and tick 28 about 0.902, with
                    // 0.05 as the lowest value.
                    val fadingVolume = (_volume.value * (secondsRemaining.toFloat() / 30f)).coerceAtLeast(0.05f)
                    setVolume(context, fadingVolume)
                }
            }
            _sleepTimerSecondsLeft.value = null
            // Pause playback once the timer runs out
            pause(context)
        }
        // Ended or cancelled, the timer undoes its fade so the next play is not almost silent. A
        // stopped service only gets it stored, rather than being started again for it.
        sleepTimerJob?.invokeOnCompletion {
            // When the timer runs out, pause has already set PAUSED, so the saved volume is sent
            // to the service.
            volumeBeforeFade?.let {
                if (_playbackState.value == PlaybackState.IDLE) _volume.value = it else setVolume(context, it)
            }
        }
    }

    fun cancelSleepTimer() {
        sleepTimerJob?.cancel()
        // Cleared at once; the volume is restored separately by the completion handler once the
        // cancelled job finishes.
        _sleepTimerSecondsLeft.value = null
    }
}
