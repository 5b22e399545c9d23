package com.example.data.model

/**
 * Represents a radio station / stream endpoint.
 *
 * @property id Unique identifier for the station
 * @property name Human readable station name
 * @property streamUrl Audio stream URL
 * @property genre The genre of the stream
 * @property bitrate The bitrate of the stream (e.g., "128 kbps")
 * @property codec The audio codec (e.g., "MP3")
 * @property isCustomNode Flag to track if it was user-added
 */
data class StreamStation(
    val id: String,
    val name: String,
    val streamUrl: String,
    val genre: String = "Icecast Stream",
    val bitrate: String = "128 kbps",
    val codec: String = "MP3",
    val isCustomNode: Boolean = false,
    val isFavorite: Boolean = false,
    val description: String = ""
)
