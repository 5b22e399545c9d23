package com.example.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.collections.listOf
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Un visualizador animado de ondas sonoras en Canvas para reproducción de audio.
 * Crea una respuesta visual dinámica basada en el estado de reproducción.
 */
@Composable
fun AudioWaveformVisualizer(
    isPlaying: Boolean,
    isBuffering: Boolean,
    modifier: Modifier = Modifier,
    height: Dp = 48.dp,
    barCount: Int = 28,
    primaryColor: Color = MaterialTheme.colorScheme.primary,
    secondaryColor: Color = MaterialTheme.colorScheme.secondary
) {
    val infiniteTransition = rememberInfiniteTransition(label = "wave_transition")
    
    // Phase global de animación. Controla el desplazamiento horizontal de las ondas.
    val phase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 6.28318f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "phase_anim"
    )

    // Estímulo rítmico base de alta velocidad para avivar el despliegue de las vigas
    val pulse by infiniteTransition.animateFloat(
        initialValue = 0.8f,
        targetValue = 1.3f,
        animationSpec = infiniteRepeatable(
            animation = tween(650, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse_anim"
    )

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
    ) {
        val canvasWidth = size.width
        val canvasHeight = size.height
        // With barCount 0 this float division gives Infinity, but the loop then draws nothing.
        val spacing = canvasWidth / barCount
        // On narrow canvases the 3 px floor can exceed spacing, so bars may overlap.
        val barWidth = (spacing * 0.55f).coerceAtLeast(3f)

        for (i in 0 until barCount) {
            // Normalizar i para control de senos
            val indexNormalized = i.toFloat() / barCount
            
            // Cálculo dinámico de la altura (semi-periódica)
            val movingHeight = if (isPlaying) {
                // Varias frecuencias de onda para dar realismo orgánico de audio
                val wave1 = sin(indexNormalized * 5.0 + phase)
                val wave2 = sin(indexNormalized * 9.0 - phase * 1.4)
                val wave3 = sin(indexNormalized * 14.0 + phase * 0.7)
                
                // Generar porcentaje de amplitud (0.12 to 1.0)
                val amp = (wave1 + wave2 * 0.5 + wave3 * 0.3) / 1.8
                // Weights 1 + 0.5 + 0.3 sum to 1.8, so amp stays in [-1, 1] and (amp + 1) / 2 maps
                // it to [0, 1]; amp 0 gives 0.5. The pulse of up to 1.3 can push this past 1, for
                // example 0.9 × 1.3 = 1.17, which the 0.95 cap brings back inside the canvas.
                val scaledAmp = ((amp.toFloat() + 1f) / 2f).coerceIn(0.12f, 1f)
                
                // Modulado por el pulso rítmico
                (scaledAmp * pulse).coerceIn(0.12f, 0.95f)
            } else if (isBuffering) {
                // Estado de cargando interno: ondas bajas y armoniosas
                val wave = (sin(indexNormalized * 4.0 - phase * 2.5) + 1.0) / 2.0
                wave.toFloat().coerceIn(0.15f, 0.8f)
            } else {
                // Pausado/en espera: líneas base.
                0.08f
            }

            // The 4 px floor keeps the paused 0.08 bars visible on short canvases: 48 px × 0.08 =
            // 3.84, which becomes 4.
            val barHeight = (canvasHeight * movingHeight).coerceAtLeast(4f)
            // This centres each bar in its slot. With spacing 10 and barWidth 5.5, bar i starts at
            // i × 10 + 2.25.
            val offsetX = i * spacing + (spacing - barWidth) / 2f
            // Bars are centred vertically, so they grow up and down equally.
            val offsetY = (canvasHeight - barHeight) / 2f

            // The gradient spans only this bar, so every bar shows both colours whatever its
            // height.
            drawRoundRect(
                brush = Brush.verticalGradient(
                    colors = listOf(primaryColor, secondaryColor),
                    startY = offsetY,
                    endY = offsetY + barHeight
                ),
                topLeft = Offset(offsetX, offsetY),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f)
            )
        }
    }
}
