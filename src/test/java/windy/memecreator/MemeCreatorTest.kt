/*
 * Robolectric tests that drive the meme editor through its views. Each test opens a template or
 * the main screen, then clicks, touches or feeds activity results. It checks the canvas children,
 * the view model's selection and counts, and the intents the editor starts. Every view getter
 * reads through the lateinit editor, so openTemplate or launchNext must assign it before any
 * getter runs. Canvas objects are found by walking main_view's children, so list order is child
 * order. The touch helpers end by idling the looper, so posted work has run before the assertions.
 */
package windy.memecreator

import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import windy.codebase.config.AppConfig
import windy.codebase.ui.base.AppViewModelProviderFactory
import windy.memecreator.data.model.meme.BaseObject
import windy.memecreator.data.model.meme.ImageObject
import windy.memecreator.data.model.meme.RageObject
import windy.memecreator.data.model.meme.TextObject
import windy.memecreator.ui.base.view.OutlineTextView
import windy.memecreator.ui.creator.MemeCreatorActivity
import windy.memecreator.ui.creator.MemeCreatorViewModel
import windy.memecreator.ui.creator.sticker.RageActivity
import windy.memecreator.ui.creator.view.TextFontDialog
import windy.memecreator.ui.main.MainActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MemeCreatorTest : AppTest() {

    /**
     * Set in every test before the getters below are read; reading it first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var editor: MemeCreatorActivity

    /**
     * Resolved again on each read from the current editor, so it follows editor when a test
     * reassigns it, as the gallery and blank-page tests do.
     */
    private val viewModel get() = ViewModelProviders.of(editor, AppViewModelProviderFactory(app)).get(MemeCreatorViewModel::class.java)
    private val mainView get() = editor.findViewById<RelativeLayout>(R.id.main_view)
    private val caption get() = editor.findViewById<EditText>(R.id.et_caption)
    /**
     * Eight fifteenths of the display height in integer math, multiplying before dividing: an 800
     * px screen gives 6400 / 15 = 426. The tests treat it as the tallest the canvas may grow.
     */
    private val heightCap get() = Resources.getSystem().displayMetrics.heightPixels * 8 / 15

    /**
     * Keeps only BaseObject children, so the background image and other views are dropped and
     * order follows the view hierarchy.
     */
    private fun objects() = (0 until mainView.childCount).map { mainView.getChildAt(it) }.filterIsInstance<BaseObject>()
    private fun texts() = objects().filterIsInstance<TextObject>()
    private fun TextObject.label() = findViewById<OutlineTextView>(R.id.text)
    /**
     * Idles after the click so listeners that post work have finished; the click's boolean result
     * is passed through unchanged.
     */
    private fun click(id: Int) = editor.findViewById<View>(id).performClick().also { idle() }

    /**
     * Stores the opened activity so the getters above point at it.
     */
    private fun openTemplate() = openEditor().also { editor = it }

    /**
     * Sends ACTION_DOWN at x, y, then each pair as an action with its own x, y. With no pairs only
     * the down is sent, which some tests rely on to stay mid-gesture.
     */
    private fun press(view: View, x: Float, y: Float, vararg then: Pair<Int, Pair<Float, Float>>) {
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        then.forEach { touch(view, it.first, it.second.first, it.second.second) }
        idle()
    }

    @Test
    fun templateOpensScaledWithTwoTextsUpperSelected() {
        openTemplate()
        assertEquals("Local", editor.findViewById<TextView>(R.id.tv_template_name).text.toString())
        assertTrue(editor.findViewById<ImageView>(R.id.imv_image_detail).drawable != null)
        val parentWidth = (mainView.parent as View).width
        // The scale is the smaller of the width fit and the height fit for the 300 by 200
        // template. With a 480 px parent and a 426 px cap, min(1.6, 2.13) = 1.6, giving a 480 px
        // wide canvas.
        val scale = Math.min(parentWidth / 300f, heightCap / 200f)
        assertEquals((300 * scale).toInt(), mainView.layoutParams.width)
        // Child order puts the bottom text first, so the upper text, though it comes last, is the
        // one selected.
        assertEquals(listOf("Bottom text", "Upper text"), texts().map { it.text })
        assertEquals("Upper text", (viewModel.getSelectedView() as TextObject).text)
        assertEquals("Upper text", caption.hint.toString())
        // Opening a template counts once in the data manager's open-detail counter.
        assertEquals(1, app.dataManager.getNumberOpenDetail())
    }

    @Test
    fun captionEditsTheSelectedTextAndTheOnlyText() {
        openTemplate()
        // Setting the caption rewrites the selected upper text at once, with no confirm step.
        caption.setText("Hello")
        assertEquals(listOf("Bottom text", "Hello"), texts().map { it.text })

        // A down and up at the same point selects the bottom text without moving it, and the
        // caption then shows its text.
        press(texts()[0], 40f, 20f, MotionEvent.ACTION_UP to (40f to 20f))
        assertEquals("Bottom text", caption.text.toString())
        caption.setText("Below")
        assertEquals(listOf("Below", "Hello"), texts().map { it.text })

        // A point at the canvas's left edge, halfway down, hits no object, so selection clears and
        // the caption empties.
        press(mainView, 1f, mainView.height / 2f)
        assertEquals(null, viewModel.getSelectedView())
        assertEquals("", caption.text.toString())

        // A down at 5, 5 is the top-left corner, the same touch that deletes the added text in the
        // next test. Here it removes the upper text and leaves one.
        press(texts()[1], 5f, 5f)
        // With a single text left and nothing selected, the caption still edits that text.
        caption.setText("Only")
        assertEquals(listOf("Only"), texts().map { it.text })
    }

    @Test
    fun textButtonAddsASelectedTextAndDeleteRemovesIt() {
        openTemplate()
        click(R.id.btn_add_text)
        // The new text is appended as the last child and becomes the selection.
        val added = texts().last()
        assertEquals("Text", added.text)
        assertEquals(added, viewModel.getSelectedView())
        // The count includes the template's two texts.
        assertEquals(3, viewModel.getNumberText())

        // The top-left corner touch deletes the selected text and leaves nothing selected.
        press(added, 5f, 5f)
        assertEquals(2, viewModel.getNumberText())
        assertTrue(added !in objects())
        assertEquals(null, viewModel.getSelectedView())
    }

    @Test
    fun fontDialogStylesEveryTextAndSizeSticks() {
        openTemplate()
        click(R.id.imv_font)
        // The dialog is found by the fragment tag "font_size".
        val dialog = editor.supportFragmentManager.findFragmentByTag("font_size") as TextFontDialog
        val sheet = dialog.view!!
        // Progress 25 is the default and maps to the text_size dimension.
        assertEquals(25, sheet.findViewById<SeekBar>(R.id.seekbar_text_size).progress)

        // Spinner position 3 is expected to apply comic_relief to every text, not just the
        // selected one.
        sheet.findViewById<Spinner>(R.id.font_spinner).setSelection(3)
        idle()
        val comic = ResourcesCompat.getFont(app, R.font.comic_relief)
        assertEquals(11, sheet.findViewById<Spinner>(R.id.font_spinner).adapter.count)
        texts().forEach { assertEquals(comic, it.label().typeface) }

        // Tapping cl_2 reveals cl_2_2 and turns every label black.
        sheet.findViewById<View>(R.id.cl_2).performClick()
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.cl_2_2).visibility)
        texts().forEach { assertEquals(app.getColor(R.color.color_black), it.label().currentTextColor) }

        sheet.findViewById<SeekBar>(R.id.seekbar_text_size).progress = 50
        // Size grows in step with progress relative to 25, so progress 50 gives twice text_size.
        val size50 = 50 * app.resources.getDimension(R.dimen.text_size) / 25
        texts().forEach { assertEquals(size50, it.label().textSize, 0.01f) }

        // All-caps starts on, so the first tap turns it off and the second turns it back on.
        sheet.findViewById<View>(R.id.btn_all_cap).performClick()
        texts().forEach { assertEquals(false, it.label().isAllCaps) }
        sheet.findViewById<View>(R.id.btn_all_cap).performClick()
        texts().forEach { assertEquals(true, it.label().isAllCaps) }

        dialog.dismiss()
        // A text added after the dialog closes takes the size chosen last, so the choice outlives
        // the dialog.
        click(R.id.btn_add_text)
        assertEquals(size50, texts().last().label().textSize, 0.01f)
    }

    @Test
    fun rageButtonPicksAStickerThatJoinsTheCanvas() {
        templateFile.writeText(templateList)
        openTemplate()
        click(R.id.btn_rage)
        // The request is peeked, not taken, and the same intent is answered below through
        // receiveResult.
        val request = shadowOf(app).peekNextStartedActivity()
        val rages = launchNext() as RageActivity
        val grid = rages.findViewById<RecyclerView>(R.id.recycler_view)
        // Waits for both the adapter count and the laid-out children, because tap needs row 1 to
        // exist as a view.
        waitUntil("the rages") { (grid.adapter?.itemCount ?: 0) == 2 && grid.childCount == 2 }
        tap(grid, 1)
        assertTrue(rages.isFinishing)
        val result = shadowOf(rages).resultIntent
        // The result carries the second sticker's file path under rage_url.
        assertEquals(image("rage2.png", 80, 80).path, result.getStringExtra("rage_url"))

        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, result)
        // The sticker joins the canvas later, so the test polls for it.
        waitUntil("the sticker") { objects().any { it is RageObject } }
        val rage = objects().first { it is RageObject } as RageObject
        // Touching the sticker's centre selects it; stickers show the delete handle but keep the
        // crop handle hidden.
        press(rage, rage.width / 2f, rage.height / 2f)
        assertEquals(View.VISIBLE, rage.delete.visibility)
        assertEquals(View.INVISIBLE, rage.ivCrop.visibility)
    }

    @Test
    fun photoIsAddedHalvedAndTurnedAndItsCropReplacesThePicture() {
        openTemplate()
        click(R.id.btn_photo)
        val pick = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val photo = File(app.cacheDir, "photo.jpg")
        // A 200 by 120 JPEG tagged with a 90 degree EXIF rotation, served through the fake media
        // store as image 7.
        val pixels = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888)
        photo.outputStream().use { pixels.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val exif = ExifInterface(photo.path)
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
        exif.saveAttributes()
        mediaStore.images["7"] = photo.path
        val uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        val added = objects().filterIsInstance<ImageObject>().single()
        val shown = (added.image.drawable as BitmapDrawable).bitmap
        // Halving 200 by 120 gives 100 by 60, and the 90 degree turn makes it 60 by 100.
        assertEquals(listOf(60, 100), listOf(shown.width, shown.height))
        idle()

        // A tap near the bottom-left corner opens the crop activity for the photo's original URI.
        press(added, 5f, added.height - 5f, MotionEvent.ACTION_UP to (5f to added.height - 5f))
        val crop = shadowOf(app).nextStartedActivity
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.component!!.className)
        assertEquals(uri, crop.data)
        val cropped = Uri.fromFile(image("cropped.png", 60, 60))
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped))
        // The 60 by 60 crop is halved to 30 wide and replaces both the shown bitmap and imageUri.
        assertEquals(30, (added.image.drawable as BitmapDrawable).bitmap.width)
        assertEquals(cropped, added.imageUri)
    }

    @Test
    fun objectsSelectMoveRotateAndResize() {
        openTemplate()
        val (bottom, upper) = texts()
        press(bottom, 40f, 20f, MotionEvent.ACTION_UP to (40f to 20f))
        assertEquals(View.VISIBLE, bottom.delete.visibility)
        assertEquals(View.INVISIBLE, upper.delete.visibility)

        val params = bottom.layoutParams as RelativeLayout.LayoutParams
        val top = params.topMargin
        // Dragging by (30, 20) moves the top margin by the vertical 20.
        press(bottom, 40f, 20f, MotionEvent.ACTION_MOVE to (70f to 40f), MotionEvent.ACTION_UP to (70f to 40f))
        assertEquals(top + 20, (bottom.layoutParams as RelativeLayout.LayoutParams).topMargin)

        val w = bottom.width.toFloat()
        val h = bottom.height.toFloat()
        // A drag from near the top-right corner down to the bottom-right rotates the text.
        press(bottom, w - 5, 5f, MotionEvent.ACTION_MOVE to (w - 5 to h - 5), MotionEvent.ACTION_UP to (w - 5 to h - 5))
        assertNotEquals(0f, bottom.rotation)

        // With no up event the gesture stays in RESIZE. The border width follows the pointer to w
        // + 50, not the width plus the 55 px drag.
        press(bottom, w - 5, h - 5, MotionEvent.ACTION_MOVE to (w + 50 to h - 5))
        assertEquals(BaseObject.State.RESIZE, bottom.state)
        assertEquals((w + 50).toInt(), bottom.border.layoutParams.width)
    }

    @Test
    fun expandTogglesTheExtraTextArea() {
        openTemplate()
        // Each tap flips the extra area and the label, so two taps restore the start.
        click(R.id.btn_expand)
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.rl_text_expand).visibility)
        assertEquals("Narrow", editor.findViewById<TextView>(R.id.tv_expand).text.toString())
        click(R.id.btn_expand)
        assertEquals(View.GONE, editor.findViewById<View>(R.id.rl_text_expand).visibility)
        assertEquals("Expand", editor.findViewById<TextView>(R.id.tv_expand).text.toString())
    }

    @Test
    fun galleryPhotoFromTheTemplatePageOpensTheEditor() {
        grantStorage()
        val main = launch(MainActivity::class.java)
        main.findViewById<View>(R.id.imv_gallery).performClick()
        // The main screen asks for a picture with a result request, answered below with a 400 by
        // 300 file.
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val photo = Uri.fromFile(image("gallery.png", 400, 300))
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        val intent = shadowOf(app).peekNextStartedActivity()
        // The editor is started in gallery mode with the picked URI as a string.
        assertEquals(AppConfig.TEMPLATE_TYPE_GALLERY, intent.getIntExtra("template_type", 0))
        assertEquals(photo.toString(), intent.getStringExtra("file_uri"))

        editor = launchNext() as MemeCreatorActivity
        waitUntil("the default texts") { texts().size == 2 }
        // The 400 px wide picture is shown at 200, half its width.
        assertEquals(200, (editor.findViewById<ImageView>(R.id.imv_image_detail).drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun blankCellOpensAWhitePageWithoutTexts() {
        grantStorage()
        val main = launch(MainActivity::class.java)
        // Page 2 is the favourites list, whose only cell here is the blank one.
        val favorite = main.page(2)
        val list = favorite.view!!.findViewById<RecyclerView>(R.id.list_favorite)
        waitUntil("the blank cell") { list.childCount == 1 }
        tap(list, 0)
        assertEquals(AppConfig.TEMPLATE_TYPE_PURE_WHITE, shadowOf(app).peekNextStartedActivity().getIntExtra("template_type", 0))

        editor = launchNext() as MemeCreatorActivity
        idle()
        // A blank page fills exactly the height cap and starts without default texts.
        assertEquals(heightCap, editor.findViewById<View>(R.id.imv_image_detail).height)
        assertTrue(texts().isEmpty())
    }
}
