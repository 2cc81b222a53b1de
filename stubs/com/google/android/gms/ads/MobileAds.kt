/*
 * Stand-in for the ads SDK's MobileAds (play-services-ads is not served here, and an ad service
 * is not rebuilt): initialising does nothing, as no ad is ever served.
 */
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, appId: String) {
    }
}
