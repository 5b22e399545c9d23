/*
 * Carries lookup results; each field is null when no source supplied it.
 */
package com.example.data.repository

data class TrackArtworkInfo(
    val artworkUrl: String?,
    val albumName: String?,
    val releaseYear: String?,
    val genre: String?
)
