/*
 * Each test starts PackServer on a free port and sets "packs.server", which makes
 * ServiceGenerator's client send every request there; stop undoes both after each test. Helpers
 * drive the two entry paths. tapAllowStorage answers the permission screen. launchLater starts
 * EntryActivity as a later launch, with permissions granted and "first_launch" false. Files
 * written under filesDir/stickers_asset and the Hawk keys "sticker_packs" and "filesDownloaded"
 * are then checked.
 */
package com.RalnoDor.packs

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.RalnoDor.packs.model.Sticker
import com.RalnoDor.packs.model.Sticker_packs
import com.orhanobut.hawk.Hawk
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Loading the packs against the stand-in pack server, started here on a free port of this machine.
 */
@RunWith(RobolectricTestRunner::class)
class PackLoadingTest {

    /**
     * A fresh folder per test, deleted afterwards, for edited copies of the served data.
     */
    @get:Rule
    val temp = TemporaryFolder()

    private var server: HttpServer? = null
    private val app get() = RuntimeEnvironment.getApplication()
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * One tray under try/ and three stickers per pack, so the two packs make 8 files.
     */
    private val pack1Files = listOf("1/try/Funny_Faces.png", "1/faces_1.webp", "1/faces_2.webp", "1/faces_3.webp")
    private val pack2Files = listOf("2/try/Dancing_Emojis.png", "2/dance_1.webp", "2/dance_2.webp", "2/dance_3.webp")

    private fun serve(data: Path = Paths.get("stubs/packserver/data")) {
        // Port 0 lets the system choose a free port; the property is built from the port actually
        // bound.
        server = PackServer.start(0, data)
        System.setProperty("packs.server", "http://127.0.0.1:" + server!!.address.port)
    }

    /** A copy of the stand-in's data, with the schema's text edited and some files left out. */
    private fun changedData(editSchema: (String) -> String = { it }, vararg leaveOut: String): Path {
        // The whole data tree is copied so edits and deletions never touch the source folder.
        val data = temp.newFolder("data")
        File("stubs/packserver/data").copyRecursively(data)
        // The schema file is named after the application id, under generate-schema/.
        val schema = File(data, "generate-schema/${BuildConfig.APPLICATION_ID}.json")
        schema.writeText(editSchema(schema.readText()))
        leaveOut.forEach { File(data, "uploadpack/$it").delete() }
        return data.toPath()
    }

    @After
    fun stop() {
        server?.stop(0)
        // Clearing the property sends later services back to BASE_URL.
        System.clearProperty("packs.server")
    }

    private fun asset(path: String) = File(app.filesDir, "stickers_asset/$path")

    /**
     * Null when no dialog has been shown, or when the latest dialog has no R.id.txtDialog.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.txtDialog)?.text?.toString()

    private fun tapAllowStorage(granted: Boolean): StoragePermissionActivity {
        // Denied first, so the button has to request the permissions.
        shadowOf(app).denyPermissions(*storage)
        val screen = Robolectric.buildActivity(StoragePermissionActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.btnStorage).performClick()
        val request = shadowOf(screen).lastRequestedPermission
        // Both storage permissions, in this order, in a single request.
        assertEquals(storage.toList(), request.requestedPermissions.toList())
        // Granting before delivering the result means a re-check by the screen sees the
        // permissions held.
        if (granted) shadowOf(app).grantPermissions(*storage)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Delivers the same result for both permissions, with the request code the screen used.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result, result))
        return screen
    }

    /** [files] as [identifier, file name] pairs. */
    private fun pairs(files: List<String>) = files.map { listOf(it.substringBefore('/'), it.substringAfterLast('/')) }

    /** Records [files] as downloaded. */
    private fun recordDownloaded(files: List<String>) = Hawk.put("filesDownloaded", pairs(files))

    /** Serves [name] from the stand-in's data with all but its first byte 1.5 s late. */
    private fun serveSlowly(name: String) = server!!.createContext("/uploadpack/$name") { exchange ->
        val body = File("stubs/packserver/data/uploadpack/$name").readBytes()
        // The full length is announced first, so the client waits for every byte.
        exchange.sendResponseHeaders(200, body.size.toLong())
        // The first byte is flushed at once and the rest follows 1.5 s later, so this write
        // finishes after the others.
        exchange.responseBody.use { it.write(body, 0, 1); it.flush(); Thread.sleep(1500); it.write(body, 1, body.size - 1) }
    }

    private fun errorShown(entry: EntryActivity) = waitFor {
        // The app name counts as the resting text of error_message; any other text is taken as the
        // error shown.
        entry.findViewById<TextView>(R.id.error_message).text.toString().takeIf { it != app.getString(R.string.app_name) }
    }

    private fun launchLater(): EntryActivity {
        shadowOf(app).grantPermissions(*storage)
        // commit writes synchronously, so EntryActivity reads false during setup.
        MyAppClass.sInstance.sharedPreferences.edit().putBoolean("first_launch", false).commit()
        return Robolectric.buildActivity(EntryActivity::class.java).setup().get()
    }

    /** The next screen of this app that [activity] starts, passing over the permission dialog. */
    private fun nextScreen(activity: Activity) = waitFor {
        // Drains the recorded starts, skipping any whose component belongs to another package.
        generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component?.packageName == app.packageName }
    }

    @Test
    fun permissionScreenDownloadsEveryFileAndOpensTheList() {
        serve()
        val screen = tapAllowStorage(granted = true)
        // The configuration label is up while the schema is fetched.
        assertEquals(app.getString(R.string.lblDownloadingConfig), dialogText())

        val next = nextScreen(screen)!!
        assertEquals(StickerPackListActivity::class.java.name, next.component!!.className)
        // The schema holds two packs.
        assertEquals(2, next.getParcelableArrayListExtra<Sticker_packs>("sticker_pack_list")!!.size)
        // The dialog text counts the downloads out of the 8 files.
        assertTrue(dialogText()!!.matches(Regex("Downloading \\d of 8")))
        assertTrue(waitFor { (pack1Files + pack2Files).all { asset(it).exists() }.takeIf { it } } ?: false)
        assertEquals(listOf("Funny Faces", "Dancing Emojis"), Hawk.get<List<Sticker_packs>>("sticker_packs").map { it.name })
        // A pack's stickers are also stored under its identifier as a Hawk key.
        assertEquals(listOf("faces_1.webp", "faces_2.webp", "faces_3.webp"), Hawk.get<List<Sticker>>("1").map { it.imageFileName })
        assertEquals(8, Hawk.get<List<List<String>>>("filesDownloaded").size)
        // A completed first run clears "first_launch".
        assertFalse(MyAppClass.sInstance.sharedPreferences.getBoolean("first_launch", true))
    }

    @Test
    fun laterLaunchDownloadsOnlyTheFilesNotRecorded() {
        serve()
        // All four files of pack 1 are recorded, so only pack 2's files may be fetched.
        recordDownloaded(pack1Files)
        val entry = launchLater()

        assertEquals(StickerPackListActivity::class.java.name, nextScreen(entry)?.component?.className)
        assertTrue(waitFor { pack2Files.all { asset(it).exists() }.takeIf { it } } ?: false)
        // Nothing of pack 1 is written, since its files are recorded.
        assertFalse(asset("1").exists())
        // 4 recorded plus 4 new gives 8.
        assertEquals(8, Hawk.get<List<List<String>>>("filesDownloaded").size)
    }

    @Test
    fun loadingErrorPaths() {
        // A refused permission fetches nothing.
        serve()
        // A denied result must start no dialog and store no packs.
        tapAllowStorage(granted = false)
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(Hawk.contains("sticker_packs"))
        stop()

        // An HTTP error on the schema closes the dialog and the screen stays.
        serve(temp.newFolder("empty").toPath())
        // An empty data folder has no schema, so the schema request fails.
        val screen = tapAllowStorage(granted = true)
        // Waits until the latest dialog is no longer showing; a timeout yields true and fails the
        // assertion.
        assertFalse(waitFor { ShadowDialog.getLatestDialog().isShowing.takeIf { !it } } ?: true)
        assertFalse(screen.isFinishing)
        stop()

        // A pack whose identifier leaves stickers_asset is not downloaded; the other one is.
        serve(changedData({ it.replace("\"identifier\": \"2\"", "\"identifier\": \"../outside\"") }))
        assertEquals(StickerPackListActivity::class.java.name, nextScreen(tapAllowStorage(granted = true))?.component?.className)
        assertTrue(waitFor { pack1Files.all { asset(it).exists() }.takeIf { it } } ?: false)
        assertFalse(File(app.filesDir, "outside").exists())
        stop()
    }

    @Test
    fun packsOpenOnceEveryFileIsWrittenAndOnlyWrittenFilesAreRecorded() {
        // faces_3.webp is missing, and Funny_Faces.png, asked for first, comes slowly, so its write ends last.
        serve(changedData({ it }, "faces_3.webp"))
        // Registered after serve, so this handler takes Funny_Faces.png from the general one.
        serveSlowly("Funny_Faces.png")
        fun opensOnceAllIsWritten(screen: Activity) {
            assertNotNull(nextScreen(screen))
            // The next screen may start only after the slow tray is complete, so its length
            // already equals the source file's.
            assertEquals(File("stubs/packserver/data/uploadpack/Funny_Faces.png").length(), asset("1/try/Funny_Faces.png").length())
            // Gives any late second start time to be posted, and idle runs it before the check.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(shadowOf(screen).nextStartedActivity)
            // 8 files less the one the server lacks leaves 7 records, in download order.
            assertEquals(pairs(pack1Files + pack2Files - "1/faces_3.webp"), Hawk.get<List<List<String>>>("filesDownloaded"))
        }
        opensOnceAllIsWritten(tapAllowStorage(granted = true))
        Hawk.delete("filesDownloaded")
        // asset("") is the whole stickers_asset folder, so the later launch must fetch everything
        // again.
        asset("").deleteRecursively()
        opensOnceAllIsWritten(launchLater())
    }

    @Test
    fun laterLaunchSaysWhyThePacksDidNotLoad() {
        // An HTTP error on the schema.
        serve(temp.newFolder("empty").toPath())
        val entry = launchLater()
        // The error text is formatted with the status line of the failed schema request.
        assertEquals(app.getString(R.string.error_message, "404 Not Found"), errorShown(entry))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        stop()

        // A schema without packs.
        serve(changedData({ it.substring(0, it.indexOf("[")) + "[]}" }))
        assertNotNull(errorShown(launchLater()))

        // No server answers.
        serve()
        // The port is stopped after the property is set, so requests find nothing listening.
        server!!.stop(0)
        assertNotNull(errorShown(launchLater()))
    }

    @Test
    fun laterLaunchOpensThePacksWhenAFileIsMissingOrNothingIs() {
        // The server answers 404 for one file: the launch still ends on the pack, here alone.
        serve(changedData({ it.substring(0, it.indexOf(",\n    {")) + "\n  ]\n}" }, "faces_3.webp"))
        // With a single pack, the launch opens its details screen instead of the list.
        assertEquals(StickerPackDetailsActivity::class.java.name, nextScreen(launchLater())?.component?.className)
        assertFalse(asset("1/faces_3.webp").exists())
        stop()

        // Everything recorded: no download, the pack opens at once.
        serve()
        // All 8 files are recorded, so no file is fetched.
        recordDownloaded(pack1Files + pack2Files)
        val entry = launchLater()
        assertEquals(StickerPackListActivity::class.java.name, nextScreen(entry)?.component?.className)
        // No download ran, so the dialog still shows the configuration label rather than a
        // "Downloading" count.
        assertEquals(app.getString(R.string.lblDownloadingConfig), dialogText())
    }
}
