/*
 * Bridges the UI to the StreamPlaybackManager singleton. It re-exposes the manager's state flows
 * and forwards every playback action to it for the single POWERMIX_STATION. It also keeps the
 * theme choice in private SharedPreferences and exposes the track history. Property initializers
 * run top to bottom before the init block, so the manager has already been initialised by the time
 * the init block prepares the station.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.example.data.model.NowPlayingTrack
import com.example.data.model.PlaybackState
import com.example.data.model.StreamStation
import com.example.data.model.ThemeMode
import com.example.data.repository.StationRepository
import com.example.service.StreamPlaybackManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * getContext works inside property initializers because the Application is handed to the
     * AndroidViewModel constructor before these initializers run.
     */
    private val stationRepository = StationRepository(getContext())
    /**
     * apply runs init before historyRepository is read from the manager; init is called again in
     * the init block below.
     */
    private val historyRepository = StreamPlaybackManager.apply { init(getContext()) }.historyRepository
    /**
     * This file owner reads and writes only the "theme_mode" key in this preferences file.
     */
    private val prefs = getContext().getSharedPreferences("powermix_settings_pref", Context.MODE_PRIVATE)

    // playback state
    val playbackState: StateFlow<PlaybackState> = StreamPlaybackManager.playbackState
    val currentStation: StateFlow<StreamStation?> = StreamPlaybackManager.currentStation
    val currentTrack: StateFlow<NowPlayingTrack?> = StreamPlaybackManager.currentTrack
    val volume: StateFlow<Float> = StreamPlaybackManager.volume
    val sleepTimerSecondsLeft: StateFlow<Int?> = StreamPlaybackManager.sleepTimerSecondsLeft
    val errorMessage: StateFlow<String?> = StreamPlaybackManager.errorMessage

    // local track history
    val trackHistory: StateFlow<List<NowPlayingTrack>> = historyRepository.history

    // theme mode settings
    private val _themeMode = MutableStateFlow<ThemeMode>(
        try {
            // If a stored name is not a ThemeMode constant, for example "SEPIA", valueOf throws
            // and the catch falls back to AUTO. A missing key also yields AUTO.
            val stored = prefs.getString("theme_mode", ThemeMode.AUTO.name) ?: ThemeMode.AUTO.name
            ThemeMode.valueOf(stored)
        } catch (e: Exception) {
            ThemeMode.AUTO
        }
    )
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    init {
        // Initialise the playback manager and prepare the default station
        StreamPlaybackManager.init(getContext())
        StreamPlaybackManager.prepareStation(getContext(), StationRepository.POWERMIX_STATION)
    }

    private fun getContext(): Context = getApplication<Application>().applicationContext

    fun play() {
        StreamPlaybackManager.playStation(getContext(), StationRepository.POWERMIX_STATION)
    }

    fun togglePlayPause() {
        // From IDLE or ERROR, playback is restarted through playStation; in any other state the
        // manager toggles the current playback itself.
        if (playbackState.value == PlaybackState.IDLE || playbackState.value == PlaybackState.ERROR) {
            play()
        } else {
            StreamPlaybackManager.togglePlayPause(getContext())
        }
    }

    fun stop() {
        StreamPlaybackManager.stop(getContext())
    }

    fun setVolume(vol: Float) {
        StreamPlaybackManager.setVolume(getContext(), vol)
    }

    fun setThemeMode(mode: ThemeMode) {
        // The flow is updated first so the theme switches at once; apply() writes the preference
        // asynchronously.
        _themeMode.value = mode
        prefs.edit().putString("theme_mode", mode.name).apply()
    }

    fun setSleepTimer(minutes: Int) {
        // The minutes value is passed to the manager unchanged, with no range check here.
        StreamPlaybackManager.startSleepTimer(getContext(), minutes)
    }

    fun cancelSleepTimer() {
        StreamPlaybackManager.cancelSleepTimer()
    }

    fun clearHistory() {
        historyRepository.clearHistory()
    }
}
