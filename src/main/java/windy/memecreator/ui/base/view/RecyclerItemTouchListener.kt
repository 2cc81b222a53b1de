/*
 * Turns raw RecyclerView touches into item click and long-press callbacks. Each intercepted event
 * records the child under the finger and its adapter position, then goes to a GestureDetector
 * whose tap and long-press handlers read that pair and call the abstract methods.
 */
package windy.memecreator.ui.base.view

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

abstract class RecyclerItemTouchListener(context: Context) : RecyclerView.OnItemTouchListener{


    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
    }

    /**
     * Child under the most recent touch; null when the touch hit no child, which blocks both
     * callbacks.
     */
    private var view: View? = null
    /**
     * Adapter position of view, or -1 when there is none; only values above -1 reach the
     * callbacks.
     */
    private var pos: Int = -1
    private val gestureDetector: GestureDetector

    init {
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) {
                if (view != null && pos > -1) {
                    onItemLongPress(view!!, pos)
                }
                super.onLongPress(e)
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (view != null && pos > -1) {
                    onItemClick(view!!, pos)
                }
                return super.onSingleTapUp(e)
            }

        })
    }

    /**
     * Always returns false, so the RecyclerView still scrolls and its children still get every
     * event.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        var view = rv.findChildViewUnder(e.x, e.y)
        var position:Int
        if(view!=null) {
            this.view = view
            position = rv.getChildAdapterPosition(view)
        }
        else
        {
            this.view = null
            position = -1
        }
        pos = position
        gestureDetector.onTouchEvent(e)
        return false
    }

    abstract fun onItemClick(view: View, position: Int)

    abstract fun onItemLongPress(view: View, position: Int)

}
