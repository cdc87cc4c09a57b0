package com.RalnoDor.packs

import android.app.Application
import android.content.SharedPreferences
import com.orhanobut.hawk.Hawk

/**
 * The application. It keeps itself in [sInstance] for screens that need the app's preferences or
 * the ads singleton, and initialises Hawk before any screen starts.
 */
class MyAppClass : Application() {

    companion object {
        lateinit var sInstance: MyAppClass
    }

    lateinit var sharedPreferences: SharedPreferences

    @JvmField
    val mAdsSingleton = AdsSingleton()

    override fun onCreate() {
        super.onCreate()
        sInstance = this
        sharedPreferences = getSharedPreferences(packageName + "_preferences", MODE_PRIVATE)
        Hawk.init(this).build()
    }
}
