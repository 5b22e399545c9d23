/*
 * Shows a modal dialog for choosing or cancelling a sleep timer. The nullable secondsLeft picks
 * the mode: null shows an intro line and the five preset buttons, while a value shows the
 * remaining time, a fade notice and a cancel button alongside the same presets. Each action calls
 * its callback first and then onDismiss, so one tap both reports the choice and closes the dialog.
 * The dialog keeps no state of its own and redraws from whatever secondsLeft the caller passes in.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun SleepTimerDialog(
    secondsLeft: Int?,
    onSetTimer: (Int) -> Unit,
    onCancelTimer: () -> Unit,
    onDismiss: () -> Unit
) {
    // Durations in minutes; each entry becomes one button, and its value goes into the test tag,
    // e.g. 15 gives "sleep_preset_15_btn".
    val presetMinutes = listOf(15, 30, 45, 60, 90)
    val dialogShape = RoundedCornerShape(20.dp)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "⏰ Temporizador de Apagado",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Only null counts as no timer; zero still takes this branch and shows 00:00.
                if (secondsLeft != null) {
                    // Timer is active: show the remaining time as mm:ss.
                    val minutes = secondsLeft / 60
                    // Worked example: 125 seconds gives minutes 2 and seconds 5, shown as "02:05";
                    // minutes are not capped, so 6000 seconds shows "100:00".
                    val seconds = secondsLeft % 60
                    val timeStr = String.format("%02d:%02d", minutes, seconds)
                    Text(
                        text = "Tiempo restante: $timeStr",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "La música se atenuará suavemente antes de pausar la transmisión.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Adds 4.dp on top of the column's 10.dp spacing before the preset buttons.
                    Spacer(modifier = Modifier.height(4.dp))
                } else {
                    Text(
                        text = "Selecciona en cuántos minutos deseas que la transmisión se detenga automáticamente:",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                // Show standard preset buttons
                presetMinutes.forEach { min ->
                    OutlinedButton(
                        onClick = {
                            onSetTimer(min)
                            onDismiss()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("sleep_preset_${min}_btn"),
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        // Presets also appear while a timer runs, so a new duration can be passed
                        // to onSetTimer in either mode.
                        Text("$min minutos")
                    }
                }
            }
        },
        confirmButton = {
            if (secondsLeft != null) {
                // Rendered only in active mode; onCancelTimer runs before onDismiss.
                Button(
                    onClick = {
                        onCancelTimer()
                        onDismiss()
                    },
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text("Cancelar Temporizador", fontWeight = FontWeight.Bold)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Closing calls only onDismiss, so neither timer callback fires.
                Text("Cerrar")
            }
        },
        shape = dialogShape
    )
}
