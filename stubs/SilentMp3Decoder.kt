/*
 * Stand-in for the phone's MP3 decoder, which is part of the device: Robolectric, the app's host
 * here, has none. It registers an audio/mpeg decoder with Robolectric's ShadowMediaCodecList and
 * ShadowMediaCodec that takes each MP3 frame and gives back a frame of silence, so that ExoPlayer
 * can play the stream. Built with the test sources; a test calls install() before it plays.
 */
package com.example.stubs

import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object SilentMp3Decoder {
    private const val NAME = "stub.mp3.decoder"

    /** 1152 samples of 16-bit stereo: what one MP3 frame decodes to. */
    private const val FRAME_BYTES = 1152 * 2 * 2

    /** With [failing], the decoder can't be configured, as a broken device's wouldn't be. */
    fun install(failing: Boolean = false) {
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName(NAME)
                .setIsEncoder(false)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2))
                        .build()
                )
                .build()
        )
        ShadowMediaCodec.addDecoder(NAME, ShadowMediaCodec.CodecConfig(16 * 1024, FRAME_BYTES, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: java.nio.ByteBuffer, output: java.nio.ByteBuffer) {
                val hadFrame = input.hasRemaining()
                input.position(input.limit())
                if (hadFrame) repeat(minOf(FRAME_BYTES, output.remaining())) { output.put(0) }
            }

            override fun onConfigured(format: MediaFormat?, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                check(!failing) { "MP3 decoder failed to configure" }
            }
        }))
    }
}
