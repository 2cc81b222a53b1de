/*
 * Stand-in for the ads SDK's AdListener: the callbacks an ad view or interstitial reports to.
 */
package com.google.android.gms.ads

open class AdListener {
    open fun onAdLoaded() {}

    open fun onAdClosed() {}

    open fun onAdFailedToLoad(errorCode: Int) {}
}
