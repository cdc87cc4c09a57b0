package com.RalnoDor.packs

import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.RalnoDor.packs.model.Sticker_packs

/**
 * Lists the packs given in "sticker_pack_list", with the info web-view rows that the adapter's
 * filter lays out, and a search field that filters the packs by name.
 */
class StickerPackListActivity : BaseActivity(), StickerPackListAdapter.OnAddButtonClickedListener {

    private lateinit var stickerPackList: ArrayList<Sticker_packs>
    private lateinit var adapter: StickerPackListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sticker_pack_list)
        stickerPackList = intent.getParcelableArrayListExtra("sticker_pack_list")!!
        adapter = StickerPackListAdapter(
            ArrayList<Any>(stickerPackList), this, this, intent.getBooleanExtra("animated", false), this
        )
        val recyclerView = findViewById<RecyclerView>(R.id.sticker_pack_list)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        adapter.filter.filter("")
        findViewById<EditText>(R.id.search_field).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) = adapter.filter.filter(s)
        })
    }

    /** Asks the messaging app, each time the list shows, which packs it already has. */
    override fun onResume() {
        super.onResume()
        stickerPackList.forEach { it.setIsWhitelisted(isWhitelisted(it.identifier)) }
        adapter.notifyDataSetChanged()
    }

    /** False when the messaging app, and so its check provider, is absent. */
    private fun isWhitelisted(identifier: String): Boolean {
        val uri = Uri.Builder().scheme("content").authority("com.whatsapp.provider.sticker_whitelist_check")
            .appendPath("is_whitelisted")
            .appendQueryParameter("authority", BuildConfig.CONTENT_PROVIDER_AUTHORITY)
            .appendQueryParameter("identifier", identifier)
            .build()
        contentResolver.query(uri, null, null, null, null)?.use {
            return it.moveToFirst() && it.getInt(it.getColumnIndexOrThrow("result")) == 1
        }
        return false
    }

    override fun onAddButtonClicked(stickerPack: Sticker_packs) =
        addStickerPackToWhatsApp(stickerPack.identifier, stickerPack.name)
}
