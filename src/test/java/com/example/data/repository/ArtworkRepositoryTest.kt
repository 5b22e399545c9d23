package com.example.data.repository

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.URLDecoder

/** ArtworkRepository with an OkHttpClient aimed at this test's server, which answers per service. */
@RunWith(RobolectricTestRunner::class)
class ArtworkRepositoryTest {
    private val requests = mutableListOf<String>()
    private val answers = mutableMapOf<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val request = URLDecoder.decode(exchange.requestURI.toString(), "UTF-8")
            synchronized(requests) { requests += request }
            val bytes = (answers[exchange.requestURI.path] ?: "{}").toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    // Each request goes to this server, with the service's host as the first path segment.
    private val repository = ArtworkRepository(OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url
        chain.proceed(chain.request().newBuilder().url(url.newBuilder().scheme("http").host("127.0.0.1")
            .port(server.address.port).encodedPath("/${url.host}${url.encodedPath}").build()).build())
    }.build())

    @After
    fun tearDown() = server.stop(0)

    private fun artwork(artist: String, title: String) = runBlocking { repository.getArtwork(artist, title) }

    @Test
    fun titleIsCleanedBeforeTheSearchAndAHitIsCached() {
        answers["/itunes.apple.com/search"] = """{"resultCount":1,"results":[{"artworkUrl100":"https://art/1/100x100bb.jpg",
            "collectionName":"Album","releaseDate":"2011-05-09T07:00:00Z","primaryGenreName":"Pop"}]}"""
        val info = artwork("Artist", "1930 ~ Song [Live] (Club Remix) 12")
        assertEquals(TrackArtworkInfo("https://art/1/600x600bb.jpg", "Album", "2011", "Pop"), info)
        assertEquals(listOf("/itunes.apple.com/search?term=Artist Song&media=music&entity=song&limit=1"), requests)

        assertEquals(info, artwork("ARTIST ", "1930 ~ song [live] (club remix) 12"))
        assertEquals(1, requests.size)
    }

    @Test
    fun streamPlaceholdersAreCachedEmptyWithoutARequest() {
        assertEquals(TrackArtworkInfo(null, null, null, null), artwork("PowerMix Live", "Connecting to stream…"))
        assertEquals(emptyList<String>(), requests)
    }

    @Test
    fun aResultWithoutArtworkIsDiscardedForTheNextService() {
        answers["/itunes.apple.com/search"] = """{"resultCount":1,"results":[{"collectionName":"No Cover"}]}"""
        answers["/api.deezer.com/search"] = """{"data":[{"album":{"title":"Deezer Album","cover_big":"https://cover/big.jpg"}}]}"""
        assertEquals(TrackArtworkInfo("https://cover/big.jpg", "Deezer Album", null, null), artwork("Artist", "Song"))
        assertEquals(listOf("/itunes.apple.com/search", "/api.deezer.com/search"), requests.map { it.substringBefore('?') })
    }
}
