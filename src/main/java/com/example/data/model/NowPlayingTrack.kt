package com.example.data.model

/**
 * Represents the information of the currently playing track.
 *
 * @property artist The name of the artist
 * @property title The title of the track
 * @property rawTitle The raw unparsed title
 * @property album The album name, if known
 * @property artworkUrl The URL of the album artwork cover
 * @property year The release year
 * @property genre The genre of the track
 * @property timestamp When the track entry was created
 */
data class NowPlayingTrack(
    val artist: String,
    val title: String,
    val rawTitle: String,
    val album: String? = null,
    val artworkUrl: String? = null,
    val year: String? = null,
    val genre: String? = null,
    val timestamp: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Placeholder shown before any metadata arrives. The station name fills the artist slot,
         * and rawTitle joins both as "artist - title". Timestamp defaults to creation time.
         */
        fun initial(stationName: String) = NowPlayingTrack(
            artist = stationName,
            title = "Connecting to stream…",
            rawTitle = "$stationName - Connecting to stream…"
        )
    }
}
