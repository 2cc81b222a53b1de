/*
 * Exposes the favorite templates from dataManager as a Maybe, which FavoriteFragment reloads on
 * each resume.
 */
package windy.memecreator.ui.template.favorite

import io.reactivex.Maybe

import windy.codebase.ui.base.BaseViewModel
import windy.memecreator.data.model.template.Template

class FavoriteViewModel : BaseViewModel() {

    fun getFavorite(): Maybe<List<Template>> {
        return dataManager.getListFavorite()
    }
}
