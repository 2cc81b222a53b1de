/*
 * Base ViewModel that receives the Application through VMInjector and exposes the open-detail
 * counter stored by DataManager.
 */
package windy.codebase.ui.base

import android.app.Application
import android.arch.lifecycle.ViewModel

import windy.memecreator.app.App
import windy.memecreator.data.DataManager

open class BaseViewModel : ViewModel(), VMInjector {
    lateinit var app: Application
    lateinit var dataManager: DataManager

    /**
     * This fails with an uninitialized-property error if called before inject has set dataManager.
     */
    fun getNumberOpenDetail(): Int {
        return dataManager.getNumberOpenDetail()
    }

    fun setNumberOpenDetail(number: Int) {
        return dataManager.setNumberOpenDetail(number)
    }

    override fun inject(_app: Application) {
        app = _app
        // This throws ClassCastException unless the Application is App.
        dataManager = (_app as App).dataManager
    }
}
