/*
 * Decides between a first-launch splash and loading the sticker packs. On first launch it waits
 * three seconds, clears the record of downloaded files and hands over to the storage permission
 * screen. On later launches it asks for storage permissions, fetches the sticker schema with
 * Retrofit and parses it in onListLoaded. Parsing fills stickerPacks, stores each pack and its
 * stickers with Hawk, then compares the schema's (pack identifier, file name) pairs against the
 * saved "filesDownloaded" record. Missing files download in parallel through
 * OnListLoadedDownloadCallback, which shares a counter and a failure set with this screen and
 * calls showStickerPack once every file has finished.
 */
package com.RalnoDor.packs

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.widget.TextView
import com.RalnoDor.packs.model.Sticker
import com.RalnoDor.packs.model.Sticker_packs
import com.RalnoDor.packs.service.FileDownloadService
import com.RalnoDor.packs.service.ServiceGenerator
import com.RalnoDor.packs.service.SimpleServiceGenerator
import com.google.gson.JsonObject
import com.livinglifetechway.quickpermissions_kotlin.runWithPermissions
import com.orhanobut.hawk.Hawk
import java.io.File
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EntryActivity : BaseActivity() {

    companion object {
        /**
         * Delay in milliseconds before the first launch leaves for the permission screen.
         */
        private val SPLASH_TIME_OUT: Long = 3000
    }

    private lateinit var mPrefs: SharedPreferences
    /**
     * Base folder for pack assets, set in onCreate; each download builds its own folder through
     * downloadDirFor.
     */
    var path: String = ""
    /**
     * Scratch list for one pack's stickers: filled, stored under the pack identifier, then cleared
     * before the next pack.
     */
    var mStickers: MutableList<Sticker> = mutableListOf()
    /**
     * The one list passed to every Sticker built in onListLoaded; nothing in this class adds to
     * it.
     */
    var mEmojis: MutableList<String> = mutableListOf()
    /**
     * Gathers the raw image_file value of each sticker across all packs.
     */
    var mDownloadFiles: MutableList<String> = mutableListOf()
    /**
     * Every pack parsed from the schema, in schema order; passed to showStickerPack and read by
     * the download callbacks once all files have finished.
     */
    var stickerPacks: MutableList<Sticker_packs> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)


        setContentView(R.layout.activity_entry)
        overridePendingTransition(0, 0)
        supportActionBar?.hide()
        mPrefs = MyAppClass.sInstance.sharedPreferences
        path = filesDir.toString() + "/stickers_asset"
        // Defaults to true when the key is absent; this class reads the flag but never writes it.
        if (mPrefs.getBoolean("first_launch", true)) {
            // Showing splash screen with a timer
            Handler(Looper.getMainLooper()).postDelayed({
                // Clearing the record makes the next schema load treat every file as not yet
                // downloaded.
                Hawk.delete("filesDownloaded")
                val i = Intent(this@EntryActivity, StoragePermissionActivity::class.java)
                startActivity(i)
                finish()
            }, SPLASH_TIME_OUT)
        } else
            getData()
    }


    /**
     * Runs the schema fetch only after both storage permissions are granted, through the
     * quickpermissions wrapper; the URL ends with this app's package name, so each build asks for
     * its own schema.
     */
    private fun getData(): Any? {
        return runWithPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE) {

            val url: String = "https://packs-server.example/generate-schema/" + packageName
            getStickerSchema(url)
        }
    }

    private fun getStickerSchema(url: String) {
        // The progress dialog cannot be cancelled and stays up until Retrofit reports a response
        // or a failure; both paths dismiss it.
        val alertDialog = Config.setProgressDialog(this@EntryActivity,getString(R.string.lblDownloadingConfig))
        alertDialog.setCancelable(false)
        alertDialog.show()
        val retrofit = ServiceGenerator.createService(FileDownloadService::class.java)
        val call = retrofit.downloadSchema(url)
        call.enqueue(object : Callback<JsonObject>{
            override fun onResponse(
                call: Call<JsonObject>,
                response: Response<JsonObject>
            ) {
                if (response.isSuccessful){
                    // The parsed JsonObject is turned back into text so onListLoaded can read it
                    // with org.json.
                    onListLoaded(response.body().toString(),false)
                    alertDialog.dismiss()
                } else {
                    alertDialog.dismiss()
                    // A non-2xx answer puts the status code and message in the error text view
                    // instead of parsing.
                    showErrorMessage("${response.code()} ${response.message()}")
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                alertDialog.dismiss()
                showErrorMessage(t.message.toString())
            }
        })
    }

    /**
     * Parses the schema, stores packs and stickers with Hawk, then works out which files still
     * need downloading. Example: the schema lists tray.png and s1.webp for pack p1 and the record
     * holds only [p1, tray.png]; one download starts, and showStickerPack runs when its callback
     * finishes. With nothing to download it shows the packs at once.
     */
    fun onListLoaded(jsonResult: String?, isNetwork: Boolean) {
        if (jsonResult == null) {
            return
        }
        try {
            // Each entry is a two-item list: pack identifier, then local file name.
            val listFilesToDownload : MutableList<List<String>> = mutableListOf()
            try {
                // A JSONException anywhere in this block is only printed; the code below still
                // runs with whatever packs were parsed before it.
                val holeObj = JSONObject(jsonResult)

                val playStoreLink = holeObj.getString("android_play_store_link")
                val stickerPackList = holeObj.optJSONArray("sticker_packs")
                for (i in 0 until stickerPackList .length()) {
                    val stickerPack = stickerPackList.getJSONObject(i)
                    // The schema carries animated as a string; only the exact value "1" means
                    // animated.
                    val isAnimated = "1" == stickerPack.getString("animated")

                    // Only the last URL segment is kept, with spaces turned into underscores; that
                    // name is both the stored tray image and the download key.
                    val tryPackImage = Config.getLastBitFromUrl(stickerPack.getString("tray_image_file")).replace(" ","_")
                    listFilesToDownload.add(mutableListOf(stickerPack.getString("identifier"), tryPackImage))
                    stickerPacks.add(
                        Sticker_packs(
                            stickerPack.getString("identifier"),
                            stickerPack.getString("name"),
                            stickerPack.getString("publisher"),
                            tryPackImage,
                            stickerPack.getString("publisher_email"),
                            stickerPack.getString("publisher_website"),
                            stickerPack.getString("privacy_policy_website"),
                            stickerPack.getString("license_agreement_website"),
                            stickerPack.getString("image_data_version"),
                            stickerPack.getBoolean("avoid_cache"),
                            isAnimated
                        )

                    )

                    val stickerList = stickerPack.getJSONArray("stickers")
                    for (j in 0 until stickerList.length()) {
                        val sticker = stickerList.getJSONObject(j)
                        // Sticker files are stored as .webp whatever the schema name says, so
                        // sticker names lose ".png" and only tray images land in the try folder
                        // chosen by downloadDirFor.
                        val tempImage = Config.getLastBitFromUrl(sticker.getString("image_file")).replace(".png",".webp")
                        listFilesToDownload.add(mutableListOf(stickerPack.getString("identifier"), tempImage))
                        mStickers.add(Sticker(tempImage, mEmojis))
                        mDownloadFiles.add(sticker.getString("image_file"))
                    }
                    // The pack's stickers are written under its identifier and read back from Hawk
                    // two lines down, so the pack's stickers come from storage rather than from
                    // mStickers, which is cleared right after.
                    Hawk.put(stickerPack.getString("identifier"), mStickers)
                    // Index i matches the pack just added only while stickerPacks starts this loop
                    // empty.
                    stickerPacks[i].androidPlayStoreLink = playStoreLink
                    stickerPacks[i].stickers = Hawk.get(stickerPack.getString("identifier"),ArrayList())
                    mStickers.clear()
                }
                // The full pack list is saved under sticker_packs once all packs are parsed.
                Hawk.put("sticker_packs",stickerPacks)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val listFilesDownloaded : List<List<String>> =
                Hawk.get("filesDownloaded", ArrayList<List<String>>())
            // Kotlin's list minus removes every pair equal to one in the record, and lists compare
            // by content, so a saved [p1, s1.webp] removes the schema's [p1, s1.webp]. The filter
            // then drops any pair whose folder or file resolves outside stickers_asset, for
            // example a name like ../x.
            val filesToDownload: List<List<String>> = (listFilesToDownload - listFilesDownloaded).filter {
                isWithinStickersAsset(downloadDirFor(it[0], it[1]), it[1])
            }
            if (filesToDownload.isEmpty()){
                // The cast holds because mutableListOf builds a java.util.ArrayList.
                showStickerPack(stickerPacks as ArrayList<Sticker_packs>)
            }else{
                val alertDialog = Config.setProgressDialog(
                    this@EntryActivity,
                    getString(R.string.lblDownloadingSince) + " 0 " + getString(R.string.lblDownloadingOf) + " " + filesToDownload.size
                )
                alertDialog.setCancelable(false)
                alertDialog.show()
                // Shared by every download callback; the callback that raises it to
                // filesToDownload.size finishes the whole batch.
                val completed = AtomicInteger()
                // Names of the files that were not fetched or not written, left out of the record.
                val failedFiles: MutableSet<String> = ConcurrentHashMap.newKeySet()
                val apiService = SimpleServiceGenerator.createService(FileDownloadService::class.java)

                for (fileToDownload in filesToDownload) {
                    val identifier = fileToDownload[0]
                    val fileName = fileToDownload[1]
                    // This local path shadows the field and is the target folder for this one
                    // file.
                    val path = downloadDirFor(identifier, fileName)

                    // Each file gets its own call and callback; all callbacks share the counter,
                    // the dialog and the failure set.
                    val call = apiService.downloadFile("https://packs-server.example/uploadpack/$fileName")

                    call.enqueue(
                        OnListLoadedDownloadCallback(
                            path,
                            fileName,
                            this,
                            apiService,
                            completed,
                            alertDialog,
                            filesToDownload,
                            listFilesToDownload,
                            failedFiles
                        )
                    )

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("ex", e.message.toString())
            // Errors outside the inner JSON block end here and are shown in the error text view.
            showErrorMessage(e.message.toString())
        }
    }

    /**
     * More than one pack opens the list screen; otherwise the first pack goes straight to the
     * details screen with no up button. Both paths finish this activity with no transition
     * animation.
     */
    fun showStickerPack(stickerPackList: ArrayList<Sticker_packs>) {
        if (stickerPackList.size >1){
            val intent = Intent(this, StickerPackListActivity::class.java)
            intent.putParcelableArrayListExtra("sticker_pack_list",stickerPackList)
            startActivity(intent)
            finish()
            overridePendingTransition(0, 0)
        }else{
            val intent = Intent(this, StickerPackDetailsActivity::class.java)
            intent.putExtra("show_up_button", false)
            intent.putExtra("sticker_pack", stickerPackList[0])
            startActivity(intent)
            finish()
            overridePendingTransition(0, 0)
        }

    }

    /**
     * Names containing .png (tray images) go to the pack's try subfolder, all others to the pack
     * folder. Example: tray.png for p1 gives filesDir/stickers_asset/p1/try/, s1.webp gives
     * filesDir/stickers_asset/p1/.
     */
    private fun downloadDirFor(packName: String, fileImage: String): String =
        if (fileImage.contains(".png")) {
            filesDir.toString() + "/stickers_asset/" + packName + "/try/"
        } else {
            filesDir.toString() + "/stickers_asset/" + packName + "/"
        }

    private fun isWithinStickersAsset(dirName: String, fileName: String): Boolean {
        // The trailing separator stops a sibling such as stickers_asset2 from passing the prefix
        // check.
        val base = File(filesDir, "stickers_asset").canonicalPath + File.separator
        // Canonical paths resolve .. segments and links, so both the folder and the final file
        // must land under the base.
        return File(dirName).canonicalPath.startsWith(base) &&
            File(dirName, fileName).canonicalPath.startsWith(base)
    }

    private fun showErrorMessage(errorMessage: String) {
        Log.e("EntryActivity", "error fetching sticker packs, $errorMessage")
        // Shows the message in the layout's error text view; the screen stays open.
        val errorMessageTV: TextView = findViewById(R.id.error_message)
        errorMessageTV.text = getString(R.string.error_message, errorMessage)
    }
}
