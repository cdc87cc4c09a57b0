/*
 * Stand-in for Google Mobile Ads' app-open ads (not served here): only the types the app names.
 */
package com.google.android.gms.ads.appopen

abstract class AppOpenAd {
    abstract class AppOpenAdLoadCallback
}
