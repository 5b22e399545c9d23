package com.example.service

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.PlaybackState
import com.example.lastStartedService
import com.example.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StreamPlaybackManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun blankOrRepeatedMetadataIsIgnored() {
        StreamPlaybackManager.init(app)
        // Known to the artwork stand-in (stubs/catalogue.json), so its artwork resolves.
        StreamPlaybackManager.updateTrackMetadata(" Nova Pulse ", "Midnight Signal", "Nova Pulse - Midnight Signal")
        waitFor("artwork") { StreamPlaybackManager.currentTrack.value.artworkUrl != null }
        val resolved = StreamPlaybackManager.currentTrack.value
        assertEquals("Nova Pulse", resolved.artist)

        StreamPlaybackManager.updateTrackMetadata("nova pulse", "MIDNIGHT SIGNAL", "again")
        StreamPlaybackManager.updateTrackMetadata("  ", "Title", "blank artist")
        StreamPlaybackManager.updateTrackMetadata("Artist", "", "blank title")
        assertSame(resolved, StreamPlaybackManager.currentTrack.value)
    }

    @Test
    fun zeroMinutesCancelsTheTimer() {
        StreamPlaybackManager.updatePlaybackState(PlaybackState.PLAYING)
        StreamPlaybackManager.startSleepTimer(app, 15)
        assertEquals(900, StreamPlaybackManager.sleepTimerSecondsLeft.value)
        StreamPlaybackManager.startSleepTimer(app, 0)
        assertNull(StreamPlaybackManager.sleepTimerSecondsLeft.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
        assertEquals(PlaybackState.PLAYING, StreamPlaybackManager.playbackState.value)
    }

    @Test
    fun theTimerFadesOverTheLastThirtySecondsThenPauses() {
        val looper = shadowOf(Looper.getMainLooper())
        StreamPlaybackManager.setVolume(app, 0.8f)
        StreamPlaybackManager.updatePlaybackState(PlaybackState.PLAYING)
        StreamPlaybackManager.startSleepTimer(app, 1)

        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(30, StreamPlaybackManager.sleepTimerSecondsLeft.value)
        assertEquals(0.8f, StreamPlaybackManager.volume.value, 0.001f)

        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(0.8f * 29 / 30, StreamPlaybackManager.volume.value, 0.001f)
        looper.idleFor(Duration.ofSeconds(28))
        val faded = StreamPlaybackManager.volume.value
        assertTrue("$faded", faded in 0.05f..0.06f)
        assertEquals(PlaybackState.PLAYING, StreamPlaybackManager.playbackState.value)

        looper.idleFor(Duration.ofSeconds(1))
        assertNull(StreamPlaybackManager.sleepTimerSecondsLeft.value)
        assertEquals(PlaybackState.PAUSED, StreamPlaybackManager.playbackState.value)
        assertEquals(StreamPlaybackService.ACTION_PAUSE, lastStartedService(app).action)
    }
}
