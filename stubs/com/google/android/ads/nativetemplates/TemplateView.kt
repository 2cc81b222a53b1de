/*
 * Stand-in for the native ad templates' TemplateView: an empty frame, since no native ad is ever
 * delivered here.
 */
package com.google.android.ads.nativetemplates

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.formats.UnifiedNativeAd

class TemplateView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun setStyles(styles: NativeTemplateStyle) {
        background = styles.mainBackgroundColor
    }

    fun setNativeAd(nativeAd: UnifiedNativeAd) {
    }
}
