/*
 * Text variant of BaseObject, backed by an outline text view inflated in initView. Each press
 * sends the current text to objectListener.updateTextToCaption. The setters pass case, colour,
 * size and typeface on to the text view.
 */
package windy.memecreator.data.model.meme

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View

import windy.memecreator.R
import windy.memecreator.ui.base.view.OutlineTextView

class TextObject @SuppressLint("ClickableViewAccessibility")
constructor(ct: Context) : BaseObject(ct) {
    private lateinit var textView: OutlineTextView

    /**
     * Reads and writes the text view directly, so it needs initView to have run, which the base
     * constructor ensures.
     */
    var text: String
        get() = textView.text.toString()
        set(text) {
            textView.text = text
        }

    @SuppressLint("ClickableViewAccessibility")
    public override fun initView(ct: Context): View {
        val topLayout = View.inflate(ct, R.layout.text_object_layout, null)
        textView = topLayout.findViewById(R.id.text)
        return topLayout
    }

    override fun onDispatchDown() {
        objectListener.updateTextToCaption(textView.text.toString())
    }

    fun setAllCap(cap: Boolean) {
        textView.isAllCaps = cap
    }

    fun setTextColor(color: Int) {
        // A fill equal to any of the six listed colour resources gets a white outline, and every
        // other colour gets a black one.
        if (color == resources.getColor(R.color.color_black) || color == resources.getColor(R.color.color_red)
                || color == resources.getColor(R.color.color_ping) || color == resources.getColor(R.color.color_blue)
                || color == resources.getColor(R.color.color_orange) || color == resources.getColor(R.color.color_tear)) {
            textView.setOutlineColor(resources.getColor(R.color.color_white))
        } else {
            textView.setOutlineColor(resources.getColor(R.color.color_black))
        }
        textView.setTextColor(color)

    }

    fun setTextSize(size: Int) {
        // size is scaled against 25: a size of 25 gives exactly the text_size dimension in pixels,
        // and 50 gives twice it.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * resources
                .getDimension(R.dimen.text_size) / 25)
    }

    fun setTypeface(type: Typeface) {
        textView.typeface = type
    }


}
