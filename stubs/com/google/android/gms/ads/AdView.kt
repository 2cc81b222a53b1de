/*
 * Stand-in for the ads SDK's banner AdView: an empty view that stays empty, as there is no ad
 * service here.
 */
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun loadAd(request: AdRequest) {
    }
}
