/*
 * Passes the data manager's Flowable of folder memes straight to FileFragment, which subscribes on
 * each load.
 */
package windy.memecreator.ui.files

import io.reactivex.Flowable

import windy.codebase.ui.base.BaseViewModel
import windy.memecreator.data.model.meme.FileMeme

class FileViewModel : BaseViewModel(){
    fun getListMemeInFolder() : Flowable<List<FileMeme>> {
        return dataManager.getListMemeInFolder()
    }
}
