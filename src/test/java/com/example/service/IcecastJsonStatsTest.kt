package com.example.service

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

/**
 * Runs in its own surefire execution whose hosts file knows only localhost: the two fixed status
 * endpoints then fail, and the stream host's own endpoint, this test's server, answers.
 */
@RunWith(RobolectricTestRunner::class)
class IcecastJsonStatsTest {
    private var body = ""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/status-json.xsl") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val streamUrl = "http://localhost:${server.address.port}/radio.mp3"

    @After
    fun tearDown() = server.stop(0)

    private fun stats(json: String): IcyMetadataExtractor.ExtractedMetadata? {
        body = json
        return runBlocking { IcyMetadataExtractor.fetchIcecastJsonStats(streamUrl) }
    }

    @Test
    fun failingEndpointsMoveOnToTheNextAndAnArraysFirstSourceIsRead() {
        val stats = stats("""{"icestats":{"source":[
            {"title":"First Artist - First Song","server_name":"One","bitrate":"192","genre":"House"},
            {"title":"Other - Song"}]}}""")!!
        assertEquals(listOf("First Artist", "First Song", "One", "192 kbps", "House"),
            listOf(stats.artist, stats.title, stats.stationName, stats.bitrate, stats.genre))
    }

    @Test
    fun aTitleWithoutAnArtistIsParsedWithTheDefaultArtist() {
        val stats = stats("""{"icestats":{"source":{"yp_currently_playing":"Lonely Title","server_name":"Radio"}}}""")!!
        assertEquals(listOf("Example Radio", "Lonely Title", "Radio"), listOf(stats.artist, stats.title, stats.stationName))
    }
}
