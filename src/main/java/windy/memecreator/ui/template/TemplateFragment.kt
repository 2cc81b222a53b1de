/*
 * Hosts the template browser: a tab strip and pager showing three child list fragments (popular,
 * hot pick, favorite), which are built in onViewCreated and handed to ViewPagerAdapter. The same
 * three instances stay in fields so that tab selection and refreshTemplate can call them directly.
 * The toolbar icons either post an OpenMyMeme event or open the system image picker, and a picked
 * image is forwarded to MemeCreatorActivity as a gallery template. setDrawer must be called before
 * the view is created, or no drawer toggle is wired.
 */
package windy.memecreator.ui.template

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView

import org.greenrobot.eventbus.EventBus

import windy.codebase.config.AppConfig
import windy.memecreator.R
import windy.memecreator.data.model.event.OpenMyMeme
import windy.memecreator.data.model.template.Template
import windy.memecreator.ui.creator.MemeCreatorActivity
import windy.memecreator.ui.template.favorite.FavoriteFragment
import windy.memecreator.ui.template.hotpick.HotPickFragment
import windy.memecreator.ui.template.popular.PopularFragment
import windy.toprank.ui.base.BaseFragment

class TemplateFragment : BaseFragment() {
    private lateinit var pagerAdapter: ViewPagerAdapter

    private lateinit var hotPickFragment: HotPickFragment

    private lateinit var popularFragment: PopularFragment

    private lateinit var favorFragment: FavoriteFragment

    private var templateActionListener: TemplateActionListener? = null
    /**
     * Only read by setupDrawer during onViewCreated, so a drawer set later gets no toggle.
     */
    private var drawer: DrawerLayout? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_template
    }

    /**
     * Reports every back press as handled.
     */
    fun onBackPressed(): Boolean {
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.popularFragment = PopularFragment()
        this.hotPickFragment = HotPickFragment()
        this.favorFragment = FavoriteFragment()

        // These helpers look up views with requireView, so they must run here, after super has
        // created the view.
        this.setupDrawer()
        this.setupToolbar()
        this.setupTabLayout()

        // List order fixes the tab order: 0 Popular, 1 HotPick, 2 Favorite, matching the adapter
        // titles and the positions in onTabSelected.
        val listFrags = ArrayList<BaseFragment>()
        listFrags.add(this.popularFragment)
        listFrags.add(this.hotPickFragment)
        listFrags.add(this.favorFragment)

        this.pagerAdapter = ViewPagerAdapter(this.childFragmentManager, listFrags)
        this.view!!.findViewById<ViewPager>(R.id.template_view_pager).adapter = this.pagerAdapter
        // setupWithViewPager builds the tabs from the adapter's page titles, so the tabs exist
        // before the listener and the select call below.
        this.view!!.findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(this.view!!.findViewById(R.id.template_view_pager))

        this.view!!.findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Each position asks the page at the same list index to refresh its ad; any other
                // position does nothing.
                when (tab.position) {
                    0 -> {
                        popularFragment.refreshAdv(true)
                    }
                    1 -> {
                        hotPickFragment.refreshAdv(true)
                    }
                    2 -> {
                        favorFragment.refreshAdv(true)
                    }
                }
            }
        })
        // Start on the HotPick tab
        val tabHotLayout = view?.findViewById<TabLayout>(R.id.tab_layout)
                ?.getTabAt(1)
        // The listener is already attached, so moving from the default first tab to index 1 fires
        // onTabSelected, and HotPick refreshes its ad at startup.
        tabHotLayout?.select()

    }

    /**
     * Reloads HotPick and Popular only, leaving Favorite as it is; this throws if called before
     * onViewCreated assigns the lateinit fields.
     */
    fun refreshTemplate() {
        hotPickFragment.refreshTemplate()
        popularFragment.refreshTemplate()
    }

    fun setDrawer(drawer: DrawerLayout) {
        this.drawer = drawer
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for the request started by openGallery is handled; cancels and
        // other request codes are ignored.
        if (requestCode == MemeCreatorActivity.PICK_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val fileUri = data?.data
            // Sends an empty Template, the gallery type and the URI as a string; with no URI in
            // the result, the string "null" is sent.
            activity!!
                    .apply {
                        val i = Intent(baseContext, MemeCreatorActivity::class.java)
                        val template = Template()
                        i.putExtra("template_item", template)
                        i.putExtra("template_type", AppConfig.TEMPLATE_TYPE_GALLERY)
                        i.putExtra("file_uri", fileUri.toString())
                        startActivity(i)
                    }
        }

    }

    private fun openGallery() {
        // Asks the system for any openable image; the chosen one comes back through
        // onActivityResult.
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(intent, MemeCreatorActivity.PICK_IMAGE_REQUEST_CODE)
    }

    fun setSearchListener(li: TemplateActionListener) {
        this.templateActionListener = li
    }

    private fun setupDrawer() {
        // With no drawer set, no toggle is created and the toolbar gets no drawer icon.
        val drawer = this.drawer ?: return
        val toggle = ActionBarDrawerToggle(
                this.activity!!, drawer, this.requireView().findViewById<Toolbar>(R.id.toolbar),
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)

        drawer.setDrawerListener(toggle)
        toggle.syncState()
    }

    private fun setupTabLayout() {
        // Fixed mode with fill gravity spreads the three tabs across the full width instead of
        // scrolling.
        requireView().findViewById<TabLayout>(R.id.tab_layout)
                .tabGravity = TabLayout.GRAVITY_FILL
        requireView().findViewById<TabLayout>(R.id.tab_layout)
                .tabMode = TabLayout.MODE_FIXED
    }

    private fun setupToolbar() {
        this.requireView().findViewById<ImageView>(R.id.imv_my_meme)
                .setOnClickListener {
                    // Opening the user's memes is left to whichever subscriber receives OpenMyMeme
                    // on the default bus.
                    EventBus.getDefault().post(OpenMyMeme())
                }
        this.requireView().findViewById<ImageView>(R.id.imv_gallery)
                .setOnClickListener {
                    this.openGallery()
                }
    }
}
