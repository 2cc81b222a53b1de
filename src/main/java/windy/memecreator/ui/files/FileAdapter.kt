/*
 * Shows saved meme files in a list. Each row gets a background picked from its position and loads
 * the image from the file path with Glide. Both disk and memory caching are turned off, so every
 * bind reads the file again, and the image cross-fades in. One crossfade factory, built when the
 * adapter is created, is shared by every bind.
 */
package windy.memecreator.ui.files

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory

import windy.memecreator.R
import windy.memecreator.data.model.meme.FileMeme
import windy.memecreator.ui.base.view.BaseRecyclerViewAdapter
import windy.memecreator.utils.ColorUtils

class FileAdapter(ct: Context) : BaseRecyclerViewAdapter<FileMeme>(ct) {

    private var factory: DrawableCrossFadeFactory

    init {
        factory = DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build()
    }

    override fun getResItemId(type: Int): Int {
        return R.layout.item_file_meme
    }

    override fun createVH(view: View, viewType: Int): BaseViewHolder<FileMeme> {
        return object : BaseViewHolder<FileMeme>(view) {
            override fun bindView(item: FileMeme, pos: Int) {
                val layout = view.findViewById<RelativeLayout>(R.id.item_search)
                // pos * pos % 7 always yields an index from 0 to 6. For example, pos 3 gives 9 % 7
                // = 2, and pos 4 gives 16 % 7 = 2, so neighbouring rows can share a colour.
                layout.background = context.getDrawable(ColorUtils.getDrawableColor(pos * pos % 7))
                val options = RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                Glide.with(context).load(item.filePath)
                        .apply(options)
                        .thumbnail(0.7f)
                        .apply(RequestOptions().override(450,
                                Int.MIN_VALUE)
                                .fitCenter())
                        .transition(DrawableTransitionOptions.withCrossFade(factory))
                        .into(view.findViewById<ImageView>(R.id.imv_item_search))
            }
        }
    }

    /**
     * Every item reports the same view type, so all rows use one layout.
     */
    override fun getItemType(pos: Int): Int {
        return 1
    }
}
