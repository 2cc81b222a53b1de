/*
 * Stand-in for the ads SDK's native AdLoader: a load delivers no native ad, as there is no ad
 * service here.
 */
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.formats.UnifiedNativeAd

class AdLoader private constructor() {

    fun loadAd(request: AdRequest) {
    }

    class Builder(context: Context, adUnitId: String) {
        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) = this

        fun build() = AdLoader()
    }
}
