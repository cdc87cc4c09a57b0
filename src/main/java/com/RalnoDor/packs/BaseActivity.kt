package com.RalnoDor.packs

import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens.
 */
open class BaseActivity : AppCompatActivity() {

    companion object {
        const val ADD_PACK = 200
    }

    /**
     * Hands the pack to the messaging app that takes sticker packs; it reads the pack from
     * StickerContentProvider. Without that app, a short message.
     */
    fun addStickerPackToWhatsApp(identifier: String, stickerPackName: String) {
        val intent = Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK")
            .putExtra("sticker_pack_id", identifier)
            .putExtra("sticker_pack_authority", BuildConfig.CONTENT_PROVIDER_AUTHORITY)
            .putExtra("sticker_pack_name", stickerPackName)
        try {
            startActivityForResult(intent, ADD_PACK)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.add_pack_fail, Toast.LENGTH_LONG).show()
        }
    }
}
