package com.example.data.model

/**
 * Theme mode selection strategy.
 */
enum class ThemeMode {
    /**
     * Moving an entry changes its ordinal and its position in entries().
     */
    AUTO,
    DARK,
    LIGHT
}
