/*
 * Passes the display name, launch count, detail-open count and reviewed flag straight through to
 * the inherited dataManager. It keeps no state of its own, so every value read reflects the last
 * write.
 */
package windy.memecreator.ui.main

import windy.codebase.ui.base.BaseViewModel

class MainViewModel : BaseViewModel() {
    fun getName(): String = dataManager.getName()

    fun getNumberOpenApp() = dataManager.getNumberOpenApp()

    fun setNumberOpenApp(number: Int) {
        dataManager.setNumberOpenApp(number)
    }

    fun getNumberUsed() = dataManager.getNumberOpenDetail()

    fun isReviewed() = dataManager.isReviewed()

    fun setReviewed(review: Boolean) {
        dataManager.setReviewed(review)
    }

    fun rename(name: String) {
        dataManager.setName(name)
    }
}
