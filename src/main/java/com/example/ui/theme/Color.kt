/*
 * Defines the fixed color tokens used by the dark and light schemes in the theme file, grouped by
 * scheme; Compose colors are built from 32-bit ARGB literals.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Tactical Obsidian Design Dark tokens
val ObsidianBg = Color(0xFF090C12)
val ObsidianSurface = Color(0xFF111622)
val ObsidianSurfaceVariant = Color(0xFF182030)
val ObsidianBorder = Color(0xFF222D42)
/**
 * ElectricCyanDim and CyanPrimaryLight hold the same value but are separate constants, so editing
 * one does not change the other.
 */
val ElectricCyan = Color(0xFF38BDF8)
val ElectricCyanDim = Color(0xFF0284C7)
val SynthIndigo = Color(0xFF818CF8)
val NeonEmerald = Color(0xFF10B981)
val CoralWarning = Color(0xFFF43F5E)
val TextPrimaryDark = Color(0xFFF1F5F9)
val TextSecondaryDark = Color(0xFF94A3B8)
val TextTertiaryDark = Color(0xFF64748B)

// Tactile Porcelain Light tokens
val PorcelainBg = Color(0xFFF8FAFC)
val PorcelainSurface = Color(0xFFFFFFFF)
val PorcelainSurfaceVariant = Color(0xFFF1F5F9)
val PorcelainBorder = Color(0xFFE2E8F0)
val CyanPrimaryLight = Color(0xFF0284C7) // Dimmer clean electric cyan
val IndigoSecondaryLight = Color(0xFF4F46E5)
val TextPrimaryLight = Color(0xFF0F172A)
val TextSecondaryLight = Color(0xFF475569)
val TextTertiaryLight = Color(0xFF94A3B8)
