/*
 * Binds a list of image URLs to grid cells that all use one layout. Each cell gets a background
 * chosen from its position. Glide loads the image at 90 pixels wide with the original height,
 * fit-centered, with a 0.7-scale thumbnail first and a cross-fade to the full image.
 */
package windy.memecreator.ui.creator.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target.SIZE_ORIGINAL
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import windy.memecreator.R
import windy.memecreator.ui.base.view.BaseRecyclerViewAdapter
import windy.memecreator.utils.ColorUtils

class RageAdapter(ct: Context) : BaseRecyclerViewAdapter<String>(ct) {

    /**
     * One factory serves every bind. Enabling cross-fade lets the previous drawable fade out while
     * the new one fades in.
     */
    private var factory: DrawableCrossFadeFactory = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()

    override fun createVH(view: View, viewType: Int): BaseViewHolder<String> {
        return object : BaseViewHolder<String>(view) {
            override fun bindView(item: String, pos: Int) {
                val layout = view.findViewById<RelativeLayout>(R.id.item_search)
                // The squared position modulo 7 gives a value from 0 to 6; positions 0 to 4 give
                // 0, 1, 4, 2 and 2.
                layout.background = context.getDrawable(ColorUtils.getDrawableColor(pos * pos % 7))
                Glide.with(context).load(item).thumbnail(0.7f)
                        .apply(RequestOptions().override(90, SIZE_ORIGINAL).fitCenter())
                        .transition(DrawableTransitionOptions.withCrossFade(factory))
                        .into(view.findViewById<ImageView>(R.id.imv_item_search))
            }
        }
    }

    /**
     * There is only one view type, so getResItemId never needs to look at its argument.
     */
    override fun getItemType(pos: Int): Int {
        return 1;
    }

    override fun getResItemId(type: Int): Int {
        return R.layout.item_rage
    }
}
