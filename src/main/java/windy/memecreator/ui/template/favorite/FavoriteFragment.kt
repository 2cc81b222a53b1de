/*
 * Shows the user's favorite templates in a three-column staggered grid and opens
 * MemeCreatorActivity for the tapped template, sometimes after an interstitial ad. Favorites are
 * reloaded from FavoriteViewModel on every resume, given a blank first entry, and passed to
 * FavoriteAdapter on the main thread. A tap either starts the creator directly or shows the loaded
 * interstitial. In that case the start waits in needStartCreatorActivity and itemPosClicked until
 * the ad listener fires. Scroll direction is forwarded to other screens as OnScrollEvent on the
 * default EventBus.
 */
package windy.memecreator.ui.template.favorite

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.util.Log
import android.view.View

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

import windy.codebase.config.AppConfig
import windy.memecreator.R
import windy.memecreator.data.model.event.OnScrollEvent
import windy.memecreator.data.model.template.Template
import windy.memecreator.ui.base.view.RecyclerItemTouchListener
import windy.memecreator.ui.base.view.RecyclerVerticalScrollListener
import windy.memecreator.ui.creator.MemeCreatorActivity
import windy.toprank.ui.base.BaseFragment

class FavoriteFragment : BaseFragment() {
    override fun getLayoutRes(): Int {
        return R.layout.fragment_favorite
    }

    private lateinit var viewModel: FavoriteViewModel
    private lateinit var adapter: FavoriteAdapter
    /**
     * Position of the last tapped row, kept so the ad listener can open the same template once the
     * interstitial ends.
     */
    private var itemPosClicked: Int = 0
    private var mInterstitialAd: InterstitialAd? = null
    private var adRequest: AdRequest? = null
    private var needStartCreatorActivity: Boolean = false
    /**
     * Set by refreshAdv() and read only in onViewCreated, so it counts only when set before the
     * view is created; otherwise no interstitial exists and taps always open the creator directly.
     */
    private var refreshAdv: Boolean = false
    private var loadingImage: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = obtainViewModel(FavoriteViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so each return to this screen queries the favorites again and
        // replaces the adapter's list.
        fetchImage()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // onViewCreated runs before onResume, so the adapter already exists when fetchImage
        // delivers its result.
        adapter = FavoriteAdapter(activity!!.baseContext)
        view.findViewById<RecyclerView>(R.id.list_favorite).layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
        view.findViewById<RecyclerView>(R.id.list_favorite).adapter = adapter
        view.findViewById<RecyclerView>(R.id.list_favorite).addOnScrollListener(onScrollListener)
        view.findViewById<RecyclerView>(R.id.list_favorite).addOnItemTouchListener(object : RecyclerItemTouchListener(activity!!) {
            override fun onItemClick(view: View, position: Int) {
                itemPosClicked = position
                // Every third opening shows the interstitial; the creator starts once it closes
                if (viewModel.getNumberOpenDetail() % 3 == 1 && mInterstitialAd != null && mInterstitialAd!!.isLoaded) {
                    needStartCreatorActivity = true
                    mInterstitialAd!!.show()
                } else {
                    startCreatorActivity(position)
                }
            }

            override fun onItemLongPress(view: View, position: Int) {
            }
        })
        view.findViewById<RecyclerView>(R.id.list_favorite).setHasFixedSize(true)

        if (refreshAdv) {
            loadInterstitialAdv()
        }
    }

    private val onScrollListener = object : RecyclerVerticalScrollListener() {
        override fun onScrolledToTop() {
        }

        override fun onScrolledToBottom() {
        }

        // Scroll direction is broadcast as SCROLL_UP or SCROLL_DOWN.
        override fun onScrolledUp() {
            EventBus.getDefault().post(OnScrollEvent(OnScrollEvent.SCROLL_UP))
        }

        override fun onScrolledDown() {
            EventBus.getDefault().post(OnScrollEvent(OnScrollEvent.SCROLL_DOWN))
        }
    }

    @SuppressLint("CheckResult")
    private fun fetchImage() {
        loadingImage = true
        // The query runs on the io scheduler and its results arrive on the main thread; the
        // subscription is added to composite.
        composite.add(viewModel.getFavorite()
                .map {
                    // First item is the blank template
                    val list = ArrayList<Template>()
                    list.add(Template())
                    list.addAll(it)
                    return@map list
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    adapter.updateList(it)
                    loadingImage = false
                    // view can be null if the fragment's view was destroyed before the result
                    // arrived, hence the safe calls; the progress bar is hidden on both success
                    // and error.
                    this.view?.findViewById<ContentLoadingProgressBar>(R.id.progress)?.hide()
                }, {
                    loadingImage = false
                    this.view?.findViewById<ContentLoadingProgressBar>(R.id.progress)?.hide()
                    Log.d("windy.f", "throw: ${it.message}")
                }))
    }

    fun refreshAdv(res: Boolean) {
        this.refreshAdv = res
    }

    private fun loadInterstitialAdv() {
        mInterstitialAd = InterstitialAd(context!!)
        mInterstitialAd!!.adUnitId = getString(R.string.adv_editor_interstitial)
        adRequest = AdRequest.Builder().build()

        mInterstitialAd!!.adListener = object : AdListener() {
            override fun onAdLoaded() {
            }

            override fun onAdClosed() {
                super.onAdClosed()
                // After each close a fresh request loads the ad again, so a later qualifying tap
                // can find it loaded; any pending creator start then runs with the stored
                // position.
                adRequest = AdRequest.Builder().build()
                mInterstitialAd!!.loadAd(adRequest)
                if (needStartCreatorActivity) {
                    needStartCreatorActivity = false
                    startCreatorActivity(itemPosClicked)
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                // If a load fails while a start is pending, the start runs here instead of waiting
                // for a close.
                if (needStartCreatorActivity) {
                    needStartCreatorActivity = false
                    startCreatorActivity(itemPosClicked)
                }
            }
        }
        mInterstitialAd!!.loadAd(adRequest!!)
    }

    private fun startCreatorActivity(position: Int) {
        val context = activity!!.baseContext
        val intent = Intent(context, MemeCreatorActivity::class.java)
        // Position 0 is the blank Template that fetchImage inserts, so it also gets the pure white
        // template type; every position passes its Template from the adapter list.
        if (position == 0) {
            intent.putExtra("template_type", AppConfig.TEMPLATE_TYPE_PURE_WHITE)
        }
        intent.putExtra("template_item", adapter.list[position])
        activity!!.startActivity(intent)
    }

    companion object {
        /**
         * Stores the given tag in the arguments bundle under the key "tag".
         */
        fun createInstance(tag: String): FavoriteFragment {
            val fragment = FavoriteFragment()
            val bundle = Bundle()
            bundle.putString("tag", tag)
            fragment.arguments = bundle
            return fragment
        }
    }
}
