/*
 * Runs the main screen: a navigation drawer switches between a template page and a saved-files
 * page, a banner ad loads, and the back button may ask for a store review before leaving. onCreate
 * has to build both fragments before setUpNavigation and the first onNavigationItemSelected call,
 * because both use those lateinit fields. currentFragment is the state shared between page
 * switching and onBackPressed. Launch counts, the reviewed flag and the display name are read and
 * written through MainViewModel. An OpenMyMeme event from the EventBus jumps to the files page.
 */
package windy.memecreator.ui.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import windy.codebase.config.AppConfig
import windy.memecreator.R
import windy.memecreator.data.model.event.OpenMyMeme
import windy.memecreator.data.service.DownloadHelper
import windy.memecreator.ui.files.FileFragment
import windy.memecreator.ui.setting.AboutActivity
import windy.memecreator.ui.template.TemplateFragment
import windy.memecreator.utils.FileUtils
import windy.toprank.ui.base.BaseActivity

class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var viewModel: MainViewModel
    /**
     * Counts back presses on the template page. It is only ever incremented, so after one warning
     * toast the next back press that reaches that branch exits.
     */
    private var numberBack = 0
    private lateinit var templateFragment: TemplateFragment
    /**
     * 0 means the template page and 1 means the files page. It is set only in
     * onNavigationItemSelected, and onBackPressed branches on it.
     */
    private var currentFragment = 0
    private lateinit var fileFragment: FileFragment

    private fun checkFolder() {
        FileUtils.createFolder(this, AppConfig.FOLDER_NAME)
    }

    // Re-download the template list every 20 detail openings, or when it is missing
    private fun checkUpdateTemplateList() {
        // Example: a count of 40 or 0 gives 40 % 20 == 0 and starts a download. A count of 41
        // downloads only when the list file is absent.
        val numberUse = viewModel.getNumberOpenDetail()
        // The list file sits in the app-specific external files directory, which
        // getExternalFilesDir(null) returns.
        val templateListFile = File(this.getExternalFilesDir(null), "template_img.txt")
        val isTemplateListExist = templateListFile.exists()
        if (numberUse % 20 == 0 || !isTemplateListExist) {
            downloadTemplateLink()
        }
    }

    /**
     * Always returns true, and the caller ignores the result. The listener refreshes the template
     * page once the download reports that it is done.
     */
    private fun downloadTemplateLink(): Boolean {

        val downloadHelper = DownloadHelper(this)
        downloadHelper.setDownloadListener(object : DownloadHelper.DownloadListener {
            override fun onDownloadDone() {
                if (templateFragment != null)
                    templateFragment.refreshTemplate()
            }
        })
        downloadHelper.downloadFromDropbox(AppConfig.TEMPLATE_LIST_URL)
        return true
    }

    private fun goToStore() {
        val uri = Uri.parse("market://details?id=" + this.getPackageName())
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // NO_HISTORY keeps the store screen out of this task's back stack once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())))
        }

    }

    private fun rename(newName: String?) {
        // A null name changes nothing, so the dialog's fallback to a null currentName is a no-op.
        if (newName != null) {
            viewModel.rename(newName)
            val tvName = findViewById<TextView>(R.id.tv_name)
            tvName.text = newName
        }
    }

    private fun setUpNavigation() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Both fragments get the drawer, so they must already exist when this runs.
        templateFragment.setDrawer(drawer)
        fileFragment.setDrawer(drawer)

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        // The pencil icon in the first header view opens the rename dialog, with the stored name
        // as the hint.
        navigationView.getHeaderView(0).findViewById<ImageView>(R.id.imv_edit_name)
                .setOnClickListener { showRenameDialog(viewModel.getName()) }
    }

    private fun showRenameDialog(currentName: String?) {
        val alertDialogBuilder = AlertDialog.Builder(this)

        val inflater = layoutInflater
        val binding = inflater.inflate(R.layout.rename_dialog, null)
        alertDialogBuilder.setView(binding)

        val userInput = binding.findViewById<EditText>(R.id.et_new_name)
        userInput.hint = currentName

        alertDialogBuilder.setTitle("Acme Memes")

        alertDialogBuilder.setPositiveButton(resources.getString(R.string.string_done)) { dialog, id ->
            val newName = if (userInput.text.toString() != "") userInput.text.toString() else currentName
            rename(newName)
        }
                .setNegativeButton(resources.getString(R.string.string_cancel)) { dialog, id -> }

        // create alert dialog
        val alertDialog = alertDialogBuilder.create()

        // show it
        alertDialog.show()
    }

    /**
     * COMMENT NOW records the review, so later back presses never show this dialog again. LATER
     * finishes the activity, so on those launches back then LATER exits at once.
     */
    private fun showReviewDialog() {
        AlertDialog.Builder(this)
                .setTitle("Meme review")
                .setMessage("Comment your favorite meme ?")
                .setPositiveButton("COMMENT NOW") { dialog, which ->
                    viewModel.setReviewed(true)
                    goToStore()
                }.setNegativeButton("LATER") { dialog, which ->
                    finish()
                }
                .setIcon(android.R.drawable.star_big_on)
                .show()
    }

    override fun onBackPressed() {
        val numberOpen = viewModel.getNumberOpenApp()
        if (currentFragment == 0) {
            // The dialog shows only on even open counts while not reviewed. For example, count 4
            // shows the dialog and count 5 uses the press-twice-to-exit path.
            if (!viewModel.isReviewed() && numberOpen % 2 == 0) {
                showReviewDialog()
            } else {
                numberBack++
                if (numberBack < 2)
                    Toast.makeText(this, "Press Back again to exit app !", Toast.LENGTH_SHORT).show()
                else
                    super.onBackPressed()
            }
        } else if (currentFragment == 1) {
            // On the files page, back returns to the template page instead of leaving, and menu
            // item 0 is re-checked so the drawer matches.
            onNavigationItemSelected(findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_template))
            findViewById<NavigationView>(R.id.nav_view).menu.getItem(0).isChecked = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activty_main_layout)
        // Registration is paired with unregister in onDestroy. This lets openMyMeme receive events
        // while the activity exists.
        EventBus.getDefault().register(this)

        window.setBackgroundDrawableResource(R.drawable.background_normal)
        MobileAds.initialize(this, resources.getString(R.string.ads_app_id))

        viewModel = obtainViewModel(MainViewModel::class.java)

        // The folder is created first, then the fragments are built (or taken back from the
        // restored state), then the drawer is wired to them, then the list is refreshed, and
        // finally the template page is shown.
        checkFolder()
        templateFragment = supportFragmentManager.fragments.filterIsInstance<TemplateFragment>().firstOrNull() ?: TemplateFragment()
        fileFragment = supportFragmentManager.fragments.filterIsInstance<FileFragment>().firstOrNull() ?: FileFragment()
        setUpNavigation()
        checkUpdateTemplateList()
        // The template page is shown first and its drawer item is checked.
        onNavigationItemSelected(findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_template))
        findViewById<NavigationView>(R.id.nav_view).menu.getItem(0).setChecked(true)
        // The open count is bumped on each creation, so the value onBackPressed reads already
        // includes this launch.
        viewModel.setNumberOpenApp(viewModel.getNumberOpenApp() + 1)

        findViewById<AdView>(R.id.adv_main_banner).loadAd(AdRequest.Builder().build())
    }

    /**
     * No menu is inflated, and returning true just allows the empty options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // Pages are hidden and shown rather than replaced, so each fragment keeps its state.
        // isAdded guards against adding a fragment to the container twice.
        when (item.itemId) {

            R.id.nav_template -> {

                fragmentTransaction.hide(fileFragment)
                if (templateFragment.isAdded)
                    fragmentTransaction.show(templateFragment)
                else
                    fragmentTransaction.add(R.id.fragment_container, templateFragment)
                currentFragment = 0
                fragmentTransaction.commit()
            }

            R.id.nav_my_meme -> {
                fragmentTransaction.hide(templateFragment)
                if (!fileFragment.isAdded)
                    fragmentTransaction.add(R.id.fragment_container, fileFragment)
                fragmentTransaction.show(fileFragment)
                currentFragment = 1
                fragmentTransaction.commit()
            }

            // Sending goes to the store without changing pages or currentFragment, and the drawer
            // still closes below.
            R.id.nav_send -> goToStore()

            R.id.nav_about -> startActivity(Intent(this, AboutActivity::class.java))
        }

        // The drawer closes after every selection, including when onBackPressed and openMyMeme
        // call this method.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Every options item is reported as handled without any action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the write-storage request is handled. An empty grantResults, as on a cancelled
        // request, counts as denied and shows the toast.
        if (requestCode == AppConfig.REQUEST_WRITE_STORAGE) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // On grant, the app folder is created directly under the external storage root if
                // it is missing.
                val file = File(Environment.getExternalStorageDirectory().toString() + "/" + AppConfig.FOLDER_NAME)
                if (!file.exists())
                    file.mkdir()
            } else {
                Toast.makeText(this, "Read/Write External Storage Not Granted", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Shows the files page and checks drawer item 1, the same as tapping it.
     */
    @Subscribe
    fun openMyMeme(event: OpenMyMeme) {
        onNavigationItemSelected(findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_my_meme))
        findViewById<NavigationView>(R.id.nav_view).menu.getItem(1).setChecked(true)
    }
}
