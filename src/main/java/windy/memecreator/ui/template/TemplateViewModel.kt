/*
 * Exposes the trending template list from the inherited data manager as a Flowable of template
 * lists.
 */
package windy.memecreator.ui.template

import io.reactivex.Flowable
import windy.codebase.ui.base.BaseViewModel
import windy.memecreator.data.model.template.Template

open class TemplateViewModel : BaseViewModel() {
    fun getTrendingTemplate(): Flowable<List<Template>> {
        return this.dataManager.getTrendingTemplate()
    }
}
