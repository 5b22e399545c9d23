package com.example.service

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ui.viewmodel.PlayerViewModel
import com.example.waitFor
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL

/** Now playing from the local Icecast and the artwork search stand-in (stubs/servers.sh). */
@RunWith(RobolectricTestRunner::class)
class NowPlayingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val streamTracks = listOf("Nova Pulse - Midnight Signal", "Laser Tide - Neon Harbor", "Various Artists - Static Bloom")

    private fun icecastTitle(): String =
        JSONObject(URL("http://stream.example:8000/status-json.xsl").readText())
            .getJSONObject("icestats").getJSONObject("source").getString("title")

    @Test
    fun pollingGivesIcecastsCurrentTitle() {
        StreamPlaybackManager.updateTrackMetadata("Before", "Polling", "Before - Polling")
        PlayerViewModel(app)
        try {
            waitFor("Icecast's title") {
                val track = StreamPlaybackManager.currentTrack.value
                "${track.artist} - ${track.title}" in streamTracks && "${track.artist} - ${track.title}" == icecastTitle()
            }
        } finally {
            StreamPlaybackManager.stop(app)
        }
    }

    @Test
    fun directIcyReadGivesTheStationAndTheInlineTitle() {
        val metadata = runBlocking { IcyMetadataExtractor.fetchIcyStreamMetadata("http://stream.example:8000/radio.mp3") }!!
        assertEquals("PowerMix Live", metadata.stationName)
        assertEquals("128 kbps", metadata.bitrate)
        assertEquals("Dance & Electronic Hits", metadata.genre)
        assertEquals(true, "${metadata.artist} - ${metadata.title}" in streamTracks)
    }

    @Test
    fun reportedTracksGetTheirArtworkAndDetails() {
        StreamPlaybackManager.init(app)
        fun report(artist: String, title: String) = StreamPlaybackManager.run {
            updateTrackMetadata(artist, title, "$artist - $title")
            waitFor("artwork for $title") { currentTrack.value.title == title && currentTrack.value.artworkUrl != null }
            currentTrack.value
        }
        val itunes = report("Nova Pulse", "Midnight Signal")
        assertEquals("https://itunes.apple.com/artwork/0/600x600bb.jpg", itunes.artworkUrl)
        assertEquals(listOf("Night Frequencies", "2021", "Dance"), listOf(itunes.album, itunes.year, itunes.genre))

        val deezer = report("Laser Tide", "Neon Harbor")
        assertEquals("https://api.deezer.com/cover/1/1000x1000.jpg", deezer.artworkUrl)
        assertEquals("Coastal Lights", deezer.album)
        assertNull(deezer.year)

        // iTunes knows this one under another artist: the title-only search finds it.
        val byTitle = report("Various Artists", "Static Bloom")
        assertEquals("https://itunes.apple.com/artwork/2/600x600bb.jpg", byTitle.artworkUrl)
    }
}
