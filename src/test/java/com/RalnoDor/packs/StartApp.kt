package com.RalnoDor.packs

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: the README's start command runs it to start the app under Robolectric, its host
 * here, from EntryActivity. On the permission screen it grants storage and taps the button, as a
 * person would; it prints every screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(EntryActivity::class.java).setup().get()
        while (true) {
            println("Screen: ${activity.javaClass.simpleName} ${texts(activity.window.decorView)}")
            if (activity is StoragePermissionActivity) {
                shadowOf(activity.application).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                activity.findViewById<View>(R.id.btnStorage).performClick()
            }
            val next = waitFor { shadowOf(activity).nextStartedActivity } ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)
                .setup().get()
        }
    }

    private fun texts(view: View): List<CharSequence> = when {
        view is TextView && view.isShown -> listOf(view.text)
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
