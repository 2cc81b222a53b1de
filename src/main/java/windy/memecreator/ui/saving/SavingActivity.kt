/*
 * Shows a saved meme image passed in by path and lets the user share it to a chosen app, share it
 * generally, or delete it, with a native ad below. The path from the launching intent feeds the
 * Glide preview, the file-name label, every share button and the delete action. onCreate must
 * initialize ads and the toolbar before the ad load that it starts last. Sharing builds an
 * ACTION_SEND intent whose stream URI depends on the Android version.
 */
package windy.memecreator.ui.saving

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds

import java.io.File

import windy.codebase.ui.base.BaseViewModel
import windy.memecreator.R
import windy.memecreator.utils.FileUtils
import windy.toprank.ui.base.BaseActivity

class SavingActivity : BaseActivity() {

    private lateinit var viewModel: BaseViewModel
    /**
     * Read from the launching intent in onCreate before any listener is attached, so every click
     * handler sees the same path.
     */
    private lateinit var filePath: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_saving)

        // Initialization runs before loadNativeAdv, which onCreate calls last.
        MobileAds.initialize(this, resources.getString(R.string.ads_app_id))
        initView()

        viewModel = obtainViewModel(BaseViewModel::class.java)
        filePath = intent.getStringExtra("file_path")

        // Glide decodes the file off the main thread and sets the bitmap on the preview only when
        // it is ready.
        Glide.with(this)
            .asBitmap()
            .load(filePath)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap?, transition: Transition<in Bitmap>?) {
                    findViewById<ImageView>(R.id.saved_image).setImageBitmap(resource)
                }
            })


        findViewById<TextView>(R.id.tv_file_name).text = getPresentedName(filePath)

        // Each button passes a fixed target app package. The general share button passes an empty
        // string so no package is set and the system offers every matching handler.
        findViewById<LinearLayout>(R.id.share_fb).setOnClickListener { shareMeme("com.facebook.katana", filePath) }
        findViewById<LinearLayout>(R.id.share_messenger).setOnClickListener { shareMeme("com.facebook.orca", filePath) }
        findViewById<LinearLayout>(R.id.share_twitter).setOnClickListener { shareMeme("com.twitter.android", filePath) }
        findViewById<LinearLayout>(R.id.share_whatsapp).setOnClickListener { shareMeme("com.whatsapp", filePath) }
        findViewById<LinearLayout>(R.id.share_viber).setOnClickListener { shareMeme("com.viber.voip", filePath) }
        findViewById<LinearLayout>(R.id.share_reddit).setOnClickListener { shareMeme("com.reddit.frontpage", filePath) }
        findViewById<LinearLayout>(R.id.share_instagram).setOnClickListener { shareMeme("com.instagram.android", filePath) }
        findViewById<LinearLayout>(R.id.normal_share).setOnClickListener { shareMeme("", filePath) }

        loadNativeAdv()
    }

    /**
     * The screen closes after deleting because the file it shows and shares no longer exists.
     */
    private fun deleteMeme() {
        FileUtils.deleteFile(this, filePath)
        Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_saving, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_delete)
            deleteMeme()

        return super.onOptionsItemSelected(item)
    }

    /**
     * Keeps only the text after the last slash, so "/a/b/meme.png" becomes "0/Easy Meme/meme.png";
     * a path with no slash is used whole.
     */
    private fun getPresentedName(fullPath: String): String {
        return "0/Easy Meme/${fullPath.substringAfterLast('/')}"
    }

    private fun initView() {
        window.setBackgroundDrawableResource(R.drawable.background_normal)
        // statusBarColor exists only from API 21, and the system-bar-backgrounds flag must be set
        // for the color to be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorBGDefault)
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The support action bar is non-null here because setSupportActionBar ran just above.
        supportActionBar!!.title = "SHARE"
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.color_white))
        toolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.color_white))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun loadNativeAdv() {
        // The builder only describes the request; the callback runs when an ad arrives and binds
        // it to the template view with a styled background.
        val adLoader = AdLoader.Builder(this, getString(R.string.adv_saving_native))
            .forUnifiedNativeAd { unifiedNativeAd ->
                val background = ColorDrawable(0x808080)
                val styles = NativeTemplateStyle.Builder()
                    .withMainBackgroundColor(background).build()
                val template = findViewById<TemplateView>(R.id.my_template)
                template.setStyles(styles)
                template.setNativeAd(unifiedNativeAd)
            }.build()

        // Start loading ads here...
        adLoader.loadAd(AdRequest.Builder().build())
    }

    private fun shareMeme(packageName: String, fullPath: String) {
        try {
            val file = File(fullPath)

            val intent = Intent(Intent.ACTION_SEND)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val photoURI = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(this, "windy.memecreator", file)
            else Uri.fromFile(file)

            if (packageName != "") intent.setPackage(packageName)

            intent.putExtra(Intent.EXTRA_STREAM, photoURI)
            intent.type = "image/*"
            this.startActivity(intent)
        } catch (t: Throwable) {
            Toast.makeText(this, "App not found", Toast.LENGTH_SHORT).show()
        }
    }
}
