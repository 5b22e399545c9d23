package com.example

import android.app.Application
import android.content.Intent
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * Idles the main looper in real time until [condition] holds: the app's network work runs on IO
 * threads and comes back to Dispatchers.Main, which Robolectric runs only when idled.
 */
fun waitFor(what: String, seconds: Long = 60, condition: () -> Boolean) {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (!condition()) {
        check(System.nanoTime() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }
}

/** The last intent the app started a service with; Robolectric records them and starts none. */
fun lastStartedService(app: Application): Intent = generateSequence { shadowOf(app).nextStartedService }.last()
