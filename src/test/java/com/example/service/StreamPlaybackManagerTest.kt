/*
 * Tests StreamPlaybackManager's shared state, which persists across calls because the manager is a
 * single object: track metadata updates, the sleep timer and its volume fade. The timer's ticks
 * are posted to the main looper, so each test advances Robolectric's clock with idleFor and then
 * reads the manager's state flows. The sleep timer counts down in seconds, lowers the volume over
 * its last thirty seconds, and pauses at zero. After the pause or a cancel, the volume from before
 * the fade is sent back to the service as an intent extra.
 */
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
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StreamPlaybackManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun blankOrRepeatedMetadataIsIgnored() {
        StreamPlaybackManager.init(app)
        // Known to the artwork stand-in (stubs/catalogue.json), so its artwork resolves.
        StreamPlaybackManager.updateTrackMetadata(" Nova Pulse ", "Midnight Signal", "Nova Pulse - Midnight Signal")
        // Artwork is resolved asynchronously after the update, so the test polls until it appears
        // rather than asserting right away.
        waitFor("artwork") { StreamPlaybackManager.currentTrack.value.artworkUrl != null }
        val resolved = StreamPlaybackManager.currentTrack.value
        // The padded artist " Nova Pulse " is stored trimmed.
        assertEquals("Nova Pulse", resolved.artist)

        // Same artist and title differing only in case, with a different raw string, counts as a
        // repeat.
        StreamPlaybackManager.updateTrackMetadata("nova pulse", "MIDNIGHT SIGNAL", "again")
        StreamPlaybackManager.updateTrackMetadata("  ", "Title", "blank artist")
        StreamPlaybackManager.updateTrackMetadata("Artist", "", "blank title")
        // assertSame checks identity, so it passes only if none of the three calls above replaced
        // the current track with a new object.
        assertSame(resolved, StreamPlaybackManager.currentTrack.value)
    }

    @Test
    fun zeroMinutesCancelsTheTimer() {
        // The state is set to PLAYING so that a pause by the timer would show up in the final
        // assertion.
        StreamPlaybackManager.updatePlaybackState(PlaybackState.PLAYING)
        StreamPlaybackManager.startSleepTimer(app, 15)
        // 15 minutes is 15 × 60 = 900 seconds.
        assertEquals(900, StreamPlaybackManager.sleepTimerSecondsLeft.value)
        StreamPlaybackManager.startSleepTimer(app, 0)
        assertNull(StreamPlaybackManager.sleepTimerSecondsLeft.value)
        // Sixteen minutes runs past where the 15-minute timer would have ended, proving no tick is
        // still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
        assertEquals(PlaybackState.PLAYING, StreamPlaybackManager.playbackState.value)
    }

    /** Plays at 0.8 with a one-minute sleep timer, whose ticks the returned looper runs. */
    private fun playWithAOneMinuteTimer(): ShadowLooper {
        // The volume is set before the timer starts so the fade has a known base of 0.8.
        StreamPlaybackManager.setVolume(app, 0.8f)
        StreamPlaybackManager.updatePlaybackState(PlaybackState.PLAYING)
        StreamPlaybackManager.startSleepTimer(app, 1)
        return shadowOf(Looper.getMainLooper())
    }

    @Test
    fun theTimerFadesOverTheLastThirtySecondsThenPauses() {
        val looper = playWithAOneMinuteTimer()

        looper.idleFor(Duration.ofSeconds(30))
        // After 30 of 60 seconds, 30 are left and the fade has not begun, so the volume is still
        // 0.8.
        assertEquals(30, StreamPlaybackManager.sleepTimerSecondsLeft.value)
        assertEquals(0.8f, StreamPlaybackManager.volume.value, 0.001f)

        looper.idleFor(Duration.ofSeconds(1))
        // One second into the fade, with 29 seconds left, the volume is 0.8 × 29/30 ≈ 0.773.
        assertEquals(0.8f * 29 / 30, StreamPlaybackManager.volume.value, 0.001f)
        looper.idleFor(Duration.ofSeconds(28))
        val faded = StreamPlaybackManager.volume.value
        // With one second left, the volume is small but above zero, and playback has not yet
        // paused.
        assertTrue("$faded", faded in 0.05f..0.06f)
        assertEquals(PlaybackState.PLAYING, StreamPlaybackManager.playbackState.value)

        looper.idleFor(Duration.ofSeconds(1))
        // At the sixtieth second the countdown clears to null and playback pauses.
        assertNull(StreamPlaybackManager.sleepTimerSecondsLeft.value)
        assertEquals(PlaybackState.PAUSED, StreamPlaybackManager.playbackState.value)
        // After the pause, the volume from before the fade goes back, for the next play.
        val sent = generateSequence { shadowOf(app).nextStartedService }.toList()
        // Draining every started intent in order shows that the pause goes out before the intent
        // carrying the restored volume.
        assertEquals(StreamPlaybackService.ACTION_PAUSE, sent[sent.size - 2].action)
        assertEquals(0.8f, sent.last().getFloatExtra(StreamPlaybackService.EXTRA_VOLUME, 0f), 0.001f)
        assertEquals(0.8f, StreamPlaybackManager.volume.value, 0.001f)
    }

    @Test
    fun cancellingDuringTheFadePutsTheVolumeBack() {
        val looper = playWithAOneMinuteTimer()
        // At 45 seconds the timer is 15 seconds into its fade.
        looper.idleFor(Duration.ofSeconds(45))
        StreamPlaybackManager.cancelSleepTimer()
        // idle runs whatever the cancel posted to the main looper.
        looper.idle()
        assertEquals(0.8f, StreamPlaybackManager.volume.value, 0.001f)
        // The restored volume must reach the service as well, not only the manager's flow.
        assertEquals(0.8f, lastStartedService(app).getFloatExtra(StreamPlaybackService.EXTRA_VOLUME, 0f), 0.001f)
    }
}
