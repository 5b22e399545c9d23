/*
 * Tests that PlayerViewModel and StreamPlaybackManager share one track history, newest first, and
 * that clearing it also clears what a new TrackHistoryRepository reads. It also tests that an
 * unknown stored theme value is read back as AUTO.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.ThemeMode
import com.example.data.repository.TrackHistoryRepository
import com.example.service.StreamPlaybackManager
import com.example.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun report(viewModel: PlayerViewModel, title: String) {
        StreamPlaybackManager.updateTrackMetadata("History Artist", title, "History Artist - $title")
        // The history updates asynchronously, so report waits until the new title heads the list.
        waitFor("$title in history") { viewModel.trackHistory.value.firstOrNull()?.title == title }
    }

    @Test
    fun managerAndViewModelShareOneHistory() {
        val viewModel = PlayerViewModel(app)
        StreamPlaybackManager.stop(app) // no polled titles in between
        report(viewModel, "First")
        report(viewModel, "Second")
        // The newest track comes first.
        assertEquals(listOf("Second", "First"), viewModel.trackHistory.value.take(2).map { it.title })

        viewModel.clearHistory()
        report(viewModel, "Third")
        assertEquals(listOf("Third"), viewModel.trackHistory.value.map { it.title })
        // A new repository reads the same cleared history, so the history is stored outside the
        // view model.
        assertEquals(listOf("Third"), TrackHistoryRepository(app).history.value.map { it.title })
    }

    @Test
    fun unknownStoredThemeFallsBackToAuto() {
        // commit writes the preference synchronously, before the view model reads it.
        app.getSharedPreferences("powermix_settings_pref", Context.MODE_PRIVATE).edit().putString("theme_mode", "SEPIA").commit()
        assertEquals(ThemeMode.AUTO, PlayerViewModel(app).themeMode.value)
    }
}
