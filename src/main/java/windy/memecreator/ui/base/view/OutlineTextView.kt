package windy.memecreator.ui.base.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/**
 * Draws its text twice: first stroked in the outline colour, then filled in the text colour on
 * top, so the letters keep an outline on any background and in a bitmap drawn from the view.
 */
class OutlineTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    private var outlineColor = Color.BLACK
    private val outlineWidth = 2 * resources.displayMetrics.density
    private var drawing = false

    fun setOutlineColor(color: Int) {
        outlineColor = color
        invalidate()
    }

    override fun invalidate() {
        // Colour changes while drawing would otherwise schedule another draw.
        if (!drawing) super.invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        drawing = true
        val textColor = currentTextColor
        setTextColor(outlineColor)
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeWidth = outlineWidth
        super.onDraw(canvas)
        setTextColor(textColor)
        paint.style = Paint.Style.FILL
        super.onDraw(canvas)
        drawing = false
    }
}
