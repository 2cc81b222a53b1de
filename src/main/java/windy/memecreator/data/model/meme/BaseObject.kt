/*
 * Abstract overlay view that can be selected, dragged, rotated, resized and deleted inside a
 * RelativeLayout parent. Subclasses inflate its content through initView, whose layout must
 * contain the border and the three handle views looked up in init. On ACTION_DOWN,
 * dispatchTouchEvent selects the object, notifies objectListener and sets state to MOVE. A touched
 * handle's listener, reached through super.dispatchTouchEvent, then replaces that state with
 * ROTATE, RESIZE or DELETE. Later events rotate or resize in dispatchTouchEvent, or drag in
 * onTouchEvent, and objectListener must be set before the first touch.
 */
package windy.memecreator.data.model.meme

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.RelativeLayout

import de.hdodenhof.circleimageview.CircleImageView

import windy.memecreator.R
import windy.memecreator.ui.creator.view.ObjectListener

abstract class BaseObject @SuppressLint("ClickableViewAccessibility")
constructor(ct: Context) : FrameLayout(ct) {

    /**
     * Kept apart from View's own id, and stays -1 until setID is called.
     */
    var viewID: Int = -1

    var border: FrameLayout
    var resize: CircleImageView
    var rotate: CircleImageView
    var delete: CircleImageView

    /**
     * Last laid-out size, refreshed in onLayout. The touch code takes the view's centre from it,
     * so the centre is 0,0 before the first layout.
     */
    var viewWidth: Int = 0
    var viewHeight: Int = 0

    /**
     * currAngle is the latest touch angle and prevAngle the one before it. currRotation is the
     * angle at ACTION_DOWN, which every rotation delta is measured against.
     */
    private var currAngle: Float = 0f
    private var prevAngle: Float = 0f
    private var currRotation: Float = 0f

    /**
     * Offset between the raw touch point and the view's margins at ACTION_DOWN, so the grabbed
     * point stays under the finger while dragging.
     */
    private var deltaX: Float = 0f
    private var deltaY: Float = 0f

    lateinit var objectListener: ObjectListener

    var state: State = State.IDLE

    fun getID(): Int {
        return viewID
    }

    fun setID(id: Int) {
        viewID = id
    }

    init {

        // initView runs inside the base constructor, before a subclass's property initializers, so
        // any subclass property with an initializer is reset after initView returns.
        val v = initView(ct)
        border = v.findViewById(R.id.text_border)
        delete = v.findViewById(R.id.iv_delete)
        resize = v.findViewById(R.id.iv_resize)
        rotate = v.findViewById(R.id.iv_rotate)

        rotate.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                state = State.ROTATE
                return true
            }
        })

        delete.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                state = State.DELETE
                if (event.action == MotionEvent.ACTION_DOWN) {
                    objectListener.deleteSelectedView()
                }
                return true
            }
        })

        resize.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                state = State.RESIZE
                return true
            }
        })

        addView(v)
    }

    abstract fun initView(ct: Context): View

    abstract fun onDispatchDown()

    /**
     * Zero-duration rotation about the centre with fillAfter, so the view is drawn turned while
     * its rotation property stays unchanged until ACTION_UP.
     */
    private fun animate(fromDegrees: Float, toDegrees: Float, durationMillis: Long) {
        val rotate = RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotate.duration = durationMillis
        rotate.isFillEnabled = true
        rotate.fillAfter = true
        startAnimation(rotate)
    }


    override fun dispatchTouchEvent(event: MotionEvent): Boolean {

        val xc = viewWidth / 2.0
        val yc = viewHeight / 2.0

        val x = event.x
        val y = event.y

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {

                selected(true)
                objectListener.selectView(this)
                onDispatchDown()
                state = State.MOVE
                // Angle measured clockwise from straight up: a touch right of centre gives 90, one
                // above it gives 0, and one left of it gives -90.
                currAngle = Math.toDegrees(Math.atan2(x - xc, yc - y)).toFloat()
                currRotation = currAngle
            }

            MotionEvent.ACTION_UP -> {
                if (state == State.ROTATE) {
                    // Commits the drawn turn: a press at 90 degrees released at 120 adds 30 to
                    // rotation, and the animation is cleared so the turn is not applied twice.
                    this.rotation = this.rotation + (currAngle - currRotation)
                    clearAnimation()
                }
                state = State.IDLE
            }
            MotionEvent.ACTION_MOVE -> {

                if (state == State.MOVE) {

                } else if (state == State.ROTATE) {
                    prevAngle = currAngle
                    currAngle = Math.toDegrees(Math.atan2(x - xc, yc - y)).toFloat()
                    animate(prevAngle - currRotation, currAngle - currRotation, 0)
                } else if (state == State.RESIZE) {
                    val params = border.layoutParams
                    // Width follows the touch x in this view's coordinates, truncated to pixels,
                    // so an x of 300.7 gives a border 300 wide.
                    params.width = x.toInt()
                    border.requestLayout()
                }
            }
        }

        return super.dispatchTouchEvent(event)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        viewWidth = width
        viewHeight = height
    }

    /**
     * Uses raw screen coordinates, which do not shift as the view itself moves. It always returns
     * true, so it consumes every event that reaches it.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (state == State.MOVE) {
            val x = event.rawX
            val y = event.rawY
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Assumes the parent is a RelativeLayout; the centring rules are cleared so
                    // the margins, set to where the object stands, decide the position.
                    val rlParams = layoutParams as RelativeLayout.LayoutParams
                    rlParams.leftMargin = this.x.toInt()
                    rlParams.topMargin = this.y.toInt()
                    rlParams.removeRule(RelativeLayout.CENTER_HORIZONTAL)
                    rlParams.removeRule(RelativeLayout.CENTER_IN_PARENT)
                    // Example: a view at x 100 pressed at raw x 150 stores 50, and a move to raw x
                    // 180 puts leftMargin at 130.
                    deltaX = x - rlParams.leftMargin
                    deltaY = y - rlParams.topMargin
                }
                MotionEvent.ACTION_MOVE -> {
                    val rlParams = layoutParams as RelativeLayout.LayoutParams
                    rlParams.leftMargin = (x - deltaX).toInt()
                    rlParams.topMargin = (y - deltaY).toInt()
                    rlParams.rightMargin = -250
                    rlParams.bottomMargin = -250
                    layoutParams = rlParams
                }
            }
            invalidate()
        }
        return true
    }

    open fun selected(select: Boolean) {
        if (select) {
            border.background = context.resources.getDrawable(R.drawable.bg_object_border)
            delete.visibility = View.VISIBLE
            resize.visibility = View.VISIBLE
            rotate.visibility = View.VISIBLE
        } else {
            border.background = null
            delete.visibility = View.INVISIBLE
            resize.visibility = View.INVISIBLE
            rotate.visibility = View.INVISIBLE
        }
    }

    enum class State {
        IDLE, MOVE, ROTATE, DELETE, RESIZE
    }
}
