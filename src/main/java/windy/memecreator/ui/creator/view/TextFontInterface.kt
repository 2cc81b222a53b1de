/*
 * Callbacks that receive typeface, colour, caps and size changes from the font dialog.
 */
package windy.memecreator.ui.creator.view

import android.graphics.Typeface

interface TextFontInterface{
    fun changeFont(typeface: Typeface?, index: Int)
    fun changeColor(color: Int)
    fun setAllCap()
    fun offAllCap()
    fun updateSize(size: Int)
}
