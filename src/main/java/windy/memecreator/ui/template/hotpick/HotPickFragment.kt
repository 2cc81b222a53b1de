/*
 * Shows trending templates in a three-column staggered grid, filled from TemplateViewModel through
 * a TemplateAdapter, and opens MemeCreatorActivity for a tapped item. Loading starts once the view
 * exists, and refreshTemplate reloads from scratch. refreshAdv must be called before onViewCreated
 * for the interstitial to be set up there. The tap handler, the ad listener and
 * startCreatorActivity share itemPosClicked and needStartCreatorActivity: a tap records the
 * position and sets the flag before showing the ad, and the listener clears the flag before
 * starting the creator.
 */
package windy.memecreator.ui.template.hotpick

import android.os.Bundle
import android.content.Intent
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import io.reactivex.functions.Consumer
import windy.memecreator.R
import windy.memecreator.ui.base.view.RecyclerItemTouchListener
import windy.memecreator.ui.base.view.RecyclerVerticalScrollListener
import windy.memecreator.ui.creator.MemeCreatorActivity
import windy.memecreator.ui.template.TemplateViewModel
import windy.memecreator.ui.template.adapter.TemplateAdapter
import windy.toprank.ui.base.BaseFragment

class HotPickFragment : BaseFragment() {

    private lateinit var hotPickViewModel: TemplateViewModel
    lateinit var adapter: TemplateAdapter
    private var loadingImage: Boolean = false
    private var mInterstitialAd: InterstitialAd? = null
    private var itemPosClicked: Int = 0
    /**
     * True only between a tap that shows the interstitial and the listener callback that clears
     * it, so the deferred creator start happens once per such tap.
     */
    private var needStartCreatorActivity = false
    private var adRequest: AdRequest? = null
    /**
     * Read only in onViewCreated, so setting it after the view exists has no effect until the view
     * is created again.
     */
    private var refreshAdv: Boolean = false

    private val onScrollListener = object : RecyclerVerticalScrollListener() {
        override fun onScrolledUp() {

        }

        override fun onScrolledDown() {

        }

        override fun onScrolledToTop() {

        }

        override fun onScrolledToBottom() {

        }
    }

    /**
     * Returns early until onViewCreated has built the adapter, so a refresh requested before the
     * view exists does nothing.
     */
    private fun fetchHotPickTemplate(clear: Boolean) {
        if (!this::adapter.isInitialized)
            return
        // With clear set, a fetch still in flight is dropped and the list is emptied before the
        // new results are appended. Without it, the results are added to whatever the list
        // already holds.
        if (clear) {
            composite.clear()
            adapter.clearListUpdate()
        }
        loadingImage = true
        // On success the results are appended and the progress bar hidden. On error only the
        // progress bar is hidden, and the list keeps what it had.
        doSubscribe(
            hotPickViewModel.getTrendingTemplate(),
            Consumer {
                adapter.addToList(it)
                loadingImage = false
                view!!.findViewById<ContentLoadingProgressBar>(R.id.progress_category).hide()
            },
            Consumer {
                loadingImage = false
                view?.findViewById<ContentLoadingProgressBar>(R.id.progress_category)?.hide()
            }
        )

    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_hotpick
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hotPickViewModel = obtainViewModel(TemplateViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.recycler_view).run {
            layoutManager =
                    StaggeredGridLayoutManager(
                        3,
                        StaggeredGridLayoutManager.VERTICAL
                    )
            // Inside run, this is the RecyclerView, so the labelled this is needed to assign the
            // fragment's adapter field rather than the view's own adapter.
            this@HotPickFragment.adapter = TemplateAdapter(activity!!)
        }
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        view.findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(onScrollListener)
        view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            addOnItemTouchListener(object : RecyclerItemTouchListener(activity!!) {
                override fun onItemClick(view: View, position: Int) {
                    // Kept so the ad listener can open the same item after the interstitial
                    // closes.
                    itemPosClicked = position
                    // Every third opened template shows the interstitial first, if one is ready;
                    // the creator is then started when the ad closes.
                    if (hotPickViewModel.getNumberOpenDetail() % 3 == 1 && mInterstitialAd != null && mInterstitialAd!!.isLoaded) {
                        needStartCreatorActivity = true
                        mInterstitialAd!!.show()
                        return
                    }
                    startCreatorActivity(position)
                }

                override fun onItemLongPress(view: View, position: Int) {}
            })
        }
        view.findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)

        // A new adapter is built with each view, so passing false here still starts from an empty
        // list.
        fetchHotPickTemplate(false)
        if (refreshAdv)
            loadInterstitialAdv()

    }

    private fun loadInterstitialAdv() {
        // Each call builds a new InterstitialAd with its own listener, replacing any earlier
        // instance held in the field.
        mInterstitialAd = InterstitialAd(context!!)
        mInterstitialAd!!.adUnitId = getString(R.string.adv_editor_interstitial)
        adRequest = AdRequest.Builder().build()
        mInterstitialAd!!.run {
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    // A new request is loaded as soon as the ad closes, so an ad can be ready by
                    // the next qualifying tap.
                    adRequest = AdRequest.Builder().build()
                    mInterstitialAd!!.loadAd(adRequest)
                    if (needStartCreatorActivity) {
                        needStartCreatorActivity = false
                        startCreatorActivity(itemPosClicked)
                    }

                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    // If loading fails while a tap is waiting on the ad, the creator is started
                    // anyway, so the tapped item is still opened.
                    if (needStartCreatorActivity) {
                        needStartCreatorActivity = false
                        startCreatorActivity(itemPosClicked)
                    }
                }
            }
            loadAd(adRequest!!)
        }
    }

    fun refreshAdv(res: Boolean) {
        refreshAdv = res
    }

    /**
     * position must still index adapter.list when this runs. This matters on the deferred path,
     * because the list can change while the ad is showing.
     */
    private fun startCreatorActivity(position: Int) {
        val i = Intent(activity!!.baseContext, MemeCreatorActivity::class.java)
        i.putExtra(
            "transaction_name",
            "abc"
        )
        i.putExtra(
            "template_item",
            adapter.list[position]
        )
        activity!!.startActivity(i)
    }

    /**
     * Drops any fetch still in flight and empties the list before loading again.
     */
    fun refreshTemplate() {
        fetchHotPickTemplate(true)
    }

}
