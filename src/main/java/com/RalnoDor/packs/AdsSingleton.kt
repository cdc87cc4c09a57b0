package com.RalnoDor.packs

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Loads and shows the interstitial shown before a pack opens.
 */
class AdsSingleton {

    companion object {
        private const val INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712"
    }

    private var interstitialAd: InterstitialAd? = null

    /**
     * Loads an interstitial; [callback] runs when the load ends, filled or not.
     */
    fun loadIntrestrialAds(context: Context, callback: Runnable) {
        InterstitialAd.load(context, INTERSTITIAL_AD_UNIT_ID, AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    callback.run()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialAd = null
                    callback.run()
                }
            })
    }

    /**
     * Shows the loaded interstitial; [callback] runs when it closes, or at once when there is none.
     */
    fun showIntrestrialAds(context: Context, callback: Runnable) {
        val ad = interstitialAd
        if (ad == null || context !is Activity) {
            callback.run()
            return
        }
        interstitialAd = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() = callback.run()

            override fun onAdFailedToShowFullScreenContent(error: AdError) = callback.run()
        }
        ad.show(context)
    }
}
