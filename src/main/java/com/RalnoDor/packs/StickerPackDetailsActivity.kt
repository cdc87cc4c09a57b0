/*
 * Shows one pack on a screen built from an intent extra. The Parcelable pack is read once in
 * onCreate. Its images are loaded with Glide from filesDir/stickers_asset/<identifier>/: the tray
 * from the try/ subfolder, and each sticker into its own square ImageView added to the grid. The
 * add button passes the identifier and name to BaseActivity.addStickerPackToWhatsApp.
 */
package com.RalnoDor.packs

import android.os.Bundle
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import com.RalnoDor.packs.model.Sticker_packs
import com.bumptech.glide.Glide

/**
 * Shows the pack given in "sticker_pack": its name, publisher, tray image and stickers. The up
 * button shows only when "show_up_button" is true; the add button hands the pack to the
 * messaging app.
 */
class StickerPackDetailsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sticker_pack_details)
        // The !! throws when the starting intent carries no "sticker_pack" extra.
        val stickerPack: Sticker_packs = intent.getParcelableExtra("sticker_pack")!!
        supportActionBar?.setDisplayHomeAsUpEnabled(intent.getBooleanExtra("show_up_button", false))

        findViewById<TextView>(R.id.pack_name).text = stickerPack.name
        findViewById<TextView>(R.id.author).text = stickerPack.publisher
        val packDir = "$filesDir/stickers_asset/${stickerPack.identifier}/"
        Glide.with(this).load(packDir + "try/" + stickerPack.trayImageFile).into(findViewById<ImageView>(R.id.tray_image))

        val grid = findViewById<GridLayout>(R.id.sticker_grid)
        // Screen width less 32 dp, then integer division by the column count. For a width of 1080
        // px at density 3 and 4 columns: (1080 - 96) = 984, and 984 / 4 = 246 px per cell.
        val size = (resources.displayMetrics.widthPixels - 32 * resources.displayMetrics.density).toInt() / grid.columnCount
        for (sticker in stickerPack.stickers) {
            val image = ImageView(this)
            // Width and height are both size, so every cell is square.
            grid.addView(image, size, size)
            Glide.with(this).load(packDir + sticker.imageFileName).into(image)
        }
        findViewById<View>(R.id.add_to_whatsapp_button).setOnClickListener {
            addStickerPackToWhatsApp(stickerPack.identifier, stickerPack.name)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves like back; returning true marks the event as handled.
        onBackPressed()
        return true
    }
}
