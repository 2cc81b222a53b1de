/*
 * Stand-in for the ads SDK's UnifiedNativeAd: the native ad a loader would deliver (none is, here).
 */
package com.google.android.gms.ads.formats

abstract class UnifiedNativeAd {
    abstract fun destroy()

    fun interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }
}
