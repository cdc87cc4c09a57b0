/*
 * Handles the result of one file download started by EntryActivity.onListLoaded. A successful
 * answer is written to disk on an IO coroutine; a failed call or an error status adds the file
 * name to the shared failure set. Every finished file, written or not, raises the shared counter
 * once. Whichever callback brings the counter to the batch size dismisses the progress dialog and
 * shows the sticker packs on the UI thread.
 */
package com.RalnoDor.packs

import android.app.AlertDialog
import android.util.Log
import android.widget.TextView
import com.RalnoDor.packs.model.Sticker_packs
import com.RalnoDor.packs.service.FileDownloadService
import com.orhanobut.hawk.Hawk
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class OnListLoadedDownloadCallback(
    private val dirName: String,
    private val fileName: String,
    private val activity: EntryActivity,
    private val api: FileDownloadService,
    private val completed: AtomicInteger,
    private val dialog: AlertDialog,
    private val filesToDownload: List<List<String>>,
    private val listFilesToDownload: List<List<String>>,
    private val failedFiles: MutableSet<String>
) : Callback<ResponseBody?> {
    override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
        if (response.isSuccessful) {
            // Disk writing runs off the main thread; UI changes go back through runOnUiThread.
            GlobalScope.launch(Dispatchers.IO) {
                val writtenToDisk =
                    Config.writeResponseBodyToDisk(response.body()!!, dirName, fileName)
                if (!writtenToDisk) failedFiles.add(fileName)
                // Counted once the file's write has ended, so the call that reaches
                // filesToDownload.size comes after every write.
                val position = completed.incrementAndGet()

                if (writtenToDisk) {
                    activity.runOnUiThread {
                        // Reads the counter again rather than using position, so the text may
                        // already include files finished by other callbacks.
                        dialog.findViewById<TextView>(R.id.txtDialog).setText(
                            activity.getString(
                            R.string.lblDownloadingSince
                        ) + " " + completed.get() + " " + activity.getString(R.string.lblDownloadingOf) + " " + filesToDownload.size
                    ) }
                }
                // Example: with 5 files and four already finished, this write brings position to 5
                // and ends the batch.
                if (position == filesToDownload.size) {
                    activity.runOnUiThread {
                        // Records the full schema pair list, not just this batch, less the failed
                        // files, so the next launch downloads only those.
                        Hawk.put("filesDownloaded", listFilesToDownload.filter { it[1] !in failedFiles })
                        // Dismiss errors are swallowed so the pack screen still opens.
                        try {
                            if (dialog.isShowing) {
                                dialog.dismiss()
                            }
                        } catch (e: Exception) {
                        }
                        activity.showStickerPack(activity.stickerPacks as ArrayList<Sticker_packs>)
                    }
                }
            }
        } else {
            // An error answer, such as 404, counts like a failed call.
            onFailure(call, HttpException(response))
        }
    }

    /**
     * Logs the error, records the file as failed and counts it as finished; if it is the last one,
     * the dialog closes and the packs are shown.
     */
    override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
        Log.e("error", t.message.toString())
        failedFiles.add(fileName)
        if (completed.incrementAndGet() == filesToDownload.size) {
            activity.runOnUiThread {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                activity.showStickerPack(activity.stickerPacks as ArrayList<Sticker_packs>)
            }

        }
    }

}
