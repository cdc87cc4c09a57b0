/*
 * The provider holds no pack state of its own: each query and file open reads the list under Hawk
 * "sticker_packs" afresh, so packs stored after start-up show at once. A URI is first turned into
 * one of four match codes. query then builds MatrixCursor rows from the matching packs,
 * openAssetFile opens a file under filesDir/stickers_asset only when the pack lists that name, and
 * getType names the MIME type. insert, delete and update throw UnsupportedOperationException.
 */
package com.RalnoDor.packs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.RalnoDor.packs.model.Sticker_packs
import com.orhanobut.hawk.Hawk
import java.io.File

/**
 * Serves the packs stored under Hawk "sticker_packs", and their downloaded files, to the messaging
 * app that takes sticker packs:
 *   metadata, metadata/<identifier>: pack rows; stickers/<identifier>: sticker rows;
 *   stickers_asset/<identifier>/<file name>: the tray (from <identifier>/try/) or a sticker, read-only.
 * An unknown pack or file gives nothing.
 */
class StickerContentProvider : ContentProvider() {

    /**
     * Match codes returned by matcher; any URI not added below gives UriMatcher.NO_MATCH and falls
     * to the null branches of query, openAssetFile and getType.
     */
    companion object {
        private const val METADATA = 1
        private const val METADATA_SINGLE_PACK = 2
        private const val STICKERS = 3
        private const val STICKERS_ASSET = 4
        /**
         * Column names of a pack row, in the order packRows fills each row; the two lists must
         * change together.
         */
        private val PACK_COLUMNS = arrayOf(
            "sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon",
            "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email",
            "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers",
            "animated_sticker_pack"
        )
    }

    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(BuildConfig.CONTENT_PROVIDER_AUTHORITY, "metadata", METADATA)
        addURI(BuildConfig.CONTENT_PROVIDER_AUTHORITY, "metadata/*", METADATA_SINGLE_PACK)
        addURI(BuildConfig.CONTENT_PROVIDER_AUTHORITY, "stickers/*", STICKERS)
        // Two wildcards: for stickers_asset/3/faces_1.webp the path segments are "stickers_asset",
        // "3" and "faces_1.webp", which openAssetFile splits apart.
        addURI(BuildConfig.CONTENT_PROVIDER_AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET)
    }

    /**
     * Returning true reports the provider as loaded; nothing is opened here because every call
     * reads Hawk itself.
     */
    override fun onCreate() = true

    /**
     * First stored pack whose identifier equals the given one, so a duplicate identifier always
     * resolves to the earlier pack. An absent key yields the empty default list, hence null.
     */
    private fun pack(identifier: String) =
        Hawk.get<List<Sticker_packs>>("sticker_packs", ArrayList()).firstOrNull { it.identifier == identifier }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor? = when (matcher.match(uri)) {
        // Nothing stored gives a cursor with the columns and zero rows.
        METADATA -> packRows(Hawk.get("sticker_packs", ArrayList()))
        METADATA_SINGLE_PACK -> packRows(listOfNotNull(pack(uri.lastPathSegment!!)))
        STICKERS -> MatrixCursor(arrayOf("sticker_file_name", "sticker_emoji")).apply {
            // One row per sticker, emojis joined by commas: ["😀", "🎉"] gives "😀,🎉". An unknown
            // pack adds no rows.
            pack(uri.lastPathSegment!!)?.stickers?.forEach { addRow(arrayOf(it.imageFileName, it.emojis.joinToString(","))) }
        }
        else -> null
    }

    /**
     * Each row follows PACK_COLUMNS. The iOS link is always an empty string, and both booleans
     * become 1 or 0.
     */
    private fun packRows(packs: List<Sticker_packs>) = MatrixCursor(PACK_COLUMNS).apply {
        for (pack in packs) {
            addRow(arrayOf(
                pack.identifier, pack.name, pack.publisher, pack.trayImageFile, pack.androidPlayStoreLink, "",
                pack.publisherEmail, pack.publisherWebsite, pack.privacyPolicyWebsite, pack.licenseAgreementWebsite,
                pack.imageDataVersion, if (pack.avoidCache) 1 else 0, if (pack.animatedStickerPack) 1 else 0
            ))
        }
    }

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        if (matcher.match(uri) != STICKERS_ASSET) return null
        // drop(1) skips "stickers_asset", and the destructuring takes the next two segments as
        // identifier and file name.
        val (identifier, fileName) = uri.pathSegments.drop(1)
        val pack = pack(identifier) ?: return null
        // context is set once the provider is attached, which happens before any call.
        val packDir = File(context!!.filesDir, "stickers_asset/$identifier")
        val file = when {
            // The tray name is checked first and is read from the try/ subfolder; stickers lie
            // directly in the pack folder. A sticker named like the tray would therefore be looked
            // up under try/.
            fileName == pack.trayImageFile -> File(packDir, "try/$fileName")
            pack.stickers.any { it.imageFileName == fileName } -> File(packDir, fileName)
            else -> return null
        }
        // Offset 0 with UNKNOWN_LENGTH exposes the whole file. When the listed file is absent on
        // disk, ParcelFileDescriptor.open throws FileNotFoundException instead of returning null.
        return AssetFileDescriptor(
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH
        )
    }

    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        METADATA, STICKERS -> "vnd.android.cursor.dir/vnd.${BuildConfig.CONTENT_PROVIDER_AUTHORITY}"
        METADATA_SINGLE_PACK -> "vnd.android.cursor.item/vnd.${BuildConfig.CONTENT_PROVIDER_AUTHORITY}"
        // Only the extension decides: "Funny_Faces.png" gives image/png, and any other name, such
        // as "faces_1.webp", gives image/webp.
        STICKERS_ASSET -> if (uri.lastPathSegment!!.endsWith(".png")) "image/png" else "image/webp"
        else -> null
    }

    /**
     * The provider is read-only.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()
}
