/*
 * Shows popular meme templates in a three-column staggered grid, fetching one page per request
 * from PopularViewModel and passing each result to TemplateAdapter. The first page is fetched when
 * the view is created, and later pages are fetched when the list is scrolled to the bottom.
 * Tapping a template opens MemeCreatorActivity, either directly or after an interstitial ad
 * closes. The tapped position and a pending flag carry that deferred tap to the ad listener. An ad
 * is only loaded if refreshAdv(true) ran before the view was created.
 */
package windy.memecreator.ui.template.popular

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
import io.reactivex.functions.Consumer
import windy.memecreator.R
import windy.memecreator.ui.base.view.RecyclerItemTouchListener
import windy.memecreator.ui.base.view.RecyclerVerticalScrollListener
import windy.memecreator.ui.creator.MemeCreatorActivity
import windy.memecreator.ui.template.adapter.TemplateAdapter
import windy.toprank.ui.base.BaseFragment

class PopularFragment : BaseFragment() {

    private lateinit var viewModel: PopularViewModel
    private lateinit var adapter: TemplateAdapter

    /**
     * Position of the last tapped item, kept so the ad listener can open the creator for it later.
     */
    private var itemPosClicked: Int = 0
    /**
     * True while a tap waits for the interstitial to close, and cleared once the creator is
     * started.
     */
    private var needStartCreatorActivity = false

    /**
     * True while a page request is in flight, so reaching the bottom again does not start a second
     * request.
     */
    private var loadingImage = false

    private var mInterstitialAd: InterstitialAd? = null
    private var adRequest: AdRequest? = null
    /**
     * Read only in onViewCreated, so it must be set before the view exists to have any effect.
     */
    private var refreshAdv = false

    private val onScrollListener = object : RecyclerVerticalScrollListener() {
        override fun onScrolledUp() {
        }

        override fun onScrolledDown() {
        }

        override fun onScrolledToTop() {
        }

        override fun onScrolledToBottom() {
            if (!loadingImage && viewModel.canLoadMore()) {
                fetchPopularTemplate()
            }
        }
    }

    override fun getLayoutRes() = R.layout.fragment_popular_template

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = obtainViewModel(PopularViewModel::class.java)
    }

    private fun fetchPopularTemplate() {
        // refreshTemplate can arrive before onCreate or onViewCreated, and these checks make such
        // a call do nothing.
        if (!::viewModel.isInitialized) return
        if (!::adapter.isInitialized) return
        loadingImage = true
        doSubscribe(viewModel.getPopularTemplate(), Consumer {
            adapter.updateList(it)
            loadingImage = false
            // Both progress bars are hidden only on success, while an error only clears
            // loadingImage, so the next scroll to the bottom retries.
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progress_category).hide()
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progress_bottom).hide()
        }, Consumer {
            loadingImage = false
            Log.d("windy.f", "throw: ${it.message}")
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = TemplateAdapter(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(onScrollListener)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addOnItemTouchListener(object : RecyclerItemTouchListener(requireActivity()) {
            override fun onItemClick(view: View, position: Int) {
                itemPosClicked = position
                // The creator is opened from the ad's listener once the interstitial closes
                if (viewModel.getNumberOpenDetail() % 3 == 1 && mInterstitialAd != null && mInterstitialAd!!.isLoaded) {
                    // The ad is used only when the open count leaves remainder 1 mod 3 and an ad
                    // is loaded. For example, a count of 4 shows the ad, while 5 opens the creator
                    // directly.
                    needStartCreatorActivity = true
                    mInterstitialAd!!.show()
                } else {
                    startCreatorActivity(position)
                }
            }

            override fun onItemLongPress(view: View, position: Int) {
            }
        })
        requireView().findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)
        fetchPopularTemplate()
        // The bottom bar is hidden at once, and the category bar stays visible until the first
        // page arrives.
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress_bottom).hide()
        if (refreshAdv) loadInterstitialAdv()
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
                adRequest = AdRequest.Builder()
                        .build()
                // Loads the next ad right away, so a later qualifying tap finds one already
                // loaded.
                mInterstitialAd!!.loadAd(adRequest)
                if (needStartCreatorActivity) {
                    needStartCreatorActivity = false
                    startCreatorActivity(itemPosClicked)
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                // Opens any pending template, so a failed load does not leave the tap unanswered.
                if (needStartCreatorActivity) {
                    needStartCreatorActivity = false
                    startCreatorActivity(itemPosClicked)
                }
            }
        }
        mInterstitialAd!!.loadAd(adRequest!!)
    }

    private fun startCreatorActivity(position: Int) {
        val intent = Intent(requireActivity().baseContext, MemeCreatorActivity::class.java)
        intent.putExtra("transaction_name", "abc")
        // The position indexes the adapter's current list, and the template at that index is
        // passed as an extra.
        intent.putExtra("template_item", adapter.list[position])
        requireActivity().startActivity(intent)
    }

    fun refreshAdv(res: Boolean) {
        refreshAdv = res
    }

    /**
     * Fetches the next page without checking canLoadMore or loadingImage.
     */
    fun refreshTemplate() {
        fetchPopularTemplate()
    }
}
