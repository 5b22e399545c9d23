package com.example.service

import org.junit.Assert.assertEquals
import org.junit.Test

class IcyMetadataExtractorTest {
    private fun parse(raw: String) = IcyMetadataExtractor.parseArtistAndTitle(raw, "Station").let { listOf(it.artist, it.title, it.rawTitle) }

    @Test
    fun dividersAreTriedInOrderAndTheFirstSplitWins() {
        // " - " is tried before " – ", wherever each stands.
        assertEquals(listOf("A – B", "C", "A – B - C"), parse("A – B - C"))
        assertEquals(listOf("A", "B - C", "A - B - C"), parse("A - B - C"))
        assertEquals(listOf("Artist", "Song Name", "Artist : Song   Name"), parse("Artist : Song   Name"))
    }

    @Test
    fun fourDigitPrefixIsStrippedButKeptInTheRawTitle() {
        assertEquals(listOf("Artist", "Title", "2026 ~ Artist - Title"), parse("2026 ~ Artist - Title"))
        // Three digits are no prefix: they are the artist.
        assertEquals(listOf("123", "Title", "123 - Title"), parse("123 - Title"))
    }

    @Test
    fun withoutADividerTheDefaultArtistStandsIn() {
        assertEquals(listOf("Station", "Just A Title", "Just A Title"), parse("Just A Title"))
        // One side empty: no split, the whole string is the title.
        assertEquals(listOf("Station", "Title -", "Title -"), parse("Title - "))
    }

    @Test
    fun blankInputGivesTheLivePlaceholder() {
        assertEquals(listOf("Station", "Transmisión en Vivo", "   "), parse("   "))
    }
}
