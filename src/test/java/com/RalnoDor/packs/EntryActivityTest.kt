/*
 * Covers a first launch: a leftover "filesDownloaded" record is stored, EntryActivity is started,
 * and its error_message view is expected to be showing. After three seconds of main-looper time,
 * the test expects the record to be gone, the entry screen finishing, and
 * StoragePermissionActivity started with its loader image and storage button visible.
 */
package com.RalnoDor.packs

import android.os.Looper
import android.view.View
import com.orhanobut.hawk.Hawk
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EntryActivityTest {

    @Test
    fun firstLaunchShowsSplashThenPermissionScreen() {
        Hawk.put("filesDownloaded", listOf(listOf("pack", "a.webp")))
        val entry = Robolectric.buildActivity(EntryActivity::class.java).setup().get()
        assertTrue(entry.findViewById<View>(R.id.error_message).isShown)

        // Robolectric's main looper is paused, so idleFor advances its clock by three seconds and
        // runs every post due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        assertFalse(Hawk.contains("filesDownloaded"))
        assertTrue(entry.isFinishing)
        val next = shadowOf(entry).nextStartedActivity
        assertEquals(StoragePermissionActivity::class.java.name, next.component!!.className)
        val screen = Robolectric.buildActivity(StoragePermissionActivity::class.java, next).setup().get()
        assertTrue(screen.findViewById<View>(R.id.imageLoader).isShown)
        assertTrue(screen.findViewById<View>(R.id.btnStorage).isShown)
    }
}
