/*
 * Hosts the player UI in one activity: it keeps a PlayerViewModel, draws edge to edge, and renders
 * PlayerScreen inside AuraCastTheme, whose mode follows the view model's theme setting.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.example.ui.screens.PlayerScreen
import com.example.ui.theme.AuraCastTheme
import com.example.ui.viewmodel.PlayerViewModel

class MainActivity : ComponentActivity() {
    /**
     * Scoped to this activity, so the same instance survives configuration changes such as
     * rotation.
     */
    private val playerViewModel: PlayerViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Collecting as state recomposes the theme whenever themeMode emits a new value.
            val themeMode by playerViewModel.themeMode.collectAsState()
            AuraCastTheme(themeMode = themeMode) {
                PlayerScreen(
                    viewModel = playerViewModel,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}
