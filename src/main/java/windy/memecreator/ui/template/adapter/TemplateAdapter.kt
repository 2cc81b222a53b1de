/*
 * Binds Template items with one view type and the item_template layout: each row gets a background
 * chosen from its position, and Glide loads the template image into imv_item_search with a shared
 * cross-fade. BaseRecyclerViewAdapter drives getResItemId, createVH and bindView to inflate and
 * fill each row.
 */
package windy.memecreator.ui.template.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory

import windy.memecreator.R
import windy.memecreator.data.model.template.Template
import windy.memecreator.ui.base.view.BaseRecyclerViewAdapter
import windy.memecreator.utils.ColorUtils

class TemplateAdapter(
        ct: Context
) : BaseRecyclerViewAdapter<Template>(ct) {

    /**
     * One cross-fade factory is built once and reused by every bind; with cross-fade enabled the
     * previous drawable fades out while the new one fades in.
     */
    private var factory: DrawableCrossFadeFactory = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()

    override fun getItemType(pos: Int): Int {
        return 1
    }

    override fun createVH(view: View, viewType: Int): BaseViewHolder<Template> {
        return object : BaseViewHolder<Template>(view) {
            override fun bindView(item: Template, pos: Int) {
                // The colour index is pos squared mod 7, so it stays within 0..6; for example, pos
                // 3 gives 9 % 7 = 2, and pos 4 gives 16 % 7 = 2 as well.
                view.findViewById<RelativeLayout>(R.id.item_search)
                        .background = context.getDrawable(ColorUtils.getDrawableColor(pos * pos % 7))

                RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).skipMemoryCache(true)

                // The image is requested 180 px wide at its original height and fit-centered, and
                // a thumbnail at 70% size shows while the full image loads.
                Glide.with(context)
                        .load(item.imageUrl)
                        .thumbnail(0.7f)
                        .apply(RequestOptions().override(180, Target.SIZE_ORIGINAL).fitCenter())
                        .transition(DrawableTransitionOptions.withCrossFade(factory))
                        .into(view.findViewById<ImageView>(R.id.imv_item_search))
            }
        }
    }

    override fun getResItemId(type: Int): Int {
        return R.layout.item_template
    }
}
