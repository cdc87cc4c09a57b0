/*
 * Shows a storage-permission screen and, once the user taps its button and the permissions are
 * granted, fetches a JSON sticker schema for this app's package, parses it into sticker packs
 * saved with Hawk, downloads the pack files not yet recorded as fetched, then opens the pack list
 * or a single pack's details. Control runs from getData to getStickerSchema, then onListLoaded,
 * then one download callback per file, and ends in showStickerPack. stickerPacks, the reusable
 * mStickers buffer and the Hawk keys "sticker_packs" and "filesDownloaded" are shared across these
 * steps. The finishing step is taken by whichever download callback raises the shared counter to
 * the number of files.
 */
package com.RalnoDor.packs

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.RalnoDor.packs.model.Sticker
import com.RalnoDor.packs.model.Sticker_packs
import com.RalnoDor.packs.service.FileDownloadService
import com.RalnoDor.packs.service.ServiceGenerator
import com.RalnoDor.packs.service.SimpleServiceGenerator
import com.bumptech.glide.Glide
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.gson.JsonObject
import com.livinglifetechway.quickpermissions_kotlin.runWithPermissions
import com.orhanobut.hawk.Hawk
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StoragePermissionActivity : AppCompatActivity() {

    var dialog: AlertDialog? = null

    /**
     * Base folder for pack assets, set in onCreate; the download loop declares its own local path
     * with the same name.
     */
    var path: String = ""

    /**
     * Buffer for one pack's stickers: filled while that pack is parsed, stored in Hawk under the
     * pack identifier, then cleared before the next pack.
     */
    var mStickers: MutableList<Sticker> = ArrayList()
    var mEmojis: MutableList<String> = ArrayList()
    /**
     * Collects the raw image_file value of every sticker across all packs, in schema order.
     */
    var mDownloadFiles: MutableList<String> = ArrayList()
    var stickerPacks: MutableList<Sticker_packs> = ArrayList()
    /**
     * Used here only to set the first_launch flag to false when onListLoaded ends.
     */
    private val mPrefs: SharedPreferences = MyAppClass.sInstance.sharedPreferences


    //Open Ads
    private var AD_UNIT_ID: String? = null
    private var appOpenAd: AppOpenAd? = null
    private var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    private var isShowingAd = false
    private var loadTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storage_permission)


        val imageView = findViewById<ImageView>(R.id.imageLoader)
        Glide.with(this)
            .load(R.drawable.pantallapermisos)
            .into(imageView)


        val btnStorage = findViewById<Button>(R.id.btnStorage)
        path = "$filesDir/stickers_asset"
        btnStorage.setOnClickListener { getData() }
    }

    /**
     * The block runs only after the permissions library reports both storage permissions granted,
     * so each tap can start a fresh schema request.
     */
    private fun getData() = runWithPermissions(
        android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    ) {
        // The schema address ends with this app's package name, so the server answers with the
        // packs for this build.
        getStickerSchema("https://packserver.example/generate-schema/$packageName")
    }

    private fun getStickerSchema(url: String) {
        // Non-cancelable dialog covering the schema request; both callbacks dismiss it on every
        // outcome.
        val alertDialog = Config.setProgressDialog(this, getString(R.string.lblDownloadingConfig))
        alertDialog.setCancelable(false)
        alertDialog.show()
        val service: FileDownloadService = ServiceGenerator.createService(FileDownloadService::class.java)
        service.downloadSchema(url).enqueue(object : Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {

                if (response.isSuccessful) {
                    // The parsed JsonObject is turned back into text for onListLoaded, which
                    // parses it again with org.json; a null body arrives as the text "null", which
                    // JSONObject rejects.
                    onListLoaded("${response.body()}", false)
                    alertDialog.dismiss()
                } else {
                    // A non-success status only closes the dialog; nothing is parsed and the
                    // screen stays, so the button can be tapped again.
                    alertDialog.dismiss()
                }
            }

            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                Log.e("error", "${t.message}")
                alertDialog.dismiss()
            }
        })
    }

    /**
     * Builds remoteFilesList as [identifier, file name] pairs, the tray image first and then each
     * sticker, fills stickerPacks, and either navigates at once or starts one download per missing
     * file. A null jsonResult skips all of this but still clears first_launch.
     */
    fun onListLoaded(jsonResult: String?, jsonSwitch: Boolean) {
        jsonResult?.let {
            try {
                val rootObject: JSONObject
                val waPackArray: JSONArray

                val remoteFilesList: MutableList<List<String>> = ArrayList()
                val localFilesList: MutableList<List<String>> = ArrayList()

                // A JSONException here ends parsing midway: packs read so far stay in
                // stickerPacks, the "sticker_packs" write is skipped, and the download step still
                // runs with the pairs gathered so far.
                try {
                    rootObject = JSONObject(jsonResult)
                    val androidPlayStoreLink: String = rootObject.getString("android_play_store_link")
                    // A missing "sticker_packs" array makes the !! throw a NullPointerException,
                    // which this inner catch does not take; the outer catch does, so no downloads
                    // or navigation follow.
                    waPackArray = rootObject.optJSONArray("sticker_packs")!!

                    val len: Int = waPackArray.length()
                    var i = 0
                    while (i < len) {
                        val waPack: JSONObject = waPackArray.getJSONObject(i)
                        // Only the exact string "1" marks a pack as animated; any other value
                        // gives false.
                        val isAnimated: Boolean = waPack.getString("animated") == "1"
                        val tray_image_file: String = waPack.getString("tray_image_file")
                        // Spaces in the name become underscores, so a name "my tray.png" is stored
                        // and fetched as "my_tray.png".
                        val tray_image: String = Config.getLastBitFromUrl(tray_image_file).replace(" ", "_")
                        val identifier: String = waPack.getString("identifier")
                        remoteFilesList.add(
                            mutableListOf(
                                identifier,
                                tray_image
                            )
                        )

                        // stickerPacks[i] below assumes this add lands at index i, which holds
                        // only when stickerPacks is empty as the loop begins.
                        stickerPacks.add(
                            Sticker_packs(
                                identifier,
                                waPack.getString("name"),
                                waPack.getString("publisher"),
                                tray_image,
                                waPack.getString("publisher_email"),
                                waPack.getString("publisher_website"),
                                waPack.getString("privacy_policy_website"),
                                waPack.getString("license_agreement_website"),
                                waPack.getString("image_data_version"),
                                waPack.getBoolean("avoid_cache"),
                                isAnimated
                            )
                        )


                        //Stickers
                        val masterStickers: JSONArray = waPack.getJSONArray("stickers")
                        val length: Int = masterStickers.length()
                        var d = 0
                        while (d < length) {
                            val sticker: JSONObject = masterStickers.getJSONObject(d)
                            val imageFile = sticker.getString("image_file")
                            // Sticker names switch from .png to .webp, so "a.png" becomes
                            // "a.webp", while the tray name keeps .png; the download loop relies
                            // on that suffix to tell the two apart.
                            val imageName: String = Config.getLastBitFromUrl(imageFile).replace(".png", ".webp")
                            remoteFilesList.add(
                                mutableListOf<String>(
                                    identifier,
                                    imageName
                                )
                            )
                            mStickers.add(Sticker(imageName, mEmojis))
                            mDownloadFiles.add(sticker.getString("image_file"))
                            d++
                        }
                        // The pack takes the list read back from Hawk under its identifier, not
                        // mStickers itself, which is cleared for the next pack.
                        Hawk.put(waPack.getString("identifier"), mStickers)
                        // The single play-store link from the schema root is set on every pack.
                        stickerPacks[i].setAndroidPlayStoreLink(androidPlayStoreLink)
                        stickerPacks[i]
                            .setStickers(
                                Hawk.get<MutableList<Sticker>>(
                                    waPack.getString("identifier"),
                                    ArrayList<Sticker>()
                                )
                            )
                        mStickers.clear()
                        i++
                    }
                    Hawk.put("sticker_packs", stickerPacks)
                } catch (je: JSONException) {
                    je.printStackTrace()
                }
                // The record written by an earlier run; with no record the default is empty and
                // every remote pair counts as missing.
                localFilesList.addAll(Hawk.get("filesDownloaded", ArrayList()))
                //Get list of file to download
                val downloadFiles: List<List<String>> = (remoteFilesList - localFilesList.toSet())
                    .filter { isInsideStickerFolder(it[0], it[1]) }
                // Missing files are remote pairs absent from the record and passing
                // isInsideStickerFolder: remote [p1,tray.png], [p1,a.webp], [p1,b.webp] against a
                // record holding the first two leaves only [p1,b.webp]. When nothing is missing
                // the pack screen opens at once.
                if (downloadFiles.isEmpty()) {
                    showStickerPack(stickerPacks as ArrayList<Sticker_packs>)
                } else {
                    val progressDialog = Config.setProgressDialog(
                        this, getString(R.string.lblDownloadingSince) + " " + 0 + " " + getString(R.string.lblDownloadingOf) + " " + downloadFiles.size
                    )

                    progressDialog.setCancelable(false)
                    progressDialog.show()

                    // Counts every file that finishes, whether written, rejected by the server or
                    // failed on the network; the one increment that equals downloadFiles.size runs
                    // the finishing step.
                    var downloadPosition = AtomicInteger()
                    // Names of the files that were not fetched or not written, left out of the record.
                    val failedFiles: MutableSet<String> = ConcurrentHashMap.newKeySet()
                    val downloadService: FileDownloadService =
                        SimpleServiceGenerator.createService(FileDownloadService::class.java)
                    downloadFiles.forEach { filesDownload ->
                        val identifier = filesDownload[0]
                        val fileName = filesDownload[1]
                        // Stickers go to the pack folder; names containing ".png", the tray
                        // images, go to its "try" subfolder.
                        var path = "$filesDir/stickers_asset/$identifier/"
                        if (fileName.contains(".png")) {
                            path = "$filesDir/stickers_asset/$identifier/" + "try/"
                        }

                        // Only the file name, not the pack identifier, goes into the download
                        // address.
                        downloadService.downloadFile("https://packserver.example/uploadpack/${fileName}")
                            .enqueue(object : Callback<ResponseBody?> {
                                override fun onResponse(
                                    call: Call<ResponseBody?>,
                                    response: Response<ResponseBody?>
                                ) {
                                    if (response.isSuccessful) {
                                        // The body is written on the IO dispatcher to keep disk
                                        // work off the main thread; every view change is posted
                                        // back with runOnUiThread.
                                        GlobalScope.launch(Dispatchers.IO) {
                                            val writtenToDisk = Config.writeResponseBodyToDisk(response.body()!!, path, fileName)
                                            if (!writtenToDisk) failedFiles.add(fileName)
                                            // Counted once this file's write has ended, so the call
                                            // that reaches downloadFiles.size comes after every write.
                                            val position = downloadPosition.incrementAndGet()
                                            // The progress text changes only after a successful
                                            // write.
                                            if (writtenToDisk) {
                                                runOnUiThread {
                                                    progressDialog.findViewById<TextView>(R.id.txtDialog).text =
                                                        getString(R.string.lblDownloadingSince) + " " + downloadPosition + " " + getString(
                                                            R.string.lblDownloadingOf
                                                        ) + " " + downloadFiles.size
                                                }
                                            }
                                            // AtomicInteger gives each callback a distinct
                                            // position, so exactly one finishes, after all other
                                            // callbacks have counted themselves.
                                            if (position == downloadFiles.size) {
                                                runOnUiThread {
                                                    // Stores the remote list less the failed files, so the
                                                    // next run skips every file written and fetches the rest.
                                                    Hawk.put("filesDownloaded", remoteFilesList.filter { it[1] !in failedFiles })
                                                    // Any error while closing the dialog is ignored so
                                                    // that navigation below still runs.
                                                    try {
                                                        if (progressDialog != null && progressDialog.isShowing) {
                                                            progressDialog.dismiss()
                                                        }
                                                    } catch (e: Exception) {
                                                    }
                                                    showStickerPack(stickerPacks as ArrayList<Sticker_packs>)
                                                }
                                            }
                                        }
                                    } else {
                                        // A non-success status counts as a failed file; when this
                                        // branch is the last to finish, the filesDownloaded record
                                        // is not written.
                                        failedFiles.add(fileName)
                                        if (downloadPosition.incrementAndGet() == downloadFiles.size) {
                                            runOnUiThread {
                                                if (progressDialog.isShowing) progressDialog.dismiss()

                                                showStickerPack(stickerPacks as ArrayList<Sticker_packs>)
                                            }
                                        }
                                    }
                                }

                                // A network or conversion failure is handled like a rejected
                                // response: marked failed, counted, and, if last, closes the
                                // dialog and opens the packs without writing the record.
                                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                                    Log.e("error", "${t.message}")
                                    failedFiles.add(fileName)
                                    if (downloadPosition.incrementAndGet() == downloadFiles.size) {
                                        runOnUiThread {
                                            if (progressDialog.isShowing) progressDialog.dismiss()

                                            showStickerPack(stickerPacks as ArrayList<Sticker_packs>)
                                        }
                                    }
                                }
                            })
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("ex", "${e.message}")
            }
        }
        // Runs once parsing and any download setup return, even for null input or a caught error,
        // so downloads can still be running when the flag is saved.
        val editor: SharedPreferences.Editor = mPrefs.edit()
        editor.putBoolean("first_launch", false)
        editor.apply()
    }

    /**
     * Canonical paths resolve ".." and links before comparing. An identifier "../x" resolves
     * beside stickers_asset and fails the prefix test; a file name "../../a" climbs out of the
     * pack folder and fails too. The check always joins the "try" subfolder whatever the real
     * destination, and any I/O error returns false, leaving that file out.
     */
    private fun isInsideStickerFolder(identifier: String, fileName: String): Boolean {
        return try {
            val base = File(filesDir, "stickers_asset").canonicalFile
            val prefix = base.path + File.separator
            val packDir = File(base, identifier).canonicalFile
            val target = File(File(packDir, "try"), fileName).canonicalFile
            packDir.path.startsWith(prefix) && target.path.startsWith(packDir.path + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * More than one pack opens the list screen; otherwise the first pack opens in the details
     * screen, so the list must hold at least one pack. finish() removes this screen from the back
     * stack and overridePendingTransition(0, 0) turns off the switch animation.
     */
    fun showStickerPack(stickerPackList: ArrayList<Sticker_packs>) {
        // Showing up the sticker pack activity
        if (stickerPackList.size > 1){
            val intent = Intent(this, StickerPackListActivity::class.java)
            // Passes false for "animated" whatever the packs' own animated flags are.
            intent.putExtra("animated", false)
            intent.putParcelableArrayListExtra("sticker_pack_list", stickerPackList)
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
}
