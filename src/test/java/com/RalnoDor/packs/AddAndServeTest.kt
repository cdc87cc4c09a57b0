/*
 * Tests the two sides of the exchange with the messaging app. The first test registers a check
 * provider under the messaging app's authority. It then opens StickerPackListActivity and
 * StickerPackDetailsActivity and inspects the buttons and recorded intents. The other two tests
 * store packs in Hawk and read them back through contentResolver under this app's authority, which
 * reaches StickerContentProvider. The rows and fileBytes helpers turn cursors and file descriptors
 * into plain values for the assertions.
 */
package com.RalnoDor.packs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.orhanobut.hawk.Hawk
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Adding a pack to the messaging app, and serving the packs to it; the messaging app's
 * part is played through ContentResolver and the intents Robolectric records.
 */
@RunWith(RobolectricTestRunner::class)
class AddAndServeTest {

    /** The messaging app's check provider: it already has pack "1". */
    class WhitelistCheck : ContentProvider() {
        /**
         * Returning true lets Robolectric treat the provider as created.
         */
        override fun onCreate() = true

        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
            // For ...?authority=<this app's authority>&identifier=1 the result is 1; any other
            // identifier or authority gives 0.
            val added = uri.getQueryParameter("authority") == BuildConfig.CONTENT_PROVIDER_AUTHORITY &&
                uri.getQueryParameter("identifier") == "1"
            // Always exactly one row, so the caller's moveToFirst succeeds and only the value
            // decides.
            return MatrixCursor(arrayOf("result")).apply { addRow(arrayOf(if (added) 1 else 0)) }
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * A getter, so each use reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val authority = BuildConfig.CONTENT_PROVIDER_AUTHORITY

    private fun assertEnableIntent(intent: Intent, identifier: String, name: String) {
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", intent.action)
        assertEquals(identifier, intent.getStringExtra("sticker_pack_id"))
        assertEquals(authority, intent.getStringExtra("sticker_pack_authority"))
        assertEquals(name, intent.getStringExtra("sticker_pack_name"))
    }

    /**
     * Each row becomes a list of strings. MatrixCursor.getString returns the stored value's
     * toString, so the Int flags read as "1" or "0". The sequence ends at the first false
     * moveToNext, and use closes the cursor. The !! fails the test when the provider returns null
     * for an unmatched path.
     */
    private fun rows(path: String): List<List<String>> =
        app.contentResolver.query(Uri.parse("content://$authority/$path"), null, null, null, null)!!.use { cursor ->
            generateSequence { if (cursor.moveToNext()) (0 until cursor.columnCount).map { cursor.getString(it) } else null }.toList()
        }

    /**
     * Null when the provider gives no descriptor, as for an unknown pack or an unlisted file name.
     */
    private fun fileBytes(path: String) =
        app.contentResolver.openAssetFileDescriptor(Uri.parse("content://$authority/stickers_asset/$path"), "r")
            ?.use { it.createInputStream().readBytes() }

    @Test
    fun addButtonsSendThePackToTheMessagingApp() {
        // Registers the check provider under the authority that
        // StickerPackListActivity.isWhitelisted queries.
        Robolectric.buildContentProvider(WhitelistCheck::class.java).create("com.whatsapp.provider.sticker_whitelist_check")
        val intent = Intent(app, StickerPackListActivity::class.java).putParcelableArrayListExtra("sticker_pack_list", samplePacks(2))
        // setup() runs the activity through onResume, so both packs have asked the check provider
        // before any row is inspected.
        val list = Robolectric.buildActivity(StickerPackListActivity::class.java, intent).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.sticker_pack_list)
        val holder = { position: Int -> waitFor { rows.findViewHolderForAdapterPosition(position) as StickerPackListItemViewHolder? }!! }
        // Pack "1" is reported as added, so its button shows the added drawable, while pack "0"
        // shows the add drawable.
        assertEquals(R.drawable.sticker_3rdparty_added, shadowOf(holder(1).addButton.drawable).createdFromResId)
        assertEquals(R.drawable.sticker_3rdparty_add, shadowOf(holder(0).addButton.drawable).createdFromResId)

        holder(0).addButton.performClick()
        // The click on row 0 goes through onAddButtonClicked to startActivityForResult with pack
        // "0".
        assertEnableIntent(shadowOf(list).nextStartedActivityForResult.intent, "0", "Pack 0")

        // The third sample pack, whose identifier is "2".
        val pack = samplePacks(3)[2]
        val details = Robolectric.buildActivity(StickerPackDetailsActivity::class.java,
            Intent(app, StickerPackDetailsActivity::class.java).putExtra("sticker_pack", pack)).setup().get()
        details.findViewById<View>(R.id.add_to_whatsapp_button).performClick()
        assertEnableIntent(shadowOf(details).nextStartedActivity, "2", "Pack 2")

        // Without the messaging app: a short message, no crash.
        shadowOf(app).checkActivities(true)
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, so this click takes the catch branch in BaseActivity.
        details.findViewById<View>(R.id.add_to_whatsapp_button).performClick()
        assertEquals(app.getString(R.string.add_pack_fail), ShadowToast.getTextOfLatestToast())
    }

    /** Two packs stored as the download stores them, with the files of pack "0" only. */
    private fun storeDownloadedPacks() {
        // Kotlin property syntax calls setAndroidPlayStoreLink, so the metadata rows carry this
        // URL in android_play_store_link.
        val packs = samplePacks(2).onEach { it.androidPlayStoreLink = "https://play.example/app" }
        Hawk.put("sticker_packs", packs)
        downloadFiles(packs[0])
    }

    @Test
    fun providerServesThePacksAndTheirFiles() {
        storeDownloadedPacks()

        // Column 0 is sticker_pack_identifier, in stored order.
        assertEquals(listOf("0", "1"), rows("metadata").map { it[0] })
        // Each sticker row is its file name and its comma-joined emojis, joined again here with
        // commas.
        assertEquals(listOf("faces_1.webp,😀,🎉", "faces_2.webp,😀,🎉", "faces_3.webp,😀,🎉"), rows("stickers/0").map { it.joinToString(",") })
        // A sticker is served byte for byte from the pack folder.
        assertArrayEquals(File("stubs/packserver/data/uploadpack/faces_2.webp").readBytes(), fileBytes("0/faces_2.webp"))
    }

    @Test
    fun providerPaths() {
        storeDownloadedPacks()

        // Traced through PACK_COLUMNS: the empty string is the iOS link, "1" is
        // image_data_version, "0" is avoidCache false and the final "1" is animatedStickerPack
        // true.
        assertEquals(
            listOf(listOf("1", "Pack 1", "Publisher 1", "Funny_Faces.png", "https://play.example/app", "", "mail1@example.com",
                "https://example.com/1", "https://example.com/privacy", "https://example.com/license", "1", "0", "1")),
            rows("metadata/1")
        )
        // The tray name resolves to the try/ subfolder.
        assertArrayEquals(File("stubs/packserver/data/uploadpack/Funny_Faces.png").readBytes(), fileBytes("0/Funny_Faces.png"))
        // An unknown identifier gives column-only cursors for metadata and stickers, and no file.
        assertEquals(emptyList<List<String>>(), rows("metadata/9"))
        assertEquals(emptyList<List<String>>(), rows("stickers/9"))
        assertNull(fileBytes("9/faces_1.webp"))
        // A known pack still refuses a file name it does not list.
        assertNull(fileBytes("0/other.webp"))
    }
}
