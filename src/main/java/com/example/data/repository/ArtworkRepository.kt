/*
 * Looks up cover art and album details for a track by cleaning its title, then querying the iTunes
 * Search API, the Deezer search API and finally iTunes by title alone. It returns the first result
 * that has an artwork URL. getArtwork runs the blocking HTTP calls on the IO dispatcher and caches
 * every outcome, empty ones included, in an LRU map keyed by lowercased artist and title. The
 * search helpers never throw: failures become null so the chain moves on.
 */
package com.example.data.repository

import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * The default client caps connect and read waits at 6 seconds each, which bounds how long each
 * step of the fallback chain can stall.
 */
class ArtworkRepository(private val client: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(6, TimeUnit.SECONDS)
    .readTimeout(6, TimeUnit.SECONDS)
    .build()) {

    /**
     * Holds at most 100 entries; once the least recently used one is evicted, that track is
     * searched again.
     */
    private val memoryCache = LruCache<String, TrackArtworkInfo>(100)

    suspend fun getArtwork(artist: String, title: String): TrackArtworkInfo = withContext(Dispatchers.IO) {
        // The key ignores case and surrounding spaces, e.g. " Artist A " and "Song" give "artist
        // a:::song".
        val cacheKey = "${artist.lowercase().trim()}:::${title.lowercase().trim()}"
        // Cached empty results are returned too, so a track without artwork is not searched again
        // while it stays cached.
        memoryCache.get(cacheKey)?.let { return@withContext it }

        val cleanArtist = artist.trim()
        val cleanTitle = cleanTitleForSearch(title)
        
        // Titles that clean to nothing, or placeholder text such as buffering notices, skip the
        // network and are cached as empty.
        if (cleanTitle.isEmpty() || isGenericStreamName(cleanArtist, cleanTitle)) {
            val fallback = TrackArtworkInfo(null, null, null, null)
            memoryCache.put(cacheKey, fallback)
            return@withContext fallback
        }

        // 1. Intentar con iTunes Search API
        val itunesInfo = searchItunes(cleanArtist, cleanTitle)
        // A hit with no artwork URL is dropped even if it carries album data, and the next source
        // is tried.
        if (itunesInfo != null && itunesInfo.artworkUrl != null) {
            memoryCache.put(cacheKey, itunesInfo)
            return@withContext itunesInfo
        }

        // 2. Intentar con Deezer API
        val deezerInfo = searchDeezer(cleanArtist, cleanTitle)
        if (deezerInfo != null && deezerInfo.artworkUrl != null) {
            memoryCache.put(cacheKey, deezerInfo)
            return@withContext deezerInfo
        }

        // 3. Último intento de iTunes solo por título
        val itunesFallback = searchItunes("", cleanTitle)
        if (itunesFallback != null && itunesFallback.artworkUrl != null) {
            memoryCache.put(cacheKey, itunesFallback)
            return@withContext itunesFallback
        }

        val emptyResult = TrackArtworkInfo(null, null, null, null)
        memoryCache.put(cacheKey, emptyResult)
        return@withContext emptyResult
    }

    /**
     * Example: "1930 ~ Song [Live] (Extended Remix) 128" loses the four-digit prefix, the bracket,
     * the remix parenthesis and the trailing " 128", leaving "Song"; the removals leave extra
     * spaces that the final trim drops.
     */
    private fun cleanTitleForSearch(title: String): String {
        var clean = title
        // Quitar prefijos numéricos como "1930 ~ " o "2545 - "
        clean = clean.replace(Regex("^\\d{4}\\s*[~\\-]\\s*"), "")
        // Quitar contenido entre corchetes
        clean = clean.replace(Regex("\\[.*?\\]"), "")
        // Quitar contenido entre paréntesis que digan remix/redrum/official/feat
        clean = clean.replace(Regex("\\(.*?Remix.*?\\)", RegexOption.IGNORE_CASE), "")
        clean = clean.replace(Regex("\\(.*?Redrum.*?\\)", RegexOption.IGNORE_CASE), "")
        clean = clean.replace(Regex("\\(.*?Official.*?\\)", RegexOption.IGNORE_CASE), "")
        clean = clean.replace(Regex("\\(.*?Feat.*?\\)", RegexOption.IGNORE_CASE), "")
        // Quitar sufijos numéricos de 2 o 3 cifras
        clean = clean.replace(Regex("\\s+\\d{2,3}$"), "")
        return clean.trim()
    }

    /**
     * Matches substrings without regard to case across artist and title together, so either field
     * can trigger it.
     */
    private fun isGenericStreamName(artist: String, title: String): Boolean {
        val combined = "$artist $title".lowercase()
        return combined.contains("connecting") ||
               combined.contains("buffering") ||
               combined.contains("live radio") ||
               combined.contains("icecast stream") ||
               combined.contains("station offline")
    }

    /**
     * Blocking call that returns null on a non-2xx status, a missing body, zero results or any
     * exception, which is logged at debug level.
     */
    private fun searchItunes(artist: String, title: String): TrackArtworkInfo? {
        try {
            val query = if (artist.isNotEmpty()) "$artist $title" else title
            val encodedQuery = java.net.URLEncoder.encode(query, "UTF-8")
            val url = "https://itunes.apple.com/search?term=$encodedQuery&media=music&entity=song&limit=1"

            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "AuraCast/1.0 (Android; MusicPlayer)")
                .build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return null
            }

            val body = response.body?.string() ?: return null
            val json = JSONObject(body)
            val resultCount = json.optInt("resultCount", 0)
            if (resultCount == 0) return null

            val results = json.optJSONArray("results") ?: return null
            val firstResult = results.optJSONObject(0) ?: return null

            // Asks for a larger image by rewriting the size text, e.g. ".../100x100bb.jpg" becomes
            // ".../600x600bb.jpg"; URLs without that text pass through unchanged.
            val artworkUrl = firstResult.optString("artworkUrl100", "").let {
                if (it.isNotEmpty()) it.replace("100x100bb.jpg", "600x600bb.jpg") else null
            }
            val albumName = firstResult.optString("collectionName", "").ifEmpty { null }
            val releaseDate = firstResult.optString("releaseDate", "")
            // The year is the first four characters of releaseDate; a shorter value gives null.
            val year = if (releaseDate.length >= 4) releaseDate.substring(0, 4) else null
            val genre = firstResult.optString("primaryGenreName", "").ifEmpty { null }

            return TrackArtworkInfo(artworkUrl, albumName, year, genre)
        } catch (e: Exception) {
            android.util.Log.d("ArtworkRepository", "iTunes search error: ${e.message}")
            return null
        }
    }

    /**
     * Handles failures the same way as searchItunes, but fills only artwork and album name, so
     * year and genre stay null.
     */
    private fun searchDeezer(artist: String, title: String): TrackArtworkInfo? {
        try {
            val query = if (artist.isNotEmpty()) "$artist $title" else title
            val encodedQuery = java.net.URLEncoder.encode(query, "UTF-8")
            val url = "https://api.deezer.com/search?q=$encodedQuery&limit=1"

            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "AuraCast/1.0 (Android; MusicPlayer)")
                .build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return null
            }

            val body = response.body?.string() ?: return null
            val json = JSONObject(body)
            val data = json.optJSONArray("data") ?: return null
            if (data.length() == 0) return null

            val firstResult = data.optJSONObject(0) ?: return null
            val album = firstResult.optJSONObject("album")
            val artworkUrl = album?.let {
                // Prefers cover_xl, then cover_big, and yields null when both are empty or the
                // album object is missing.
                it.optString("cover_xl", "").ifEmpty { it.optString("cover_big", "") }.ifEmpty { null }
            }
            val albumName = album?.optString("title", "")?.ifEmpty { null }

            return TrackArtworkInfo(artworkUrl, albumName, null, null)
        } catch (e: Exception) {
            android.util.Log.d("ArtworkRepository", "Deezer search error: ${e.message}")
            return null
        }
    }
}
