/*
 * Exposes one fixed station as both the current station and the only entry of the station list,
 * each as a read-only StateFlow backed by a private MutableStateFlow.
 */
package com.example.data.repository

import android.content.Context
import com.example.data.model.StreamStation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class StationRepository(context: Context) {
    companion object {
        val POWERMIX_STATION = StreamStation(
            "powermix_live",
            "PowerMix Live",
            "https://radio.stream.example/",
            "Dance & Electronic Hits",
            "128 kbps",
            "MP3",
            true,
            true,
            "Transmisión oficial de stream.example"
        )
    }

    /**
     * Nothing in this class emits a new value, so collectors see only this station.
     */
    private val _currentStation = MutableStateFlow(POWERMIX_STATION)
    val currentStation: StateFlow<StreamStation> = _currentStation.asStateFlow()

    private val _stations = MutableStateFlow(listOf(POWERMIX_STATION))
    val stations: StateFlow<List<StreamStation>> = _stations.asStateFlow()
}
