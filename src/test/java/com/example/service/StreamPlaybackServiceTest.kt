/*
 * Drives real playback end to end: StreamPlaybackManager sends service intents, and
 * deliverToService plays the host's role by starting StreamPlaybackService with the latest one. A
 * single ServiceController is kept across deliveries, so every later intent reaches the same
 * service instance, as repeated startService calls would. A recorder coroutine collects
 * playbackState into a list from construction onwards, so tests can check the order of
 * transitions. Results are read from three places: the notification through Robolectric's
 * NotificationManager shadow, the Media3 session's player, and a bound MediaController. The
 * tearDown method stops the recorder and destroys any service still held.
 */
package com.example.service

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.PlaybackState
import com.example.data.repository.StationRepository
import com.example.stubs.SilentMp3Decoder
import com.example.lastStartedService
import com.example.waitFor
import com.example.ui.viewmodel.PlayerViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Playback through the app's own chain: StreamPlaybackManager sends the intent, and the host's part
 * is handing it to the service. Needs stubs/servers.sh running (the README's test command).
 */
@RunWith(RobolectricTestRunner::class)
class StreamPlaybackServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val station = StationRepository.POWERMIX_STATION
    /**
     * Filled by the recorder; a test clears it right before playing so only that play's
     * transitions remain.
     */
    private val states = mutableListOf<PlaybackState>()
    /**
     * The coroutine is launched when the test instance is built and runs until tearDown cancels
     * it.
     */
    private val recorder = CoroutineScope(Dispatchers.Unconfined).launch {
        StreamPlaybackManager.playbackState.collect { states += it }
    }
    /**
     * Stays null until the first delivery and is set back to null once a test destroys the service
     * itself.
     */
    private var service: ServiceController<StreamPlaybackService>? = null

    @After
    fun tearDown() {
        recorder.cancel()
        service?.destroy()
    }

    /** Hands the app's last intent for the service to it, as the host does. */
    private fun deliverToService(): StreamPlaybackService {
        val intent = lastStartedService(app)
        // On the first delivery the service is built, created and started with start ID 1; on each
        // later one the same controller is reused with the new intent and start ID 2.
        service = service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(StreamPlaybackService::class.java, intent).create().startCommand(0, 1)
        return service!!.get()
    }

    private fun playUntilPlaying(): StreamPlaybackService {
        // The decoder must be registered before playback starts, or ExoPlayer has no audio/mpeg
        // decoder.
        SilentMp3Decoder.install()
        states.clear() // only what this play goes through
        StreamPlaybackManager.playStation(app, station)
        // playStation only sends the intent, so the service does nothing until it is delivered
        // here.
        val service = deliverToService()
        waitFor("PLAYING") { StreamPlaybackManager.playbackState.value == PlaybackState.PLAYING }
        return service
    }

    /**
     * A test-only ControllerInfo for the app's own package is enough to get the session; the !!
     * makes a null session fail the test at once.
     */
    private fun session(service: StreamPlaybackService): MediaSession =
        service.onGetSession(MediaSession.ControllerInfo.createTestOnlyControllerInfo(
            app.packageName, 0, 0, 0, 0, false, android.os.Bundle.EMPTY))!!

    /**
     * Returns null once the service has cancelled its notification.
     */
    private fun notification(): Notification? =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification(StreamPlaybackService.NOTIFICATION_ID)

    /** Taps the notification's first action, Pausar, and hands it to the service. */
    private fun pauseThroughTheNotification() {
        // Sending the PendingIntent makes the app start the service; Robolectric only records that
        // start, so the intent still has to be delivered.
        notification()!!.actions[0].actionIntent.send()
        deliverToService()
        waitFor("PAUSED") { StreamPlaybackManager.playbackState.value == PlaybackState.PAUSED }
    }

    @Test
    fun playWalksTheCandidatesToPlayingWithTheIcyTitle() {
        playUntilPlaying()
        val order = listOf(PlaybackState.CONNECTING, PlaybackState.BUFFERING, PlaybackState.PLAYING)
        // distinct keeps only the first appearance of each state, so repeated or interleaved
        // states do not change the order being checked.
        val seen = states.filter { it in order }.distinct()
        assertEquals(order, seen)
        val titles = listOf("Midnight Signal", "Neon Harbor", "Static Bloom")
        // The title comes from the stream's in-band metadata and may be any of these three titles.
        waitFor("the stream's title") { StreamPlaybackManager.currentTrack.value.title in titles }
    }

    @Test
    fun notificationShowsTheTrackAndItsActionsDriveTheService() {
        playUntilPlaying()
        // The wait waits until the notification has caught up with the current track and is no
        // longer showing the "Conectando" placeholder.
        waitFor("a track in the notification") {
            notification()?.extras?.getString(Notification.EXTRA_TITLE) == StreamPlaybackManager.currentTrack.value.title &&
                !StreamPlaybackManager.currentTrack.value.title.startsWith("Conectando")
        }
        val track = StreamPlaybackManager.currentTrack.value
        // The notification's text line combines the artist and the station name.
        assertEquals("${track.artist} • ${station.name}", notification()!!.extras.getString(Notification.EXTRA_TEXT))

        pauseThroughTheNotification()
        // Pausing from the notification clears playWhenReady on the session's player.
        assertEquals(false, session(service!!.get()).player.playWhenReady)

        // The second action stops playback, which returns the manager to IDLE and removes the
        // notification.
        notification()!!.actions[1].actionIntent.send()
        deliverToService()
        assertEquals(PlaybackState.IDLE, StreamPlaybackManager.playbackState.value)
        assertNull(notification())

        // Once the host has destroyed the stopped service, a later state change posts nothing.
        service!!.destroy()
        // Clearing the field keeps tearDown from destroying the same service twice.
        service = null
        StreamPlaybackManager.updatePlaybackState(PlaybackState.PAUSED)
        shadowOf(Looper.getMainLooper()).idle()
        // No notification reappears, so the destroyed service no longer reacts to state changes.
        assertNull(notification())
    }

    @Test
    fun aStationsFileUrlPlaysAsGivenAndTheNotificationResumesIt() {
        val chosen = station.copy(streamUrl = "https://radio.stream.example/radio.mp3")
        SilentMp3Decoder.install()
        StreamPlaybackManager.playStation(app, chosen)
        val player = session(deliverToService()).player
        waitFor("PLAYING") { StreamPlaybackManager.playbackState.value == PlaybackState.PLAYING }
        // The station's own URL reaches the player unchanged.
        assertEquals(chosen.streamUrl, player.currentMediaItem!!.localConfiguration!!.uri.toString())

        pauseThroughTheNotification()
        // After the pause, the first action slot resumes playback, and the resumed item keeps the
        // chosen URL.
        notification()!!.actions[0].actionIntent.send()
        deliverToService()
        assertEquals(chosen.streamUrl, player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    /** The large icon's colour: the artwork stand-in serves each catalogue entry in its own. */
    private fun iconColour(): Int? =
        (notification()?.getLargeIcon()?.loadDrawable(app) as? BitmapDrawable)?.bitmap?.getPixel(0, 0)

    /**
     * NATIVE graphics mode gives bitmaps real pixels, so the icon colour can be compared.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun whilePausedANewTracksArtworkReachesTheNotification() {
        playUntilPlaying()
        pauseThroughTheNotification()
        val title = StreamPlaybackManager.currentTrack.value.title
        val colour = iconColour()
        waitFor("a new track's artwork in the notification") {
            // The test passes only after both the title and the icon colour have changed while
            // playback stays paused; a missing icon does not count as a change.
            StreamPlaybackManager.currentTrack.value.title != title && iconColour().let { it != null && it != colour }
        }
    }

    @Test
    fun volumeReachesThePlayerClamped() {
        val service = playUntilPlaying()
        val player = session(service).player
        StreamPlaybackManager.setVolume(app, 0.3f)
        deliverToService()
        assertEquals(0.3f, player.volume, 0.001f)
        StreamPlaybackManager.setVolume(app, 1.4f)
        deliverToService()
        // A volume of 1.4 reaches the player clamped to 1.
        assertEquals(1f, player.volume, 0.001f)
    }

    @Test
    fun mediaControllerSeesTheTitleAndCanPause() {
        val service = playUntilPlaying()
        val component = ComponentName(app, StreamPlaybackService::class.java)
        val bindIntent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        // The service's binder is registered for the session bind intent so the MediaController
        // built from the SessionToken can connect without a real host.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, component, service.onBind(bindIntent))
        val future = MediaController.Builder(app, SessionToken(app, component)).buildAsync()
        waitFor("the controller") { future.isDone }
        val controller = future.get()
        assertTrue(controller.isConnected)
        waitFor("the title in the controller") { controller.mediaMetadata.title != null }
        controller.pause()
        waitFor("the pause") { !session(service).player.playWhenReady }
        // A controller pause only clears playWhenReady; the player stays READY rather than
        // stopping.
        assertEquals(Player.STATE_READY, session(service).player.playbackState)
        controller.release()
    }

    @Test
    fun failedCandidatesAndFallbackShowAnErrorThenPlayStartsOver() {
        SilentMp3Decoder.install(failing = true)
        StreamPlaybackManager.playStation(app, station)
        deliverToService()
        // Every candidate and the fallback fail first, which can take a while, hence the 90-second
        // limit.
        waitFor("ERROR", seconds = 90) { StreamPlaybackManager.playbackState.value == PlaybackState.ERROR }
        assertNotNull(StreamPlaybackManager.errorMessage.value)

        // Toggling from ERROR starts over at once: the state becomes CONNECTING, the error message
        // is cleared and a play intent is sent.
        PlayerViewModel(app).togglePlayPause()
        assertEquals(PlaybackState.CONNECTING, StreamPlaybackManager.playbackState.value)
        assertNull(StreamPlaybackManager.errorMessage.value)
        assertEquals(StreamPlaybackService.ACTION_PLAY, lastStartedService(app).action)
    }

    @Test
    fun startingTheStationAgainReleasesThePlayingFallback() {
        SilentMp3Decoder.install(failing = true)
        // The host's MediaPlayer can play any source, as a device's would.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        val fallbacks = mutableListOf<ShadowMediaPlayer>()
        // The list collects every MediaPlayer shadow created, so single() below also asserts that
        // exactly one was created.
        ShadowMediaPlayer.setCreateListener { _, shadow -> fallbacks += shadow }
        StreamPlaybackManager.playStation(app, station)
        deliverToService()
        waitFor("the fallback PLAYING", seconds = 90) { StreamPlaybackManager.playbackState.value == PlaybackState.PLAYING }

        StreamPlaybackManager.playStation(app, station)
        deliverToService()
        // Starting the same station again releases that fallback player.
        assertEquals(ShadowMediaPlayer.State.END, fallbacks.single().state)
    }
}
