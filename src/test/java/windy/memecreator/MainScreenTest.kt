/*
 * Drives MainActivity through Robolectric against the local template server. It covers the
 * start-up state and the storage permission, the template download and when it repeats, the three
 * template tabs and their taps into the editor, the drawer, the store link, page switching and
 * recreation, and the back-press exit and review prompt. mainWithTemplates grants storage first
 * and waits until Popular and HotPick are filled, which the tests that tap rows need. press and
 * idle drive dialogs and the main looper between steps.
 */
package windy.memecreator

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.ads.AdView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import windy.codebase.config.AppConfig
import windy.memecreator.data.model.template.Template
import windy.memecreator.ui.creator.MemeCreatorActivity
import windy.memecreator.ui.files.FileFragment
import windy.memecreator.ui.main.MainActivity
import windy.memecreator.ui.setting.AboutActivity
import windy.memecreator.ui.template.TemplateFragment
import windy.memecreator.ui.template.hotpick.HotPickFragment
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {

    /**
     * Returns true when the first fragment of that type is visible, and throws if the manager
     * holds none.
     */
    private fun MainActivity.shown(type: Class<out Fragment>) =
        supportFragmentManager.fragments.first { type.isInstance(it) }.isVisible

    /**
     * Clicks a button on the newest AlertDialog, then runs the looper so the work its handler
     * posts finishes.
     */
    private fun press(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    private fun mainWithTemplates(): MainActivity {
        grantStorage()
        val main = launch(MainActivity::class.java)
        // HotPick needs at least four templates: the two flip and the two trending ones from the
        // default list.
        waitUntil("the template lists") { main.page(0).templates().isNotEmpty() && main.page(1).templates().size >= 4 }
        return main
    }

    @Test
    fun appStartOpensTemplatePageOnHotPick() {
        grantStorage()
        val main = launch(MainActivity::class.java)
        assertTrue(main.shown(TemplateFragment::class.java))
        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Popular", "HotPick", "Favorite"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The middle tab, HotPick, is selected at start, and this first launch counts as opening
        // number one.
        assertEquals(1, tabs.selectedTabPosition)
        assertNotNull(main.findViewById<AdView>(R.id.adv_main_banner))
        assertTrue(main.findViewById<NavigationView>(R.id.nav_view).menu.getItem(0).isChecked)
        assertEquals(1, app.dataManager.getNumberOpenApp())
        assertTrue(appFolder.isDirectory)
    }

    @Test
    fun storageFolderIsMadeWhenAskedPermissionsAreGranted() {
        // Without grantStorage the activity asks for storage and makes no folder until a granted
        // result arrives.
        val main = launch(MainActivity::class.java)
        assertFalse(appFolder.exists())
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(AppConfig.REQUEST_WRITE_STORAGE, request.requestCode)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertTrue(appFolder.isDirectory)

        // A denied result shows a toast instead.
        main.onRequestPermissionsResult(request.requestCode, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Read/Write External Storage Not Granted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun missingTemplateListIsDownloadedAndListsRefresh() {
        val main = mainWithTemplates()
        // With no template file present, the list is fetched once and written to the file; trimEnd
        // allows for trailing whitespace in the file.
        assertEquals("/template_img.txt", server.takeRequest().path)
        assertEquals(templateList, templateFile.readText().trimEnd())
        assertTrue(main.page(0).templates().map { it.displayName }.containsAll(listOf("Popular 1", "Popular 3")))
    }

    @Test
    fun templateListIsDownloadedAgainOnlyEveryTwentiethOpening() {
        grantStorage()
        templateFile.writeText(templateList)
        // The opening count set before each launch decides the download: 21 sends no request even
        // after the looper runs, while 40 sends one.
        app.dataManager.setNumberOpenDetail(21)
        launch(MainActivity::class.java)
        idle()
        assertEquals(0, server.requestCount)

        app.dataManager.setNumberOpenDetail(40)
        launch(MainActivity::class.java)
        waitUntil("the download") { server.requestCount == 1 }
    }

    @Test
    fun hotPickListsBothTrendingListsAndTapOpensTheEditor() {
        val main = mainWithTemplates()
        val hotPick = main.page(1) as HotPickFragment
        val names = hotPick.templates().map { it.displayName }
        assertTrue(names.containsAll(listOf("Flip 1", "Flip 2", "Trending 1", "Trending 2")))

        // A tap on the first row starts the editor with that row's template in the template_item
        // extra.
        tap(hotPick.view!!.findViewById(R.id.recycler_view), 0)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MemeCreatorActivity::class.java.name, intent.component!!.className)
        assertEquals(hotPick.adapter.list[0].displayName, intent.getParcelableExtra<Template>("template_item")!!.displayName)
    }

    @Test
    fun hotPickListsEachTemplateOnceWhenTheFirstDownloadEndsDuringItsFetch() {
        // A first opening downloads the list even when its file is there. The io work is held, so
        // HotPick's first fetch is still running when the download refreshes the page.
        templateFile.writeText(templateList)
        // Running AsyncTasks on their own executor lets the test wait for the download's end
        // before it releases the held io work.
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        val downloads = Executors.newSingleThreadExecutor()
        ShadowPausedAsyncTask.overrideExecutor(downloads)
        try {
            grantStorage()
            val main = launch(MainActivity::class.java)
            // A later task on the download's executor runs once the download has posted its end.
            downloads.submit {}.get()
            idle()
            // Releasing the held io work lets HotPick's first fetch deliver; the sorted list must
            // hold each of the four names only once.
            io.triggerActions()
            idle()
            assertEquals(listOf("Flip 1", "Flip 2", "Trending 1", "Trending 2"), main.page(1).templates().map { it.displayName }.sorted())
        } finally {
            // Restores the default schedulers and stops the executor even when the assertion
            // fails, so later tests are not affected.
            RxJavaPlugins.reset()
            downloads.shutdown()
        }
    }

    @Test
    fun popularFetchesAgainWhenScrolledToTheBottom() {
        // Thirty popular templates fill the first load; the file is then rewritten with
        // thirty-one, and scrolling far down must reach the bottom and trigger another fetch.
        templateList = templates(popular = 30)
        val main = mainWithTemplates()
        val popular = main.page(0)
        waitUntil("thirty popular templates") { popular.templates().size == 30 }
        templateFile.writeText(templates(popular = 31))
        popular.view!!.findViewById<RecyclerView>(R.id.recycler_view).scrollBy(0, 100000)
        waitUntil("the next page") { popular.templates().size == 31 }
    }

    @Test
    fun favoriteListsTheBlankCellThenStoredFavorites() {
        val favorite = Template()
        favorite.imageID = 77
        favorite.displayName = "Stored"
        onBackground { app.dataManager.addTemplateToFavorite(favorite) }
        val main = mainWithTemplates()
        // The Favorite tab puts a default Template, the blank cell, at position 0, before the one
        // stored favourite.
        waitUntil("the favourites") { main.page(2).templates().size == 2 }
        assertEquals("Stored", main.page(2).templates()[1].displayName)
        assertEquals(Template().displayName, main.page(2).templates()[0].displayName)
    }

    @Test
    fun aTapOpensTheEditorOnceThoughItsPageIsRebuiltAndItsAdFails() {
        val main = mainWithTemplates()
        val pager = main.findViewById<ViewPager>(R.id.template_view_pager)
        // The page two tabs away is dropped, and built again with a new ad load, which fails here.
        for ((page, away) in listOf(0 to 2, 2 to 0)) {
            pager.setCurrentItem(page, false)
            // The Favorite page uses list_favorite, and the other pages use recycler_view.
            val list = main.page(page).view!!.findViewById<RecyclerView>(if (page == 2) R.id.list_favorite else R.id.recycler_view)
            waitUntil("page $page") { list.childCount > 0 }
            tap(list, 0)
            assertEquals(MemeCreatorActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
            pager.setCurrentItem(away, false)
            pager.setCurrentItem(page, false)
            idle()
            // nextStartedActivity consumes the started intent, so null here means the rebuild and
            // its failed ad started nothing.
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }

    @Test
    fun drawerRenamesTheUserAndKeepsTheNameOnEmptyInput() {
        grantStorage()
        val main = launch(MainActivity::class.java)
        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<android.view.View>(R.id.imv_edit_name).performClick()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_new_name).setText("Alice")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Alice", app.dataManager.getName())
        assertEquals("Alice", main.findViewById<TextView>(R.id.tv_name).text.toString())

        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<android.view.View>(R.id.imv_edit_name).performClick()
        // The dialog reopens with the saved name as its hint and an empty field, so confirming it
        // unchanged keeps the name.
        assertEquals("Alice", ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_new_name).hint.toString())
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Alice", main.findViewById<TextView>(R.id.tv_name).text.toString())
    }

    @Test
    fun drawerOpensAboutWhoseBackArrowClosesIt() {
        grantStorage()
        launch(MainActivity::class.java).navigate(R.id.nav_about)
        val about = launchNext()
        assertTrue(about is AboutActivity)
        clickNavigation(about.findViewById<Toolbar>(R.id.toolbar))
        assertTrue(about.isFinishing)
    }

    @Test
    fun sendOpensTheStoreOrFallsBackToTheWeb() {
        grantStorage()
        val main = launch(MainActivity::class.java)
        main.navigate(R.id.nav_send)
        // The first send opens a market link. Once a browser answers the web URL and
        // checkActivities makes a start fail for any intent that resolves nowhere, the same action
        // opens the web store page instead.
        assertEquals(Uri.parse("market://details?id=windy.memecreator"), shadowOf(app).nextStartedActivity.data)

        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=windy.memecreator"))
        val browser = ResolveInfo()
        browser.activityInfo = ActivityInfo()
        browser.activityInfo.packageName = "browser"
        browser.activityInfo.name = "Browser"
        shadowOf(app.packageManager).addResolveInfoForIntent(web, browser)
        shadowOf(app).checkActivities(true)
        main.navigate(R.id.nav_send)
        assertEquals(web.data, shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun pagesSwitchFromDrawerToolbarAndBack() {
        grantStorage()
        val main = launch(MainActivity::class.java)
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // Both fragments stay in the manager and only their visibility changes; the drawer's
        // checked item follows the page that is shown.
        main.navigate(R.id.nav_my_meme)
        idle()
        assertTrue(main.shown(FileFragment::class.java))
        assertFalse(main.shown(TemplateFragment::class.java))
        main.navigate(R.id.nav_template)
        idle()
        assertTrue(main.shown(TemplateFragment::class.java))

        main.findViewById<android.view.View>(R.id.imv_my_meme).performClick()
        idle()
        assertTrue(main.shown(FileFragment::class.java))
        assertTrue(menu.getItem(1).isChecked)

        // Back from My Meme returns to the template page without leaving the app.
        main.onBackPressed()
        idle()
        assertTrue(main.shown(TemplateFragment::class.java))
        assertTrue(menu.getItem(0).isChecked)
        assertFalse(main.isFinishing)

        // Recreated, as on a rotation, the screen takes its pages back instead of adding twins.
        val recreated = controller(main).recreate().get() as MainActivity
        idle()
        // The recreated manager holds exactly one template fragment and one file fragment, in that
        // order.
        assertEquals(listOf(TemplateFragment::class.java, FileFragment::class.java),
            recreated.supportFragmentManager.fragments.filter { it is TemplateFragment || it is FileFragment }.map { it.javaClass })
        assertTrue(recreated.shown(TemplateFragment::class.java))
    }

    @Test
    fun backAsksTwiceBeforeLeaving() {
        grantStorage()
        val main = launch(MainActivity::class.java)
        // This launch is opening one, an odd number, so back shows the exit toast and not the
        // review dialog.
        main.onBackPressed()
        assertEquals("Press Back again to exit app !", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun backOnAnEvenOpeningAsksForAReview() {
        grantStorage()
        // The count is 1 before launch and the launch raises it to 2, an even opening, so back
        // shows the review dialog.
        app.dataManager.setNumberOpenApp(1)
        val main = launch(MainActivity::class.java)
        main.onBackPressed()
        // Agreeing marks the app as reviewed and starts a view intent; after the flag is reset,
        // declining finishes the activity.
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(app.dataManager.isReviewed())
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)

        app.dataManager.setReviewed(false)
        main.onBackPressed()
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(main.isFinishing)
    }
}
