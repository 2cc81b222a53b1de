/*
 * Image variant of BaseObject. initView inflates an image view and a crop handle, and selected
 * shows or hides the crop handle together with the base handles. Releasing the crop handle shows a
 * toast and, when imageListener is set, asks it to start cropping. setImage puts a bitmap into the
 * image view.
 */
package windy.memecreator.data.model.meme

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import de.hdodenhof.circleimageview.CircleImageView

import windy.memecreator.R

open class ImageObject @SuppressLint("ClickableViewAccessibility")
constructor(ct: Context) : BaseObject(ct) {
    lateinit var image: ImageView

    lateinit var ivCrop: CircleImageView
    /**
     * Optional: while it is null, a crop tap only shows the toast.
     */
    var imageListener: ImageListener? = null
    var imageUri: Uri? = null

    @SuppressLint("ClickableViewAccessibility")
    public override fun initView(ct: Context): View {
        val topLayout = View.inflate(ct, R.layout.image_object_layout, null)
        image = topLayout.findViewById(R.id.image)
        ivCrop = topLayout.findViewById(R.id.iv_crop)


        ivCrop.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Acts on ACTION_UP only, yet returns true for every event so the handle keeps the
                // whole gesture.
                if (event.action == MotionEvent.ACTION_UP) {
                    Toast.makeText(ct, "Crop Image", Toast.LENGTH_LONG).show()
                    if (imageListener != null) {
                        imageListener!!.startCrop()
                    }
                }
                return true
            }
        })
        return topLayout
    }

    /**
     * Nothing is reported on press, unlike TextObject, which sends its text.
     */
    override fun onDispatchDown() {

    }

    override fun selected(select: Boolean) {
        super.selected(select)
        if (select) {
            ivCrop.visibility = View.VISIBLE
        } else {
            ivCrop.visibility = View.INVISIBLE
        }
    }

    fun setImage(bm: Bitmap) {
        image.setImageBitmap(bm)
    }

    interface ImageListener {
        fun startCrop()
    }
}
