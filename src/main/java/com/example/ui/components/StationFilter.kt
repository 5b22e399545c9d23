/*
 * Declares the three station filter values: ALL, FAVORITES and CUSTOM.
 */
package com.example.ui.components

enum class StationFilter {
    ALL, FAVORITES, CUSTOM
}
