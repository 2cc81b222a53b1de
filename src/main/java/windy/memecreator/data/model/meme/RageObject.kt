/*
 * ImageObject whose crop handle stays hidden even while selected, after super.selected shows it.
 */
package windy.memecreator.data.model.meme

import android.content.Context
import android.view.View

class RageObject(ct: Context) : ImageObject(ct) {

    public override fun selected(select: Boolean) {
        super.selected(select)
        ivCrop.visibility = View.INVISIBLE
    }

}
