package com.example.ui.theme

import androidx.compose.material3.Typography

/**
 * Material 3's default type scale, which AuraCastTheme hands to MaterialTheme.
 */
val Typography = Typography()
