/*
 * Works out the artist and title of what a radio stream is playing, from a raw "Artist - Title"
 * string, from Icecast status JSON, or from the ICY metadata block embedded in the audio stream.
 * Both fetchers run on the IO dispatcher and share one short-timeout OkHttpClient. Where they find
 * only a combined title, they pass it through parseArtistAndTitle and copy station name, bitrate
 * and genre onto the result. No call order is needed; each fetcher returns null when nothing
 * usable turns up.
 */
package com.example.service

import android.util.Log
import java.io.InputStream
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Charsets

/**
 * Parses and extracts ICY metadata (e.g. "StreamTitle='Artist - Title';")
 * from standard streaming Icecast/SHOUTcast connections.
 */
object IcyMetadataExtractor {
    private const val TAG = "IcyMetadataExtractor"
    /**
     * The group stops at the first semicolon, so "StreamTitle='A - B';StreamUrl='x';" yields "A -
     * B". A title that itself contains ';' does not match at all.
     */
    private val streamTitlePattern = Pattern.compile("StreamTitle='([^;]*)';")

    // Short timeouts so metadata lookups don't block for long
    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * artist and title are always non-null. The three optional station fields are only set by the
     * fetchers, through copy or a direct construction.
     */
    data class ExtractedMetadata(
        val artist: String,
        val title: String,
        val rawTitle: String,
        val stationName: String? = null,
        val bitrate: String? = null,
        val genre: String? = null
    )

    /**
     * Parse any string in the format "Artist - Title" into a clean pair.
     */
    fun parseArtistAndTitle(rawString: String, defaultArtist: String = "Example Radio"): ExtractedMetadata {
        val raw = rawString.trim()
        // Empty or whitespace-only input gets a placeholder title, and the untrimmed original is
        // kept as rawTitle.
        if (raw.isEmpty()) {
            return ExtractedMetadata(
                artist = defaultArtist,
                title = "Transmisión en Vivo",
                rawTitle = rawString
            )
        }

        // Strip any numeric prefixes like "2026 ~ " or "2026 - "
        val cleanedString = raw.replace(Regex("^\\d{4}\\s*[~\\-]\\s*"), "")

        // Try the common divider variants
        val dividers = listOf(" - ", " – ", " — ", " : ")
        
        // Dividers are tried in list order and the first one present wins. If splitting on it
        // leaves an empty side, the next divider is tried. Example: "2026 ~ Artist - Song" loses
        // its prefix, becomes "Artist - Song", and splits into "Artist" and "Song".
        for (divider in dividers) {
            if (cleanedString.contains(divider)) {
                // limit = 2 keeps later dividers in the title, so "A - B - C" gives artist "A" and
                // title "B - C".
                val parts = cleanedString.split(divider, limit = 2)
                // removeSurrounding only strips a quote present at both ends, and quotes are
                // removed before whitespace is collapsed.
                val artist = parts[0].trim().removeSurrounding("\"").removeSurrounding("'")
                val title = parts[1].trim().removeSurrounding("\"").removeSurrounding("'")
                
                // Example: "'' - Song" gives an empty artist after the quotes are stripped. It
                // therefore falls through to the fallback, which uses the whole string as the
                // title.
                if (artist.isNotEmpty() && title.isNotEmpty()) {
                    return ExtractedMetadata(
                        artist = cleanTrackString(artist),
                        title = cleanTrackString(title),
                        rawTitle = raw
                    )
                }
            }
        }

        // Fallback: use the string directly as title
        return ExtractedMetadata(
            artist = defaultArtist,
            title = cleanTrackString(cleanedString),
            rawTitle = raw
        )
    }

    /**
     * Collapses every whitespace run, including tabs and newlines, into one space.
     */
    private fun cleanTrackString(text: String): String {
        return text.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Tries to fetch the current track metadata from Icecast status-json.xsl endpoints.
     */
    suspend fun fetchIcecastJsonStats(streamUrl: String): ExtractedMetadata? = withContext(Dispatchers.IO) {
        // Known status endpoints, plus one derived from the stream's own host.
        val candidateUrls = mutableListOf(
            "https://stream-one.example/status-json.xsl",
            "https://stream-two.example/status-json.xsl"
        )
        
        try {
            val parsedUrl = URL(streamUrl)
            val dynamicUrl = "${parsedUrl.protocol}://${parsedUrl.authority}/status-json.xsl"
            if (!candidateUrls.contains(dynamicUrl)) {
                candidateUrls.add(dynamicUrl)
            }
        } catch (e: Exception) {
            // Malformed stream URL: use the known endpoints only
        }

        // Candidates are tried in order, and the first one giving a usable title returns. Any
        // exception, including JSON parse errors, is logged and the next candidate is tried.
        for (statsUrl in candidateUrls) {
            try {
                val request = Request.Builder()
                    .url(statsUrl)
                    .header("Referer", "https://station.example/")
                    .header("Origin", "https://station.example")
                    .build()
                    
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    // The body is read whole into a string. A missing body or a missing "icestats"
                    // object skips to the next candidate.
                    val body = response.body?.string() ?: continue
                    val jsonObj = JSONObject(body)
                    val icestats = jsonObj.optJSONObject("icestats") ?: continue
                    
                    // The source object could be a JSONObject or a JSONArray.
                    var sourceObj: JSONObject? = null
                    // When "source" is an array, only its first mount is used. Any other type
                    // leaves sourceObj null and moves on.
                    val sourceItem = icestats.opt("source")
                    if (sourceItem is JSONObject) {
                        sourceObj = sourceItem
                    } else if (sourceItem is JSONArray && sourceItem.length() > 0) {
                        sourceObj = sourceItem.optJSONObject(0)
                    }
                    
                    if (sourceObj != null) {
                        // An empty "title" falls back to "yp_currently_playing".
                        var title = sourceObj.optString("title", "")
                        if (title.isEmpty()) {
                            title = sourceObj.optString("yp_currently_playing", "")
                        }
                        
                        var artist = sourceObj.optString("artist", "")
                        // The defaults here apply only when the key is absent.
                        val serverName = sourceObj.optString("server_name", "Example Radio")
                        val bitrate = sourceObj.optString("bitrate", "128")
                        val genre = sourceObj.optString("genre", "Dance / Hits")
                        
                        // With both fields present, they are used as-is, and rawTitle is built
                        // from the uncleaned values. An artist without a title returns nothing and
                        // the loop continues. Bitrate "128" becomes "128 kbps".
                        if (artist.isNotEmpty() && title.isNotEmpty()) {
                            return@withContext ExtractedMetadata(
                                artist = cleanTrackString(artist),
                                title = cleanTrackString(title),
                                rawTitle = "$artist - $title",
                                stationName = serverName,
                                bitrate = "$bitrate kbps",
                                genre = genre
                            )
                        } else if (title.isNotEmpty()) {
                            // Try parsing artist and title from "title" string formatted as "Artist - Title"
                            val parsed = parseArtistAndTitle(title, "Example Radio")
                            // Only a title present: it is split by parseArtistAndTitle, with the
                            // default artist used when no divider matches.
                            return@withContext parsed.copy(
                                stationName = serverName,
                                bitrate = "$bitrate kbps",
                                genre = genre
                            )
                        }
                    }
                } else {
                    response.close()
                }
            } catch (e: Exception) {
                Log.d(TAG, "Error fetching stats from $statsUrl: ${e.message}")
                // Try next
            }
        }
        
        null
    }

    /**
     * Directly attaches to a stream's ICY metadata stream header (e.g. icy-metaint) and
     * parses the embedded ICY Track Title directly from the audio stream in real-time.
     */
    suspend fun fetchIcyStreamMetadata(streamUrl: String): ExtractedMetadata? = withContext(Dispatchers.IO) {
        // Declared outside try so the finally block can close it on every exit, including returns
        // from inside the try.
        var response: Response? = null
        try {
            // "Icy-MetaData: 1" asks the server to interleave metadata blocks. The server then
            // states the audio byte count between blocks in icy-metaint.
            val requestBuilder = Request.Builder()
                .url(streamUrl)
                .header("Referer", "https://station.example/")
                .header("Origin", "https://station.example")
                .header("Icy-MetaData", "1")
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 14)")
                
            response = client.newCall(requestBuilder.build()).execute()
            if (response.isSuccessful) {
                val stationName = response.header("icy-name")
                val bitrate = response.header("icy-br")
                val genre = response.header("icy-genre")
                val icyMetaInt = response.header("icy-metaint")?.toIntOrNull()
                
                // A missing, non-numeric or non-positive icy-metaint means there is no in-band
                // metadata to read, and only headers are used.
                if (icyMetaInt != null && icyMetaInt > 0) {
                    val inputStream: InputStream = response.body?.byteStream() ?: return@withContext null
                    
                    // Skip exactly icyMetaInt audio data bytes
                    var bytesToSkip = icyMetaInt.toLong()
                    // skip may move fewer bytes than asked, or none. When it reports none, a
                    // single read tells end of stream from a stall. Example: metaint 16000 might
                    // skip 8192, then 7808.
                    while (bytesToSkip > 0) {
                        val skipped = inputStream.skip(bytesToSkip)
                        if (skipped <= 0) {
                            if (inputStream.read() == -1) break
                            bytesToSkip--
                        } else {
                            bytesToSkip -= skipped
                        }
                    }
                    
                    // The length byte counts 16-byte units, so 3 means a 48-byte block. Zero means
                    // no metadata this interval, and -1 means the stream ended. Neither passes the
                    // > 0 check.
                    val metaLengthByte = inputStream.read()
                    if (metaLengthByte > 0) {
                        val metaDataSize = metaLengthByte * 16
                        val metaDataByteArray = ByteArray(metaDataSize)
                        var bytesRead = 0
                        // Reads until the block is full or the stream ends. A short read leaves
                        // bytesRead below metaDataSize, and only that many bytes are decoded.
                        while (bytesRead < metaDataSize) {
                            val count = inputStream.read(metaDataByteArray, bytesRead, metaDataSize - bytesRead)
                            if (count == -1) break
                            bytesRead += count
                        }
                        
                        // Closed as soon as the block is in, so no more audio is downloaded.
                        response.close()
                        
                        // Trailing zero padding in the block does not affect the match, since the
                        // pattern ends at "';".
                        val metadataString = String(metaDataByteArray, 0, bytesRead, Charsets.UTF_8)
                        val lineMatcher = streamTitlePattern.matcher(metadataString)
                        if (lineMatcher.find()) {
                            // An empty or absent title falls through to the final null.
                            val title = lineMatcher.group(1)?.trim() ?: ""
                            if (title.isNotEmpty()) {
                                val parsed = parseArtistAndTitle(title, "Example Radio")
                                return@withContext parsed.copy(
                                    stationName = stationName ?: "Example Radio",
                                    bitrate = bitrate?.let { "$it kbps" },
                                    genre = genre
                                )
                            }
                        }
                    } else {
                        // With no block available, station headers alone give a result, with the
                        // station name standing in as artist. Without icy-name the result is null.
                        response.close()
                        if (!stationName.isNullOrEmpty()) {
                            return@withContext ExtractedMetadata(
                                artist = stationName,
                                title = "Example Radio",
                                rawTitle = stationName,
                                stationName = stationName,
                                bitrate = bitrate?.let { "$it kbps" },
                                genre = genre
                            )
                        }
                    }
                } else {
                    // Same header-only result as above, for streams that announce no metadata
                    // interval.
                    response.close()
                    if (!stationName.isNullOrEmpty()) {
                        return@withContext ExtractedMetadata(
                            artist = stationName,
                            title = "Example Radio",
                            rawTitle = stationName,
                            stationName = stationName,
                            bitrate = bitrate?.let { "$it kbps" },
                            genre = genre
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Timeouts, network failures and bad URLs end here. They are logged and the method
            // returns null.
            Log.d(TAG, "Direct ICY fetch error: ${e.message}")
        } finally {
            // The live stream never ends, so every way out closes it, errors included.
            response?.close()
        }
        // Reached whenever no path produced metadata, including non-successful HTTP responses.
        null
    }
}
