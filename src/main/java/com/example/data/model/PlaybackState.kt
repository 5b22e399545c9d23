package com.example.data.model

/**
 * Current playback state of the radio player.
 */
enum class PlaybackState {
    /**
     * Reordering entries changes their ordinal values and the order of entries().
     */
    IDLE,
    CONNECTING,
    BUFFERING,
    PLAYING,
    PAUSED,
    ERROR
}
