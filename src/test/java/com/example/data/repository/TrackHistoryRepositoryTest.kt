package com.example.data.repository

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.NowPlayingTrack
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackHistoryRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repository = TrackHistoryRepository(app)

    private fun track(artist: String, title: String, artworkUrl: String? = null, album: String? = null, timestamp: Long = 1L) =
        NowPlayingTrack(artist, title, "$artist - $title", album = album, artworkUrl = artworkUrl, timestamp = timestamp)

    @Test
    fun theNewestIsNotRepeatedAndARepeatOnlyFillsInMissingArtwork() {
        repository.addTrack(track("Artist", "Song", album = "Old Album", timestamp = 1))
        repository.addTrack(track("ARTIST", "song", timestamp = 2))
        assertEquals(listOf(track("Artist", "Song", album = "Old Album", timestamp = 1)), repository.history.value)

        repository.addTrack(track("artist", "SONG", artworkUrl = "https://art", timestamp = 3))
        assertEquals(listOf(track("Artist", "Song", "https://art", "Old Album", timestamp = 1)), repository.history.value)
        repository.addTrack(track("Artist", "Song", artworkUrl = "https://other", album = "New", timestamp = 4))
        assertEquals("https://art", repository.history.value.single().artworkUrl)
    }

    @Test
    fun connectingTitlesAndBlankNamesAreRefused() {
        repository.addTrack(track("Station", "Connecting to stream…"))
        repository.addTrack(track("Station", "now CONNECTING"))
        repository.addTrack(track(" ", "Song"))
        repository.addTrack(track("Artist", ""))
        assertEquals(emptyList<NowPlayingTrack>(), repository.history.value)
    }

    @Test
    fun atMostFiftyNewestFirst() {
        (1..51).forEach { repository.addTrack(track("Artist", "Song $it")) }
        assertEquals(50, repository.history.value.size)
        assertEquals("Song 51", repository.history.value.first().title)
        assertEquals("Song 2", repository.history.value.last().title)
    }

    @Test
    fun savedListLoadsBackAndACorruptedOneLoadsEmpty() {
        val full = NowPlayingTrack("Artist", "Song", "raw", "Album", "https://art", "2020", "Pop", 42L)
        repository.addTrack(track("Other", "Track"))
        repository.addTrack(full)
        assertEquals(listOf(full, track("Other", "Track")), TrackHistoryRepository(app).history.value)

        app.getSharedPreferences("auracast_history_pref", Context.MODE_PRIVATE).edit()
            .putString("track_history_json", """[{"artist":"A","title":"B"},{"title":"no artist"}]""").commit()
        assertEquals(emptyList<NowPlayingTrack>(), TrackHistoryRepository(app).history.value)
    }
}
