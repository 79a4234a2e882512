package com.tormevio

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubs.Backend

/** The stand-in backend, started once, with the app pointed at it. */
val backend: Backend by lazy {
    Backend().start().also { System.setProperty("tormevio.backend", it.url) }
}

/** Runs the main looper, where the app's HTTP callbacks arrive, until [done] holds. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    assertTrue(done())
}
