/*
 * Builds the app's Material theme. It first turns the chosen ThemeMode into a dark or light flag,
 * then picks a color scheme and wraps the content in MaterialTheme with that scheme and
 * Typography. When dynamic color is requested and the device supports it, the scheme comes from
 * the system. Otherwise one of two fixed schemes built from the Color.kt tokens is used.
 */
package com.example.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.example.data.model.ThemeMode

/**
 * Dark scheme from the obsidian tokens; any role not set here, such as error or the tertiary
 * container roles, keeps the darkColorScheme default.
 */
private val DarkColorScheme = darkColorScheme(
    primary = ElectricCyan,
    onPrimary = Color(0xFF00354E),
    primaryContainer = Color(0xFF004D70),
    onPrimaryContainer = Color(0xFFC2E8FF),
    secondary = SynthIndigo,
    onSecondary = Color(0xFF1E2156),
    secondaryContainer = Color(0xFF353A7A),
    onSecondaryContainer = Color(0xFFE0E0FF),
    tertiary = NeonEmerald,
    background = ObsidianBg,
    onBackground = TextPrimaryDark,
    surface = ObsidianSurface,
    onSurface = TextPrimaryDark,
    surfaceVariant = ObsidianSurfaceVariant,
    onSurfaceVariant = TextSecondaryDark,
    outline = ObsidianBorder
)

/**
 * Light counterpart of the dark scheme, using the porcelain tokens; roles left unset keep the
 * lightColorScheme defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = CyanPrimaryLight,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFC2E8FF),
    onPrimaryContainer = Color(0xFF001E2E),
    secondary = IndigoSecondaryLight,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE0E0FF),
    onSecondaryContainer = Color(0xFF0C0E38),
    tertiary = NeonEmerald,
    background = PorcelainBg,
    onBackground = TextPrimaryLight,
    surface = PorcelainSurface,
    onSurface = TextPrimaryLight,
    surfaceVariant = PorcelainSurfaceVariant,
    onSurfaceVariant = TextSecondaryLight,
    outline = PorcelainBorder
)

@Composable
fun AuraCastTheme(
    themeMode: ThemeMode = ThemeMode.AUTO,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // The system setting is read on every composition, whatever the mode, so AUTO follows system
    // dark-mode changes while DARK and LIGHT ignore them.
    val isSystemInDarkMode = isSystemInDarkTheme()
    val darkTheme = when (themeMode) {
        ThemeMode.AUTO -> isSystemInDarkMode
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
    }
    
    val context = LocalContext.current
    val colorScheme = when {
        // Dynamic schemes need API 31 (S) or later. On an older device with dynamicColor true and
        // DARK mode, this branch is skipped and DarkColorScheme is used.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }
    
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
