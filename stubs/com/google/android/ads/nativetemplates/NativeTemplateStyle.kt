/*
 * Stand-in for the native ad templates' NativeTemplateStyle: holds the background its Builder is
 * given.
 */
package com.google.android.ads.nativetemplates

import android.graphics.drawable.ColorDrawable

class NativeTemplateStyle private constructor(val mainBackgroundColor: ColorDrawable?) {

    class Builder {
        private var mainBackgroundColor: ColorDrawable? = null

        fun withMainBackgroundColor(color: ColorDrawable) = apply { mainBackgroundColor = color }

        fun build() = NativeTemplateStyle(mainBackgroundColor)
    }
}
