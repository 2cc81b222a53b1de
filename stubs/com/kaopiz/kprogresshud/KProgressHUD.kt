/*
 * Stand-in for the kprogresshud library (not served here): a small progress dialog that shows
 * its label and the progress it is given, built with the calls DownloadHelper makes.
 */
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class KProgressHUD private constructor(context: Context) {

    enum class Style { PIE_DETERMINATE }

    private val dialog = Dialog(context)
    private val label = TextView(context)
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val content = LinearLayout(context)
    private var width = ViewGroup.LayoutParams.WRAP_CONTENT
    private var height = ViewGroup.LayoutParams.WRAP_CONTENT

    init {
        content.orientation = LinearLayout.VERTICAL
        content.addView(progressBar)
        content.addView(label)
        label.setTextColor(Color.WHITE)
        dialog.setContentView(content)
        dialog.setCancelable(false)
    }

    val isShowing: Boolean
        get() = dialog.isShowing

    /**
     * This stub ignores the style and always shows a horizontal progress bar, unlike the
     * kprogresshud library, where PIE_DETERMINATE switches the indicator to a pie.
     */
    fun setStyle(style: Style) = this

    fun setLabel(text: String) = apply { label.text = text }

    fun setSize(width: Int, height: Int) = apply {
        val density = content.resources.displayMetrics.density
        this.width = (width * density).toInt()
        this.height = (height * density).toInt()
    }

    fun setBackgroundColor(color: Int) = apply { dialog.window?.setBackgroundDrawable(ColorDrawable(color)) }

    fun setDimAmount(dimAmount: Float) = apply { dialog.window?.setDimAmount(dimAmount) }

    fun setMaxProgress(max: Int) = apply { progressBar.max = max }

    fun setProgress(progress: Int) {
        progressBar.progress = progress
    }

    fun show() = apply {
        dialog.show()
        dialog.window?.setLayout(width, height)
    }

    fun dismiss() {
        dialog.dismiss()
    }

    companion object {
        @JvmStatic
        fun create(context: Context) = KProgressHUD(context)
    }
}
