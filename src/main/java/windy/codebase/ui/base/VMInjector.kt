/*
 * Contract that AppViewModelProviderFactory calls right after constructing a ViewModel, to hand it
 * the Application.
 */
package windy.codebase.ui.base

import android.app.Application

interface VMInjector {
    fun inject(app: Application)
}
