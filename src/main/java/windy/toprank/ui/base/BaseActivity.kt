/*
 * Gives every activity a common background, slide-in-from-right transitions when opening or going
 * back, one disposable container cleared on destroy, and view-model lookup through the app
 * factory. Subclasses register subscriptions in composite so they end with the activity.
 */
package windy.toprank.ui.base

import android.content.Intent
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import io.reactivex.disposables.CompositeDisposable

import windy.codebase.ui.base.AppViewModelProviderFactory
import windy.codebase.ui.base.BaseViewModel
import windy.memecreator.R

open class BaseActivity : AppCompatActivity() {

    var composite = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawableResource(R.drawable.background_normal)
        overridePendingTransition(R.anim.slide_in_right, R.anim.stable_out)
    }

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        // Called after super so the animation pair applies to the transition that was just
        // started.
        overridePendingTransition(R.anim.slide_in_right, R.anim.stable_out)
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)
        overridePendingTransition(R.anim.slide_in_right, R.anim.stable_out)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // This is the opposite pair to opening: the leaving screen slides out to the right.
        overridePendingTransition(R.anim.stable_in, R.anim.slide_out_right)
    }

    override fun onDestroy() {
        // Once the container is disposed, any later addition is disposed at once, so subscriptions
        // made after this point never run.
        composite.dispose()
        super.onDestroy()
    }

    fun <T : BaseViewModel> obtainViewModel(clazz: Class<T>): T =
        ViewModelProviders.of(this, AppViewModelProviderFactory(application)).get(clazz)
}
