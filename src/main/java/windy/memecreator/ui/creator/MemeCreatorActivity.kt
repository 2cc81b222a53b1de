/*
 * Hosts the meme editor. It loads a background into the image view from a template URL, a gallery
 * URI or a plain white area, then sizes the main RelativeLayout to the scaled image and adds the
 * user's text, photo and rage-sticker objects on top of it. Each added object is registered with
 * the view model before it is attached to the main view. The view model tracks the selection, the
 * number of text objects and whether caption edits should flow into objects. The caption EditText
 * and the objects update each other through ObjectListener and a TextWatcher. Saving and sharing
 * render the main view into a JPEG in the app's external storage folder.
 */
package windy.memecreator.ui.creator

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Typeface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.soundcloud.android.crop.Crop

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Calendar
import java.util.Locale

import windy.codebase.config.AppConfig
import windy.memecreator.R
import windy.memecreator.data.local.db.FavoriteEntity
import windy.memecreator.data.model.meme.BaseObject
import windy.memecreator.data.model.meme.ImageObject
import windy.memecreator.data.model.meme.RageObject
import windy.memecreator.data.model.meme.TextObject
import windy.memecreator.data.model.template.Template
import windy.memecreator.ui.adv.AdvTask
import windy.memecreator.ui.creator.sticker.RageActivity
import windy.memecreator.ui.creator.view.ObjectListener
import windy.memecreator.ui.creator.view.TextFontDialog
import windy.memecreator.ui.creator.view.TextFontInterface
import windy.memecreator.ui.saving.SavingActivity
import windy.memecreator.utils.FileUtils
import windy.toprank.ui.base.BaseActivity

class MemeCreatorActivity : BaseActivity() {
    /**
     * Pixel size of the background after scaling, set only once layout has run. Both values size
     * the main view and the expand area, and mainHeight also places the bottom text.
     */
    private var mainWidth: Float = 0f
    private var mainHeight: Float = 0f
    private lateinit var viewModel: MemeCreatorViewModel
    /**
     * Every new TextObject gets this size, and the font dialog updates it and all existing texts
     * together. It is also passed to the dialog so the dialog opens at the current value.
     */
    private var textSize: Int = 25
    private lateinit var template: Template
    /**
     * Working variable shared by every decode path, so it holds whatever image was decoded last: a
     * gallery template, a picked photo or a crop.
     */
    private var bitmap: Bitmap? = null
    private var typeFace: Typeface? = null
    private lateinit var menu: Menu
    /**
     * Index of the chosen font in the font dialog, kept so the dialog reopens with the same entry
     * selected; typeFace holds the face itself.
     */
    private var typeFacePos: Int = 0
    /**
     * Set true when the favorite lookup emits or when the user adds the template. The favorite
     * menu item flips it to choose between adding and removing.
     */
    private var isFavor: Boolean = false
    /**
     * Chooses which loader onCreate runs; favorite toggling only works while this is
     * TEMPLATE_TYPE_NORMAL.
     */
    private var type: Int = AppConfig.TEMPLATE_TYPE_NORMAL
    private var nativeAd: UnifiedNativeAd? = null

    companion object {
        /**
         * Request codes that onActivityResult uses to tell a gallery pick from a rage pick; crop
         * results arrive under the Crop library's own code.
         */
        var PICK_IMAGE_REQUEST_CODE = 111
        var PICK_RAGE_REQUEST_CODE = 222
    }

    /**
     * Replaces the selected ImageObject's picture with the crop output. It decodes the output URI,
     * halves both sides (a 1200x800 crop becomes 600x400), rotates by the orientation read for
     * that URI, and stores both the bitmap and the URI on the object. Nothing changes unless the
     * result is RESULT_OK and the current selection is an ImageObject. Decode and I/O errors are
     * only printed.
     */
    private fun handleCrop(resultCode: Int, result: Intent) {
        if (resultCode == RESULT_OK) {
            val imageObject = viewModel.getSelectedView()
            if (imageObject != null && imageObject is ImageObject) {
                val uri = Crop.getOutput(result)
                try {
                    val input = contentResolver.openInputStream(uri)
                    bitmap = input.use { BitmapFactory.decodeStream(it) }
                    // Halving both sides cuts the pixel count to a quarter before the rotation
                    // makes another copy.
                    bitmap = Bitmap.createScaledBitmap(bitmap!!, bitmap!!.width / 2, bitmap!!.height / 2, false)
                    val orientation = FileUtils.getCameraPhotoOrientation(this, uri)
                    // The angle comes from the image's orientation data, so a photo marked as
                    // turned 90 degrees is shown upright.
                    bitmap =
                        rotateBitmap(bitmap!!, orientation.toFloat())   // rotate image
                    imageObject.setImage(bitmap!!)
                    imageObject.imageUri = uri
                } catch (ex: FileNotFoundException) {
                    ex.printStackTrace()
                } catch (exi: IOException) {
                    exi.printStackTrace()
                } catch (throw1: Throwable) {
                    throw1.printStackTrace()
                }
            }
        }
    }

    /**
     * Starts cropping the selected ImageObject's current URI into a fixed file named cropped in
     * the cache directory, so each crop overwrites the previous one. The result returns through
     * onActivityResult under Crop.REQUEST_CROP and acts on whatever is selected at that time.
     */
    private fun startCropActivity() {
        val imageObject = viewModel.getSelectedView()
        if (imageObject != null && imageObject is ImageObject) {
            val source = Uri.fromFile(File(cacheDir, "cropped"))
            Crop.of(imageObject.imageUri, source).start(this)
        }
    }

    /**
     * Attached to every ImageObject so that its crop request reaches startCropActivity.
     */
    private val imageListener = object : ImageObject.ImageListener {
        override fun startCrop() {
            startCropActivity()
        }
    }

    /**
     * Click handler shared by the bottom toolbar buttons and the font button, dispatched on the
     * clicked view's id; the view must be non-null.
     */
    private val onClick = object : View.OnClickListener {
        override fun onClick(view: View?) {
            when (view!!.id) {
                R.id.btn_add_text -> {
                    val marginTop = resources.getDimensionPixelSize(R.dimen.text_margin_top)
                    // addText also selects the new text and turns on caption routing, so typing in
                    // the caption edits this text; the hint is changed to match.
                    addText(marginTop, "Text")
                    val text = findViewById<EditText>(R.id.et_caption)
                    text.hint = "Text"
                }
                R.id.imv_font -> {
                    showTextFontDialog()
                }
                R.id.btn_rage -> {
                    showRages()
                }
                R.id.btn_photo -> {
                    pickImage()
                }
                R.id.btn_expand -> {
                    expandTextArea()
                }
                R.id.btn_share -> {
                    // Sharing proceeds only when the app folder exists or can be created;
                    // otherwise the click does nothing. As with the menu's share, the image is
                    // taken with nothing selected.
                    deselectAll()
                    if (FileUtils.createFolder(this@MemeCreatorActivity, AppConfig.FOLDER_NAME)) {
                        shareMeme()
                    }
                }
            }
        }
    }

    /**
     * Callbacks from the canvas objects back to the activity: copying a text object's content into
     * the caption box, deleting the selected object, and selecting a tapped object.
     */
    private val objectListener = object : ObjectListener {
        override fun updateTextToCaption(text: String) {
            val editText = findViewById<EditText>(R.id.et_caption)
            editText!!.setText(text)
            // Puts the cursor after the copied text, then enables the TextWatcher path so later
            // caption edits are written back into objects.
            findViewById<EditText>(R.id.et_caption).setSelection(findViewById<EditText>(R.id.et_caption).text.length)
            viewModel.updateOnTextChanged = true
        }

        // Removes the selected object from the main view and reports its id to the view model.
        // Deleting a TextObject also lowers the text count, and onTextChanged uses that count to
        // decide where caption edits go.
        override fun deleteSelectedView() {
            val view = viewModel.getSelectedView()
            if (view != null) {
                // If it is text object, decrease number of edit texts
                if (view is TextObject) {
                    val numText = viewModel.getNumberText() - 1
                    viewModel.setNumberText(numText)
                }
                findViewById<RelativeLayout>(R.id.main_view).removeView(view)
                if (view is BaseObject) viewModel.onObjectDeleted(view.viewID)
            }
        }

        override fun selectView(view: BaseObject) {
            viewModel.selectView(view)
        }
    }

    /**
     * Applies a typeface to every TextObject child of the main view, while the type filter skips
     * image and rage objects. The color, size and all-caps methods below walk the children the
     * same way.
     */
    private fun updateTypeface(type: Typeface) {
        val childCount = findViewById<RelativeLayout>(R.id.main_view).childCount
        (0 until childCount)
            .map { findViewById<RelativeLayout>(R.id.main_view).getChildAt(it) }
            .filter { it is TextObject }
            .forEach { (it as TextObject).setTypeface(type) }
    }

    private fun updateTextColor(color: Int) {
        val childCount = findViewById<RelativeLayout>(R.id.main_view).childCount
        (0 until childCount)
            .map { findViewById<RelativeLayout>(R.id.main_view).getChildAt(it) }
            .filter { it is TextObject }
            .forEach { (it as TextObject).setTextColor(color) }
    }

    /**
     * Resizes the texts already on the canvas, while the textSize field makes texts added later
     * match.
     */
    private fun updateTextSize(size: Int) {
        val childCount = findViewById<RelativeLayout>(R.id.main_view).childCount
        (0 until childCount)
            .map { findViewById<RelativeLayout>(R.id.main_view).getChildAt(it) }
            .filter { it is TextObject }
            .forEach { (it as TextObject).setTextSize(size) }
    }

    private fun updateAllCap(cap: Boolean) {
        val childCount = findViewById<RelativeLayout>(R.id.main_view).childCount
        (0 until childCount)
            .map { findViewById<RelativeLayout>(R.id.main_view).getChildAt(it) }
            .filter { it is TextObject }
            .forEach { (it as TextObject).setAllCap(cap) }
    }

    /**
     * Opens the rage picker; the chosen URL comes back as the rage_url extra and is handled in
     * onActivityResult.
     */
    private fun showRages() {
        val intent = Intent(this, RageActivity::class.java)
        startActivityForResult(intent, PICK_RAGE_REQUEST_CODE)
    }

    /**
     * Opens the font dialog seeded with the current size and font index, and each callback applies
     * its change to all text objects at once. A null face is ignored, leaving both the font and
     * its stored index unchanged. Color is applied but not stored, so texts added later keep the
     * default color.
     */
    private fun showTextFontDialog() {
        val textFontDialog = TextFontDialog()
        textFontDialog.fontSize = textSize
        textFontDialog.selectedPos = typeFacePos
        textFontDialog.textFontInterface = object : TextFontInterface {
            override fun changeFont(face: Typeface?, pos: Int) {
                if (face != null) {
                    updateTypeface(face)
                    typeFace = face
                    typeFacePos = pos
                }
            }

            override fun changeColor(color: Int) {
                updateTextColor(color)
            }

            override fun updateSize(size: Int) {
                textSize = size
                updateTextSize(size)
            }

            override fun setAllCap() {
                updateAllCap(true)
            }

            override fun offAllCap() {
                updateAllCap(false)
            }
        }
        textFontDialog.show(supportFragmentManager, "font_size")
    }

    /**
     * Toggles the extra text area between GONE and VISIBLE and swaps the button label and icon to
     * match; fitMainView sets the area to the image width.
     */
    private fun expandTextArea() {
        val rlTextExpand = findViewById<RelativeLayout>(R.id.rl_text_expand)
        if (rlTextExpand.visibility == View.GONE) {
            rlTextExpand.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_expand)!!.text = "Narrow"
            findViewById<ImageView>(R.id.imv_expand)!!.setImageResource(R.drawable.ic_expand_close)
        } else {
            rlTextExpand.visibility = View.GONE
            findViewById<TextView>(R.id.tv_expand)!!.text = "Expand"
            findViewById<ImageView>(R.id.imv_expand)!!.setImageResource(R.drawable.ic_expand)
        }
    }

    /**
     * Asks for any openable image from whatever app can provide one; the result returns under
     * PICK_IMAGE_REQUEST_CODE.
     */
    private fun pickImage() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE)
    }

    /**
     * Routes three kinds of result. A gallery image is decoded, halved and rotated the same way as
     * in handleCrop, then added as a new ImageObject. A rage pick adds a sticker from the returned
     * URL. A crop result goes to handleCrop, which checks RESULT_OK itself. Cancelled picks have
     * no effect.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result)

        if (resultCode == RESULT_OK && requestCode == PICK_IMAGE_REQUEST_CODE) {
            try {
                // The picked URI must be readable through the content resolver; if it is not, the
                // catch blocks print the error and no image is added.
                val input = contentResolver.openInputStream(result!!.data)
                bitmap = input.use { BitmapFactory.decodeStream(it) }
                bitmap = Bitmap.createScaledBitmap(bitmap!!, bitmap!!.width / 2, bitmap!!.height / 2, false)
                val orientation = FileUtils.getCameraPhotoOrientation(this, result.data!!)
                bitmap =
                        rotateBitmap(bitmap!!, orientation.toFloat())   // rotate image
                addImage(bitmap!!, result.data!!)
            } catch (ex: FileNotFoundException) {
                ex.printStackTrace()
            } catch (exi: IOException) {
                exi.printStackTrace()
            } catch (throw1: Throwable) {
                throw1.printStackTrace()
            }
        } else if (requestCode == PICK_RAGE_REQUEST_CODE && resultCode == RESULT_OK) {
            val rageUrl = result!!.getStringExtra("rage_url")
            addRage(rageUrl)
        } else if (requestCode == Crop.REQUEST_CROP && result != null) {
            handleCrop(resultCode, result)
        }
    }

    /**
     * Requires a template_item parcelable extra. The optional template_type extra picks the loader
     * and defaults to normal, and the gallery type also needs a file_uri string. initView runs
     * first so the toolbar exists before any loading.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meme_creator)
        // Ads are initialized before loadAdvBanner requests the banner at the end of this method.
        MobileAds.initialize(this, resources.getString(R.string.ads_app_id))
        viewModel = obtainViewModel(MemeCreatorViewModel::class.java)
        //getting bundle data
        val bundle = intent.extras
        // A missing extras bundle or template_item makes this line throw, so every caller must
        // pass the template.
        template = bundle!!.getParcelable<Parcelable>("template_item") as Template
        if (intent.hasExtra("template_type")) {
            type = bundle.getInt("template_type")
        }
        initView()
        when (type) {
            AppConfig.TEMPLATE_TYPE_NORMAL -> loadTemplate()
            AppConfig.TEMPLATE_TYPE_GALLERY -> {
                // For the gallery type, the template_item is still read above but the background
                // comes from this URI.
                val uri = Uri.parse(bundle.getString("file_uri"))
                loadTemplateFromGallery(uri)
            }
            AppConfig.TEMPLATE_TYPE_PURE_WHITE -> loadWhiteTemplate()
            else -> loadTemplate()
        }
        // A touch that reaches the main view's empty area clears the selection, blanks the caption
        // and its hint, redraws the canvas and hides the keyboard.
        findViewById<RelativeLayout>(R.id.main_view).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                viewModel.clearSelection()
                findViewById<EditText>(R.id.et_caption)!!.setText("")
                val text = findViewById<EditText>(R.id.et_caption)!!
                text.hint = ""
                findViewById<RelativeLayout>(R.id.main_view).invalidate()
                hideKeyboard()
                // Returning true consumes the touch after the selection is cleared.
                return true
            }
        })
        findViewById<LinearLayout>(R.id.btn_add_text).setOnClickListener(onClick)
        findViewById<CircleImageView>(R.id.imv_font).setOnClickListener(onClick)
        findViewById<LinearLayout>(R.id.btn_rage).setOnClickListener(onClick)
        findViewById<LinearLayout>(R.id.btn_photo).setOnClickListener(onClick)
        findViewById<LinearLayout>(R.id.btn_expand).setOnClickListener(onClick)
        findViewById<LinearLayout>(R.id.btn_share).setOnClickListener(onClick)

        // Caption edits reach the canvas only while updateOnTextChanged is on.
        findViewById<EditText>(R.id.et_caption).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (viewModel.updateOnTextChanged) {
                    val text = s.toString()
                    // With exactly one text object and non-empty input, the text goes to the view
                    // model's main text view. In every other case, including a cleared caption, it
                    // goes to the selected object if that object is a TextObject.
                    if (viewModel.getNumberText() == 1 && s!!.isNotEmpty()) {
                        updateText(text)
                    } else {
                        updateTextToSelectedView(text)
                    }
                }
            }
        })

        // Counts each opening of the editor; shareMeme reads the same count to decide when to show
        // an interstitial.
        val numOpen = viewModel.getNumberOpenDetail()
        viewModel.setNumberOpenDetail(numOpen + 1)
        // Load adv
        loadAdvBanner()
    }

    /**
     * Requests the banner with a default AdRequest; MobileAds was initialized earlier in onCreate.
     */
    private fun loadAdvBanner() {
        findViewById<AdView>(R.id.adv_creator_banner)
            .loadAd(AdRequest.Builder().build())
    }

    /**
     * Places the two default captions: the bottom one six text margins above mainHeight, the upper
     * one at the top. For example, with mainHeight 900 and a 20 px margin, the bottom text starts
     * 780 px down. The method must run after mainHeight is computed, which is why both loaders
     * call it inside post. The upper text is added last, so it ends up selected, matching the
     * hint.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initText() {
        val marginTop = resources.getDimensionPixelSize(R.dimen.text_margin_top)
        addText(mainHeight.toInt() - marginTop * 6, "Bottom text")
        addText(0, "Upper text")
        findViewById<EditText>(R.id.et_caption).hint = "Upper text"
    }

    /**
     * Sets the window background and, on Lollipop and later, a blue status bar. It then installs
     * the toolbar with a white title and a back arrow that acts like the system back button.
     */
    private fun initView() {
        window.setBackgroundDrawableResource(R.drawable.background_normal)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.color_blue)
        }
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.title = "Create Meme"
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(ContextCompat.getColor(this, R.color.color_white))
        findViewById<Toolbar>(R.id.toolbar).setSubtitleTextColor(ContextCompat.getColor(this, R.color.color_white))
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
    }

    /**
     * Loads the template URL as a bitmap. The image view stays invisible while post waits for
     * layout. The scale is then the smaller of the two factors for fitting the main view's width
     * and for fitting the max height, so the whole image fits within both. For example, a 600x900
     * image in a 1080 px wide view with a 1024 px cap gives factors 1.8 and about 1.14, so it is
     * shown at about 683x1024.
     */
    @SuppressLint("CheckResult")
    private fun loadTemplate() {
        Glide.with(this@MemeCreatorActivity)
            .asBitmap()
            .load(template.imageUrl)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(b: Bitmap?, transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?) {
                    findViewById<ImageView>(R.id.imv_image_detail).setImageBitmap(b)
                    findViewById<ImageView>(R.id.imv_image_detail)!!.visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.imv_image_detail).post {
                        // These measured values are immediately replaced below by the computed
                        // scaled size.
                        mainWidth = findViewById<ImageView>(R.id.imv_image_detail)!!.width * 1.0f
                        mainHeight = findViewById<ImageView>(R.id.imv_image_detail)!!.height * 1.0f
                        // Scale the image to fit the main view width and the max height
                        val widthScale = findViewById<RelativeLayout>(R.id.main_view).width * 1.0f / b!!.width
                        val heightScale = (getMainViewMaxHeight() * 1.0f) / b.height
                        val scale: Float =
                                if (heightScale < widthScale) {
                                    heightScale
                                } else {
                                    widthScale
                                }
                        mainWidth = b.width * scale
                        mainHeight = b.height * scale
                        // The main view must be resized before initText, which positions the
                        // bottom text using mainHeight; only then is the image revealed.
                        fitMainView()
                        initText()
                        findViewById<ImageView>(R.id.imv_image_detail)!!.visibility = View.VISIBLE
                    }
                    findViewById<TextView>(R.id.tv_template_name).text = template.displayName
                }
            })
    }

    /**
     * Caps the drawing area at eight fifteenths of the full display height; on a 1920 px tall
     * display that is 1024 px.
     */
    private fun getMainViewMaxHeight(): Int {
        val displayHeight = Resources.getSystem().displayMetrics.heightPixels
        return displayHeight * 8 / 15
    }

    /**
     * Gives the image view the max height and a white background instead of an image, then records
     * its laid-out size. Unlike the other loaders, it calls neither fitMainView nor initText, so
     * the page starts with no text objects.
     */
    private fun loadWhiteTemplate() {
        val layoutParam = findViewById<ImageView>(R.id.imv_image_detail).layoutParams
        layoutParam.height = getMainViewMaxHeight()
        findViewById<ImageView>(R.id.imv_image_detail).layoutParams = layoutParam
        // set background white
        findViewById<ImageView>(R.id.imv_image_detail)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.color_white))

        findViewById<ImageView>(R.id.imv_image_detail).post {
            mainWidth = findViewById<ImageView>(R.id.imv_image_detail)!!.width * 1.0f
            mainHeight = findViewById<ImageView>(R.id.imv_image_detail)!!.height * 1.0f
        }
    }

    /**
     * Decodes the gallery image on the calling thread, then halves, rotates and shows it the same
     * way the pick paths do. The post-layout scaling from loadTemplate then sizes the main view
     * and adds the default texts. A null stream returns early and leaves the page empty. Any
     * exception is only logged.
     */
    private fun loadTemplateFromGallery(uri: Uri) {
        try {
            val input = contentResolver.openInputStream(uri) ?: return
            bitmap = input.use { BitmapFactory.decodeStream(it) }
            bitmap = Bitmap.createScaledBitmap(bitmap!!, bitmap!!.width / 2, bitmap!!.height / 2, false)
            val orientation = FileUtils.getCameraPhotoOrientation(this, uri)
            bitmap =
                    rotateBitmap(bitmap!!, orientation.toFloat())   // rotate image
            findViewById<ImageView>(R.id.imv_image_detail).setImageBitmap(bitmap)
            findViewById<ImageView>(R.id.imv_image_detail)!!.post {
                mainWidth = findViewById<ImageView>(R.id.imv_image_detail)!!.width * 1.0f
                mainHeight = findViewById<ImageView>(R.id.imv_image_detail)!!.height * 1.0f
                // Scale the image to fit the main view width and the max height
                val widthScale = findViewById<RelativeLayout>(R.id.main_view).width * 1.0f / bitmap!!.width
                // Same smaller-factor rule as loadTemplate, applied to the already halved and
                // rotated bitmap.
                val heightScale = (getMainViewMaxHeight() * 1.0f) / bitmap!!.height
                val scale: Float =
                        if (heightScale < widthScale) {
                            heightScale
                        } else {
                            widthScale
                        }
                mainWidth = bitmap!!.width * scale
                mainHeight = bitmap!!.height * scale
                fitMainView()
                initText()
            }
        } catch (ex: Exception) {
            Log.d("windy.f", ex.toString())
        }
    }

    /**
     * Returns a new filtered bitmap rotated by angle degrees. At 90 or 270 the width and height
     * swap; at 0 the result has the source's size.
     */
    private fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Sets the main view and the expand area to the scaled image width.
     */
    private fun fitMainView() {
        val relativeLayout = findViewById<RelativeLayout>(R.id.main_view)
        val mParamsMainView = relativeLayout!!.layoutParams as RelativeLayout.LayoutParams
        mParamsMainView.width = mainWidth.toInt()
        val mainViewMaxHeight = getMainViewMaxHeight()
        // Reduce the top margin when the image leaves no room for the expanded text area
        if (mainHeight >= (mainViewMaxHeight - getDimension(R.dimen.expand_height))) {
            // This minimum top margin is used when the image height comes within the expand area's
            // height of the cap, so the expand area still fits on screen. With a 1024 px cap and a
            // 200 px expand height, any image 824 px or taller triggers it.
            mParamsMainView.topMargin = getDimension(R.dimen.main_view_margin_top_min)
        }
        findViewById<RelativeLayout>(R.id.main_view)!!.layoutParams = mParamsMainView
        val rlTextExpand = findViewById<RelativeLayout>(R.id.rl_text_expand)
        val rlParams = rlTextExpand!!.layoutParams as RelativeLayout.LayoutParams
        rlParams.width = mainWidth.toInt()
        findViewById<RelativeLayout>(R.id.rl_text_expand).layoutParams = rlParams
    }

    private fun getDimension(res: Int) = resources.getDimensionPixelSize(res)

    /**
     * Wraps a picked bitmap in an ImageObject centered horizontally two text margins below the
     * top, with the crop and object listeners attached. The URI is kept so a later crop can start
     * from that source.
     */
    private fun addImage(bitmap: Bitmap, uri: Uri) {
        val marginTopMost = resources.getDimensionPixelSize(R.dimen.text_margin_top)
        val imageObject = ImageObject(this)
        imageObject.imageListener = imageListener
        imageObject.imageUri = uri
        val layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layoutParams.topMargin = marginTopMost * 2
        imageObject.layoutParams = layoutParams
        imageObject.setImage(bitmap)
        imageObject.objectListener = objectListener
        // Registered with the view model before it joins the main view, the same order used for
        // texts and stickers.
        viewModel.addView(imageObject)
        findViewById<RelativeLayout>(R.id.main_view).addView(imageObject)
    }

    /**
     * Builds the sticker view at once but registers and attaches it only when Glide delivers the
     * bitmap, so a failed load leaves nothing on the canvas. Unlike a text, the sticker is not
     * selected when it is added.
     */
    private fun addRage(url: String) {
        val marginTopMost = resources.getDimensionPixelSize(R.dimen.text_margin_top)
        val rage = RageObject(this)
        val layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layoutParams.topMargin = marginTopMost * 2
        rage.layoutParams = layoutParams
        rage.objectListener = objectListener

        Glide.with(this)
            .asBitmap()
            .load(url)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?) {
                    rage.setImage(resource)
                    viewModel.addView(rage)
                    findViewById<RelativeLayout>(R.id.main_view).addView(rage)
                }
            })
    }

    /**
     * Creates a TextObject at the current text size, selects it, turns on caption routing and
     * raises the text count. onTextChanged reads that count, and deleteSelectedView lowers it.
     */
    private fun addText(marginTop: Int, text: String) {
        val textObject = TextObject(this)
        textObject.setTextSize(textSize)
        textObject.text = text
        val layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layoutParams.topMargin = marginTop
        textObject.layoutParams = layoutParams
        textObject.objectListener = objectListener
        viewModel.addView(textObject)
        findViewById<RelativeLayout>(R.id.main_view).addView(textObject)
        viewModel.selectView(textObject)
        viewModel.updateOnTextChanged = true
        val number = viewModel.getNumberText() + 1
        viewModel.setNumberText(number)
    }

    /**
     * Used when exactly one text exists; it writes to whatever the view model reports as the main
     * text view and does nothing if there is none.
     */
    private fun updateText(text: String) {
        val mainTextView = viewModel.getMainTextView()
        mainTextView?.text = text
    }

    /**
     * Writes only when the selection is a TextObject, so caption typing changes nothing while an
     * image or sticker is selected.
     */
    private fun updateTextToSelectedView(text: String) {
        val selectView = viewModel.getSelectedView()
        if (selectView is TextObject) {
            selectView.text = text
        }
    }

    /**
     * Inflates the menu on each prepare and subscribes to the favorite lookup for this template's
     * imageID, running it on io and delivering results on the main thread. Only an emitted entity
     * marks the first item as a favorite. The subscription is added to composite.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_creator, menu)
        this.menu = menu
        // Start checking if template has been favor
        composite.addAll(viewModel
            .isFavorite(template.imageID)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(object : Consumer<FavoriteEntity> {
                override fun accept(res: FavoriteEntity?) {
                    isFavor = true
                    val item = menu.getItem(0)
                    item.icon = ContextCompat.getDrawable(this@MemeCreatorActivity, R.drawable.ic_favorite_selected)
                }
            }))
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_favorite -> {
                // Gallery and white pages fall straight through to the default handling, so only
                // normal templates toggle favorites.
                if (type != AppConfig.TEMPLATE_TYPE_NORMAL) return super.onOptionsItemSelected(item)
                if (isFavor) {
                    isFavor = false
                    removeFromFavorite()
                } else {
                    isFavor = true
                    addToFavorite()
                }
            }
            R.id.action_save -> {
                // Clears the selection first, so the rendered image is taken with nothing
                // selected; saving then still requires the app folder.
                deselectAll()
                if (FileUtils.createFolder(this, AppConfig.FOLDER_NAME)) {
                    saveMeme()
                }
            }
            R.id.action_share -> {
                deselectAll()
                if (FileUtils.createFolder(this, AppConfig.FOLDER_NAME)) {
                    shareMeme()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * When write storage permission is granted, creates the app folder under external storage;
     * when it is denied or the result is empty, shows a toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == AppConfig.REQUEST_WRITE_STORAGE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val folder = File(Environment.getExternalStorageDirectory().toString() + "/" + AppConfig.FOLDER_NAME)
                if (!folder.exists()) {
                    folder.mkdir()
                }
            } else {
                Toast.makeText(this, "Read/Write External Storage Not Granted", Toast.LENGTH_LONG).show()

            }
        }
    }

    /**
     * Renders to the fixed name meme.jpg, so each share overwrites the last one, then sends the
     * file with no target package.
     */
    private fun shareMeme() {
        val fullPath = saveMeme("meme.jpg")
        // share
        shareImage("", fullPath)
        // show adv
        if (viewModel.getNumberOpenDetail() % 7 == 6) {
            // The interstitial runs only when the open count leaves remainder 6 modulo 7, that is
            // at counts 6, 13, 20 and so on.
            val adv = AdvTask(this@MemeCreatorActivity, getString(R.string.adv_editor_interstitial))
            adv.execute()
        }
    }

    /**
     * On Android N and later, the file is exposed through FileProvider with authority
     * windy.memecreator, because plain file URIs cannot be handed to other apps there; older
     * versions use a file URI. An empty packageName leaves the target open to any app that handles
     * ACTION_SEND, and when no app can handle it a toast is shown.
     */
    private fun shareImage(packageName: String, fullPath: String) {
        try {
            val imageFile = File(fullPath)
            val imageIntent = Intent(Intent.ACTION_SEND)
            imageIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            var fileUri: Uri?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(this, "windy.memecreator", imageFile)
            } else {
                fileUri = Uri.fromFile(imageFile)
            }
            if (packageName != "") {
                imageIntent.setPackage(packageName)
            }
            imageIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
            imageIntent.type = "image/*"
            startActivity(imageIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "App not found", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        // Releases the native ad if one was set, before the base class tears down.
        nativeAd?.destroy()
        super.onDestroy()
    }

    /**
     * Updates the view model, resets the first menu item's icon and asks for the menu to be
     * rebuilt. The rebuild runs onPrepareOptionsMenu and its favorite lookup again; addToFavorite
     * below works the same way.
     */
    private fun removeFromFavorite() {
        viewModel.removeFavorite(template.imageID)
        val item = menu.getItem(0)
        item.icon = ContextCompat.getDrawable(this@MemeCreatorActivity, R.drawable.ic_favorite_black)
        invalidateOptionsMenu()
        Toast.makeText(this@MemeCreatorActivity, "Template is removed from favorite", Toast.LENGTH_SHORT).show()
    }

    private fun addToFavorite() {
        viewModel.addTemplateToFavorite(template)
        val item = menu.getItem(0)
        item.icon = ContextCompat.getDrawable(this@MemeCreatorActivity, R.drawable.ic_favorite_selected)
        invalidateOptionsMenu()
        Toast.makeText(this@MemeCreatorActivity, "Template is added to favorite", Toast.LENGTH_SHORT).show()
    }

    private fun deselectAll() {
        viewModel.clearSelection()
    }

    /**
     * Saves under a time-based name and opens SavingActivity with the resulting path in the
     * file_path extra.
     */
    private fun saveMeme() {
        val fileName = getCurrentName() + ".jpg"
        val fullPath = saveMeme(fileName)
        val intent = Intent(this, SavingActivity::class.java)
        intent.putExtra("file_path", fullPath)
        startActivity(intent)
    }

    /**
     * Creates the app folder and the file if needed, renders the main view as a JPEG at quality
     * 100 and starts a media scan so the image appears in galleries. Returns the full path, or the
     * meme.jpg path when the file cannot be opened. An IOException from createNewFile is not
     * caught here and reaches the caller.
     */
    private fun saveMeme(fileName: String): String {
        var fullPath = Environment.getExternalStorageDirectory().toString() + "/" + AppConfig.FOLDER_NAME
        val folder = File(fullPath)
        if (!folder.exists()) {
            folder.mkdir()
        }
        fullPath = "$fullPath/$fileName"
        val file = File(fullPath)
        if (!file.exists()) {
            file.createNewFile()
        }
        var out: OutputStream? = null
        try {
            out = FileOutputStream(file)
            val bitmap = getBitmapFromMainView()
            // A main view with zero width or height makes createBitmap throw
            // IllegalArgumentException, which the second catch handles, and the path is still
            // returned.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            // scan file immediately
            MediaScannerConnection.scanFile(this, arrayOf(file.toString()), null) { _, _ ->
                Log.d("windy.f", "scan completed")
            }
        } catch (ex: FileNotFoundException) {
            ex.printStackTrace()
            fullPath = Environment.getExternalStorageDirectory().toString() + "/" + AppConfig.FOLDER_NAME + "/meme.jpg"
        } catch (idx: IllegalArgumentException) {
            idx.printStackTrace()
        } finally {
            out?.close()
        }
        return fullPath
    }

    /**
     * Joins month, day, hour, minute and second, each padded to two digits so that no two times
     * of a year give the same name, with Calendar months counted from 0. For example, month index
     * 2, day 5, hour 14, minute 7 and second 9 give 0205_140709.
     */
    private fun getCurrentName(): String {
        val calendar = Calendar.getInstance()
        val month = calendar.get(Calendar.MONTH)
        val date = calendar.get(Calendar.DATE)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        val second = calendar.get(Calendar.SECOND)

        return String.format(Locale.US, "%02d%02d_%02d%02d%02d", month, date, hour, minute, second)
    }

    private fun getBitmapFromMainView() = createBitmapFromView(findViewById(R.id.main_view))

    /**
     * Measures at the view's current laid-out width and height, so wrapped captions keep their
     * lines, allocates the bitmap at that size and draws the view and its children onto it, so
     * the view needs a nonzero size first.
     */
    private fun createBitmapFromView(v: View): Bitmap {
        v.measure(View.MeasureSpec.makeMeasureSpec(v.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(v.height, View.MeasureSpec.EXACTLY))
        val returnedBitmap = Bitmap.createBitmap(
            v.width, v.height,
            Bitmap.Config.ARGB_8888
        )
        // Bind a canvas to it
        val canvas = Canvas(returnedBitmap)
        // draw the view on the canvas
        v.draw(canvas)
        // return the bitmap
        return returnedBitmap
    }

    /**
     * Hides the soft keyboard using the focused view's window token; with no focused view nothing
     * is done.
     */
    private fun hideKeyboard() {
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
