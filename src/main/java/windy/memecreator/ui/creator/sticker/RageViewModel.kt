/*
 * Passes the data manager's stream of rage image URL lists to RageActivity.
 */
package windy.memecreator.ui.creator.sticker

import io.reactivex.Flowable
import windy.codebase.ui.base.BaseViewModel

class RageViewModel : BaseViewModel() {

    fun getRages(): Flowable<List<String>>{
        return dataManager.getListRage()
    }
}
