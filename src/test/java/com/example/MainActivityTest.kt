package com.example

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.PlaybackState
import com.example.data.model.ThemeMode
import com.example.service.StreamPlaybackManager
import com.example.service.StreamPlaybackService
import com.example.ui.viewmodel.PlayerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The screen's jobs, tapped through MainActivity with the real PlayerViewModel. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun tap(tag: String) {
        composeRule.onNodeWithTag(tag).performScrollTo().performClick()
        composeRule.waitForIdle()
    }

    /** The last intent the app sent to StreamPlaybackService. */
    private fun lastServiceIntent(): Intent {
        val last = lastStartedService(app)
        assertEquals(StreamPlaybackService::class.java.name, last.component!!.className)
        return last
    }

    @Test
    fun startShowsTheStation() {
        composeRule.onNodeWithTag("station_name").assert(hasText("PowerMix Live"))
    }

    @Test
    fun playThenPause() {
        StreamPlaybackManager.updatePlaybackState(PlaybackState.IDLE)
        tap("play_pause_btn")
        assertEquals(PlaybackState.CONNECTING, StreamPlaybackManager.playbackState.value)
        val play = lastServiceIntent()
        assertEquals(StreamPlaybackService.ACTION_PLAY, play.action)
        assertEquals("https://radio.stream.example/", play.getStringExtra(StreamPlaybackService.EXTRA_STREAM_URL))
        composeRule.onNodeWithTag("playback_state").assert(hasText("Conectando…"))

        // The service reports PLAYING; the button then pauses.
        StreamPlaybackManager.updatePlaybackState(PlaybackState.PLAYING)
        composeRule.onNodeWithText("Pausar").assertExists()
        tap("play_pause_btn")
        assertEquals(PlaybackState.PAUSED, StreamPlaybackManager.playbackState.value)
        assertEquals(StreamPlaybackService.ACTION_PAUSE, lastServiceIntent().action)
    }

    @Test
    fun stop() {
        StreamPlaybackManager.updatePlaybackState(PlaybackState.PLAYING)
        tap("stop_btn")
        assertEquals(PlaybackState.IDLE, StreamPlaybackManager.playbackState.value)
        assertEquals(StreamPlaybackService.ACTION_STOP, lastServiceIntent().action)
        composeRule.onNodeWithTag("playback_state").assert(hasText("Detenido"))
    }

    @Test
    fun volume() {
        composeRule.onNodeWithTag("volume_slider").performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        composeRule.waitForIdle()
        assertEquals(0.3f, StreamPlaybackManager.volume.value, 0.001f)
        val intent = lastServiceIntent()
        assertEquals(StreamPlaybackService.ACTION_SET_VOLUME, intent.action)
        assertEquals(0.3f, intent.getFloatExtra(StreamPlaybackService.EXTRA_VOLUME, -1f), 0.001f)
    }

    @Test
    fun sleepTimerSetThenCancelled() {
        tap("sleep_timer_btn")
        composeRule.onNodeWithTag("sleep_preset_15_btn").performClick()
        composeRule.waitForIdle()
        val left = StreamPlaybackManager.sleepTimerSecondsLeft.value!!
        assertTrue("$left", left in 890..900)
        composeRule.onNodeWithTag("sleep_timer_btn").assert(hasText("Temporizador: 1", substring = true))

        tap("sleep_timer_btn")
        composeRule.onNodeWithText("Cancelar Temporizador").performClick()
        composeRule.waitForIdle()
        assertNull(StreamPlaybackManager.sleepTimerSecondsLeft.value)
        composeRule.onNodeWithTag("sleep_timer_btn").assert(hasText("Temporizador"))
    }

    @Test
    fun themeIsKeptAfterRecreate() {
        tap("theme_dark_btn")
        composeRule.activityRule.scenario.recreate()
        composeRule.onNodeWithTag("theme_dark_btn").assertIsSelected()
        // A new view model, as after a restart, reads the saved choice.
        assertEquals(ThemeMode.DARK, PlayerViewModel(app).themeMode.value)
    }

    @Test
    fun copyPutsArtistAndTitleOnTheClipboard() {
        composeRule.waitForIdle()
        val track = StreamPlaybackManager.currentTrack.value
        tap("copy_track_btn")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("${track.artist} - ${track.title}", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Copiado al portapapeles", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clearHistory() {
        StreamPlaybackManager.updateTrackMetadata("Screen Artist", "Screen Title", "Screen Artist - Screen Title")
        waitFor("the track in history") {
            StreamPlaybackManager.historyRepository.history.value.any { it.title == "Screen Title" }
        }
        composeRule.onNodeWithText("Screen Artist – Screen Title").assertExists()
        tap("clear_history_btn")
        assertTrue(StreamPlaybackManager.historyRepository.history.value.isEmpty())
        composeRule.onNodeWithText("Screen Artist – Screen Title").assertDoesNotExist()
    }

}
