package com.RalnoDor.packs

import android.os.Looper
import com.RalnoDor.packs.model.Sticker
import com.RalnoDor.packs.model.Sticker_packs
import java.io.File
import java.time.Duration
import org.robolectric.RuntimeEnvironment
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

/** Packs as a schema gives them, each with the stand-in server's files of pack "1"; pack 1 is animated. */
fun samplePacks(count: Int) = ArrayList((0 until count).map { i ->
    Sticker_packs(
        "$i", "Pack $i", "Publisher $i", "Funny_Faces.png", "mail$i@example.com", "https://example.com/$i",
        "https://example.com/privacy", "https://example.com/license", "1", false, i == 1
    ).apply { stickers = (1..3).map { Sticker("faces_$it.webp", listOf("😀", "🎉")) } }
})

/** Puts [pack]'s files where the download puts them. */
fun downloadFiles(pack: Sticker_packs) {
    val data = File("stubs/packserver/data/uploadpack")
    val packDir = File(RuntimeEnvironment.getApplication().filesDir, "stickers_asset/${pack.identifier}")
    File(data, pack.trayImageFile).copyTo(File(packDir, "try/${pack.trayImageFile}"))
    pack.stickers.forEach { File(data, it.imageFileName).copyTo(File(packDir, it.imageFileName)) }
}
