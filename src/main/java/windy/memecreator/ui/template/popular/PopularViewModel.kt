/*
 * Serves popular templates one page per request, counting pages from 0 upward.
 */
package windy.memecreator.ui.template.popular

import io.reactivex.Flowable
import windy.codebase.ui.base.BaseViewModel
import windy.memecreator.data.model.template.Template

class PopularViewModel : BaseViewModel() {
    private var currentPage = -1

    fun canLoadMore(): Boolean {
        // Scroll-triggered fetches stop once page 10 has been requested.
        return currentPage < 10
    }

    fun getPopularTemplate(): Flowable<List<Template>> {
        currentPage++
        return dataManager.getPopularTemplate(currentPage)
    }
}
