package com.RalnoDor.packs

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import java.io.File
import java.io.IOException
import okhttp3.ResponseBody

object Config {

    /**
     * Builds, without showing it, a dialog with a spinner and [message] in R.id.txtDialog.
     */
    fun setProgressDialog(context: Context, message: String): AlertDialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null)
        view.findViewById<TextView>(R.id.txtDialog).text = message
        return AlertDialog.Builder(context).setView(view).create()
    }

    /**
     * The last path segment, e.g. "https://host/uploadpack/my tray.png" gives "my tray.png".
     */
    fun getLastBitFromUrl(url: String): String = url.substringAfterLast('/')

    /**
     * Writes [body] to dirName/fileName, making dirName first. False when anything fails.
     */
    fun writeResponseBodyToDisk(body: ResponseBody, dirName: String, fileName: String): Boolean =
        try {
            val dir = File(dirName)
            dir.mkdirs()
            body.byteStream().use { input -> File(dir, fileName).outputStream().use { input.copyTo(it) } }
            true
        } catch (e: IOException) {
            false
        }
}
