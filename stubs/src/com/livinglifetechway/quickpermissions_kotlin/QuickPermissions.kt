/*
 * Stand-in for com.livinglifetechway:quickpermissions-kotlin, which is not served here: the one
 * call this app makes, in the form it makes it.
 */
package com.livinglifetechway.quickpermissions_kotlin

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * Runs [callback] at once, returning its result, when every permission is granted. Otherwise asks
 * for them, returns null, and runs [callback] once all are granted; a refusal runs nothing.
 */
fun <T> ComponentActivity.runWithPermissions(vararg permissions: String, callback: () -> T): Any? {
    if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
        return callback()
    }
    var launcher: ActivityResultLauncher<Array<String>>? = null
    launcher = activityResultRegistry.register(
        "quickpermissions", ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        launcher?.unregister()
        if (granted.size == permissions.size && granted.values.all { it }) callback()
    }
    launcher.launch(arrayOf(*permissions))
    return null
}
