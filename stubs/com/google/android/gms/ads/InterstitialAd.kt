/*
 * Stand-in for the ads SDK's InterstitialAd. There is no ad service here: every load ends in
 * onAdFailedToLoad on the listener, isLoaded stays false and show does nothing.
 */
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    val isLoaded: Boolean = false

    fun loadAd(request: AdRequest?) {
        adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
    }

    fun show() {
    }
}
