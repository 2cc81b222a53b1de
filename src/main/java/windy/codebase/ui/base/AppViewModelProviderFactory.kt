/*
 * Builds ViewModels by reflection and, for any that implement VMInjector, hands them the
 * Application before returning them.
 */
package windy.codebase.ui.base

import android.app.Application
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

class AppViewModelProviderFactory(app: Application) : ViewModelProvider.Factory {
    var app: Application? = app

    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // This needs a public no-argument constructor, or newInstance throws.
        val vmModelInstance = modelClass.newInstance()

        if (vmModelInstance is VMInjector) {
            vmModelInstance.inject(app!!)
        }

        return vmModelInstance
    }
}
