/*
 * Keeps a newest-first list of played tracks in memory as a StateFlow and mirrors it to
 * SharedPreferences as one JSON array string. The constructor loads the stored array once.
 * addTrack puts new tracks at the front, merges a repeat of the top entry instead of adding it,
 * trims the list to 50 and writes the whole list back. clearHistory empties both the flow and the
 * stored string. Each change assigns a new list to the flow, so collectors see whole snapshots.
 */
package com.example.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.example.data.model.NowPlayingTrack
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class TrackHistoryRepository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("auracast_history_pref", Context.MODE_PRIVATE)
    private val _history = MutableStateFlow<List<NowPlayingTrack>>(emptyList())
    val history: StateFlow<List<NowPlayingTrack>> = _history.asStateFlow()

    init {
        loadHistory()
    }

    private fun loadHistory() {
        // With no stored string the history stays at its initial empty list.
        val jsonStr = prefs.getString("track_history_json", null) ?: return
        // One malformed entry aborts the whole load, because the list is assigned only after the
        // loop finishes, so the history stays empty.
        try {
            val array = JSONArray(jsonStr)
            val list = mutableListOf<NowPlayingTrack>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val artist = obj.getString("artist")
                val title = obj.getString("title")
                // Entries without rawTitle get one rebuilt from the other fields, e.g. artist "A"
                // and title "B" give "A - B".
                val rawTitle = obj.optString("rawTitle", "$artist - $title")
                // saveHistory writes absent optional fields as "", so empty strings are turned
                // back into null here.
                val album = obj.optString("album").takeIf { it.isNotEmpty() }
                val artworkUrl = obj.optString("artworkUrl").takeIf { it.isNotEmpty() }
                val year = obj.optString("year").takeIf { it.isNotEmpty() }
                val genre = obj.optString("genre").takeIf { it.isNotEmpty() }
                // An entry without a stored timestamp gets the time of loading.
                val timestamp = obj.optLong("timestamp", System.currentTimeMillis())
                list.add(NowPlayingTrack(artist, title, rawTitle, album, artworkUrl, year, genre, timestamp))
            }
            _history.value = list
        } catch (e: Exception) {
            // Ignore corrupted data
        }
    }

    fun addTrack(track: NowPlayingTrack) {
        // Drops tracks with blank metadata and any title containing "Connecting" in any letter
        // case.
        if (track.title.isBlank() || track.artist.isBlank() || track.title.contains("Connecting", ignoreCase = true)) {
            return
        }

        val currentList = _history.value.toMutableList()
        // Don't log if it's identical to the immediately preceding track
        if (currentList.isNotEmpty() && currentList.first().artist.equals(track.artist, ignoreCase = true) && currentList.first().title.equals(track.title, ignoreCase = true)) {
            // Update artwork if the latest entry didn't have artwork but the new one does
            if (track.artworkUrl != null && currentList.first().artworkUrl == null) {
                // Only artworkUrl and album are filled in, while the entry's timestamp and other
                // fields are kept.
                currentList[0] = currentList[0].copy(
                    artworkUrl = track.artworkUrl,
                    album = track.album ?: currentList[0].album
                )
                _history.value = currentList
                saveHistory(currentList)
            }
            return
        }

        // With 50 entries stored, adding one makes 51, and take(50) drops the oldest from the end.
        currentList.add(0, track)
        // Keep only the 50 most recent items
        val trimmedList = if (currentList.size > 50) currentList.take(50) else currentList
        _history.value = trimmedList
        saveHistory(trimmedList)
    }

    fun clearHistory() {
        _history.value = emptyList()
        prefs.edit().remove("track_history_json").apply()
    }

    private fun saveHistory(list: List<NowPlayingTrack>) {
        try {
            val array = JSONArray()
            for (track in list) {
                val obj = JSONObject()
                obj.put("artist", track.artist)
                obj.put("title", track.title)
                obj.put("rawTitle", track.rawTitle)
                obj.put("album", track.album ?: "")
                obj.put("artworkUrl", track.artworkUrl ?: "")
                obj.put("year", track.year ?: "")
                obj.put("genre", track.genre ?: "")
                obj.put("timestamp", track.timestamp)
                array.put(obj)
            }
            // The whole list is rewritten on every change, and if writing fails the in-memory list
            // still holds the change.
            prefs.edit().putString("track_history_json", array.toString()).apply()
        } catch (e: Exception) {
        }
    }
}
