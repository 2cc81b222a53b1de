package windy.memecreator.ui.base.view

import android.support.v7.widget.RecyclerView

/**
 * Turns vertical scrolls into direction callbacks; a scroll that ends at either edge of the list
 * reports that edge instead of the direction.
 */
abstract class RecyclerVerticalScrollListener : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy > 0) {
            if (recyclerView.canScrollVertically(1)) onScrolledDown() else onScrolledToBottom()
        } else if (dy < 0) {
            if (recyclerView.canScrollVertically(-1)) onScrolledUp() else onScrolledToTop()
        }
    }

    abstract fun onScrolledUp()

    abstract fun onScrolledDown()

    abstract fun onScrolledToTop()

    abstract fun onScrolledToBottom()
}
