/*
 * Binds the favorites list, where the first row is a blank white card with a visible star and
 * every later row is a coloured card with a Glide-loaded template image and no star. getItemType
 * puts position 0 in view type 0 and all other positions in type 1. createVH captures that type so
 * bindView takes the matching branch, and both types inflate the same item_template layout.
 */
package windy.memecreator.ui.template.favorite

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory

import windy.memecreator.R
import windy.memecreator.data.model.template.Template
import windy.memecreator.ui.base.view.BaseRecyclerViewAdapter
import windy.memecreator.utils.ColorUtils

class FavoriteAdapter(
        ct: Context
) : BaseRecyclerViewAdapter<Template>(ct) {

    private var factory: DrawableCrossFadeFactory = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()

    override fun getItemType(pos: Int): Int {
        return if (pos == 0) 0 else 1
    }

    override fun createVH(view: View, viewType: Int): BaseViewHolder<Template> {
        return object : BaseViewHolder<Template>(view) {
            override fun bindView(item: Template, pos: Int) {
                // viewType is fixed when the holder is created, so a given holder only ever runs
                // one of these two branches.
                if (viewType == 1) {
                    view.findViewById<RelativeLayout>(R.id.item_search)
                            .background = context.getDrawable(ColorUtils.getDrawableColor(pos * pos % 7))

                    Glide.with(context)
                            .load(item.imageUrl)
                            .thumbnail(0.7f)
                            .apply(RequestOptions().override(180, Target.SIZE_ORIGINAL).fitCenter())
                            .transition(DrawableTransitionOptions.withCrossFade(factory))
                            .into(view.findViewById<ImageView>(R.id.imv_item_search))
                    // The star is hidden on template rows and shown on the blank row, which lines
                    // up with the blank entry that FavoriteFragment puts first in the list.
                    view.findViewById<ImageView>(R.id.star).visibility = View.GONE
                } else {
                    // Row 0 loads no image; its look comes only from the white background and the
                    // star.
                    view.findViewById<RelativeLayout>(R.id.item_search)
                            .setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
                    view.findViewById<ImageView>(R.id.star).visibility = View.VISIBLE
                }
            }
        }
    }

    override fun getResItemId(type: Int): Int {
        return R.layout.item_template
    }
}
