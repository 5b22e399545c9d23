/*
 * Builds a click callback that copies a track's artist and title to the clipboard, then shows a
 * short toast.
 */
package com.example.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

import com.example.data.model.NowPlayingTrack

// Función para copiar una canción al portapapeles
@Composable
fun CopyTrackAction(track: NowPlayingTrack): () -> Unit {
    // Read during composition, because the returned lambda runs later and cannot read LocalContext
    // itself.
    val context = LocalContext.current

    return {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // For artist "Queen" and title "Heroes", the copied text is "Queen - Heroes".
        val clip = ClipData.newPlainText("Canción", "${track.artist} - ${track.title}")
        clipboard.setPrimaryClip(clip)

        // Mostrar Toast
        Toast.makeText(context, "Copiado al portapapeles", Toast.LENGTH_SHORT).show()
    }
}
