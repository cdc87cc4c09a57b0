package com.RalnoDor.packs

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, 100 ms of its clock at a time, until [value] gives something or about
 * ten seconds have passed; network answers and background writes land in between.
 */
fun <T> waitFor(value: () -> T?): T? {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        value()?.let { return it }
        Thread.sleep(50)
    }
    return null
}
