/*
 * Fragment base that inflates the layout given by getLayoutRes, looks up view models scoped to the
 * fragment, and runs RxJava streams with work on io threads and results on the main thread. Every
 * subscription goes into composite, which is disposed in onDestroy.
 */
package windy.toprank.ui.base

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subscribers.DisposableSubscriber

import windy.codebase.ui.base.AppViewModelProviderFactory
import windy.codebase.ui.base.BaseViewModel

abstract class BaseFragment : Fragment() {

    var composite = CompositeDisposable()

    abstract fun getLayoutRes(): Int

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(getLayoutRes(), container, false)

    /**
     * The view from onCreateView; throws when it is asked for before that view exists or after it
     * is gone.
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    override fun onDestroy() {
        composite.dispose()
        super.onDestroy()
    }

    fun <T : BaseViewModel> obtainViewModel(clazz: Class<T>): T =
        ViewModelProviders
            .of(this, AppViewModelProviderFactory(activity!!.application))
            .get(clazz)

    fun <T : Any> doSubscribe(
        flowable: Observable<T>,
        consumer: Consumer<T>,
        error: Consumer<Throwable>
    ) {
        // subscribeOn moves upstream work to io threads, while observeOn runs the consumer and
        // error callbacks on the main thread, so they may touch views.
        composite.add(
            flowable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(consumer, error)
        )
    }

    fun <T : Any> doSubscribe(
        flowable: Flowable<T>,
        consumer: Consumer<T>,
        error: Consumer<Throwable>
    ) {
        composite.add(
            flowable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(consumer, error)
        )
    }

    fun <T : Any> doSubscribe(
        flowable: Flowable<T>,
        subscriber: DisposableSubscriber<T>
    ) {
        // subscribeWith returns the same subscriber, which is a Disposable, so composite can track
        // it.
        composite.add(
            flowable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribeWith(subscriber)
        )
    }
}
