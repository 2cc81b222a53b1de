/*
 * Robolectric tests for favouriting, saving, sharing, the saved-memes page, the share dialog and
 * the download helper. They work through toolbar actions, started intents, toasts, dialogs, the
 * fake media store and a mock web server. Data-manager reads run through onBackground with
 * blockingGet, and the test polls until they settle. Three helpers recur: menu fires a toolbar
 * item and idles, cornerColor reads a bitmap icon's top-left pixel to tell the favourite state,
 * and saved copies a generated image into appFolder.
 */
package windy.memecreator

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import windy.codebase.config.AppConfig
import windy.memecreator.data.model.meme.TextObject
import windy.memecreator.data.model.template.Template
import windy.memecreator.data.service.DownloadHelper
import windy.memecreator.ui.creator.MemeCreatorActivity
import windy.memecreator.ui.creator.view.ShareDialog
import windy.memecreator.ui.files.FileFragment
import windy.memecreator.ui.main.MainActivity
import windy.memecreator.ui.saving.SavingActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SavingTest : AppTest() {

    private fun Activity.menu(id: Int) {
        // Runs the item's action through the toolbar menu as a tap would, then idles so its
        // effects land.
        findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        idle()
    }

    /**
     * Casts to BitmapDrawable, so any other drawable type throws ClassCastException.
     */
    private fun Drawable.cornerColor() = (this as BitmapDrawable).bitmap.getPixel(0, 0)

    private fun Activity.favoriteIconColor() =
        findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_favorite).icon!!.cornerColor()

    /**
     * Creates appFolder when absent and overwrites any file of the same name with a 120 by 80
     * image.
     */
    private fun saved(name: String): File {
        appFolder.mkdirs()
        return image(name, 120, 80).copyTo(File(appFolder, name), true)
    }

    @Test
    fun favoriteMenuItemStoresAndRemovesTheTemplate() {
        val editor = openEditor()
        idle()
        // The selected icon's corner colour, compared against later to tell whether the item shows
        // as favourite.
        val red = app.getDrawable(R.drawable.ic_favorite_selected)!!.cornerColor()
        editor.menu(R.id.action_favorite)
        assertEquals("Template is added to favorite", ShadowToast.getTextOfLatestToast())
        // The opened template is stored as favourite 42, and the write finishes off the main
        // thread, so the test polls until it reads back.
        waitUntil("the stored favourite") { onBackground { app.dataManager.isFavorite(42).blockingGet() } != null }

        val reopened = openEditor()
        // A reopened editor finds the stored row and shows the selected icon.
        waitUntil("the favourite icon") { reopened.favoriteIconColor() == red }
        // The tap posts a menu rebuild that looks the row up again; on a phone it runs a frame
        // later, when the removal has ended, so the main looper waits for the removal here.
        reopened.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_favorite, 0)
        waitUntil("the removal", idling = false) { onBackground { app.dataManager.isFavorite(42).blockingGet() } == null }
        assertEquals("Template is removed from favorite", ShadowToast.getTextOfLatestToast())
        assertTrue(reopened.favoriteIconColor() != red)

        // A blank white page built from an empty Template; favouriting it stores nothing, so the
        // list stays empty.
        val white = launch(MemeCreatorActivity::class.java, Intent(app, MemeCreatorActivity::class.java)
            .putExtra("template_item", Template()).putExtra("template_type", AppConfig.TEMPLATE_TYPE_PURE_WHITE))
        idle()
        white.menu(R.id.action_favorite)
        assertTrue(onBackground { app.dataManager.getListFavorite().blockingGet() }.isEmpty())
    }

    @Test
    fun saveRendersTheCanvasToAJpegAndOpensTheSavingScreen() {
        grantStorage()
        val editor = openEditor()
        val canvas = editor.findViewById<ViewGroup>(R.id.main_view)
        // A caption that wraps onto a second line, drawn as the editor shows it with nothing selected.
        editor.findViewById<EditText>(R.id.et_caption).setText("when the build is green")
        // Touching an empty spot clears the selection, so no border or handles appear in the
        // snapshot.
        touch(canvas, MotionEvent.ACTION_DOWN, 1f, canvas.height / 2f)
        idle()
        val upper = (0 until canvas.childCount).map { canvas.getChildAt(it) }.filterIsInstance<TextObject>().last()
        // The long caption wraps to two lines, which the saved file must keep.
        assertEquals(2, upper.findViewById<TextView>(R.id.text).lineCount)
        // Snapshot of the canvas as shown, taken before saving, for the pixel comparison below.
        val shown = Bitmap.createBitmap(canvas.width, canvas.height, Bitmap.Config.ARGB_8888).also { canvas.draw(Canvas(it)) }
        editor.menu(R.id.action_save)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SavingActivity::class.java.name, intent.component!!.className)
        val file = File(intent.getStringExtra("file_path")!!)
        assertEquals(appFolder, file.parentFile)
        // The name is two digit runs joined by an underscore, and the file is handed to the media
        // scanner.
        assertTrue(file.name.matches(Regex("\\d+_\\d+\\.jpg")))
        assertTrue(file.path in ShadowMediaScannerConnection.getSavedPaths())

        val jpeg = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(canvas.width, jpeg.width)
        val pixels = IntArray(jpeg.width * jpeg.height)
        jpeg.getPixels(pixels, 0, jpeg.width, 0, 0, jpeg.width, jpeg.height)
        // A strong red pixel shows the template was drawn, and a near-white one shows the caption
        // was.
        assertTrue("template drawn", pixels.any { Color.red(it) > 200 && Color.green(it) < 60 })
        assertTrue("caption drawn", pixels.any { Color.red(it) > 240 && Color.green(it) > 240 && Color.blue(it) > 240 })
        val expected = IntArray(pixels.size).also { shown.getPixels(it, 0, jpeg.width, 0, 0, jpeg.width, jpeg.height) }
        // JPEG's colour subsampling shifts the text's edge pixels by up to about 100 a channel;
        // a line drawn or lost shows as red against white, 255 apart.
        val off = pixels.indices.count { i ->
            listOf(Color::red, Color::green, Color::blue).any { Math.abs(it(pixels[i]) - it(expected[i])) > 200 } }
        assertEquals("pixels that differ from the canvas", 0, off)
    }

    @Test
    fun shareSendsMemeJpegThroughTheFileProvider() {
        grantStorage()
        // Sets the open-detail counter to 5 before the editor opens.
        app.dataManager.setNumberOpenDetail(5)
        val editor = openEditor()
        val canvas = editor.findViewById<ViewGroup>(R.id.main_view)
        editor.findViewById<View>(R.id.btn_share).performClick()
        // The upper text was selected; its border and handles stay out of the shared picture.
        assertTrue((0 until canvas.childCount).none { canvas.getChildAt(it).findViewById<View>(R.id.iv_delete)?.visibility == View.VISIBLE })
        val send = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        // The shared URI goes through the app's content provider under the meme path, not a file
        // URI.
        assertEquals(Uri.parse("content://windy.memecreator/meme/meme.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM))
        // The picture is written to meme.jpg in appFolder before the intent is sent.
        assertTrue(File(appFolder, "meme.jpg").length() > 0)
    }

    @Test
    fun savingScreenSharesToEachAppAndDeletes() {
        val file = saved("12_345.jpg")
        val saving = launch(SavingActivity::class.java, Intent(app, SavingActivity::class.java).putExtra("file_path", file.path))
        // The label shows the path from the storage root, here "0/Easy Meme/12_345.jpg".
        assertEquals("0/Easy Meme/12_345.jpg", saving.findViewById<TextView>(R.id.tv_file_name).text.toString())
        waitUntil("the saved image") { saving.findViewById<ImageView>(R.id.saved_image).drawable != null }

        val targets = mapOf(R.id.share_fb to "com.facebook.katana", R.id.share_messenger to "com.facebook.orca",
            R.id.share_twitter to "com.twitter.android", R.id.share_whatsapp to "com.whatsapp", R.id.share_viber to "com.viber.voip",
            R.id.share_reddit to "com.reddit.frontpage", R.id.share_instagram to "com.instagram.android", R.id.normal_share to null)
        // Each button sends the same stream to its own package; the plain share button sets no
        // package.
        for ((button, target) in targets) {
            saving.findViewById<View>(button).performClick()
            val send = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals(target, send.`package`)
            assertEquals(Uri.parse("content://windy.memecreator/meme/12_345.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM))
        }
        // From here Robolectric only starts activities that resolve, and none of these packages is
        // installed, so the WhatsApp share fails with a toast.
        shadowOf(app).checkActivities(true)
        saving.findViewById<View>(R.id.share_whatsapp).performClick()
        assertEquals("App not found", ShadowToast.getTextOfLatestToast())

        // Deleting removes the file, reports its path to the media store, shows a toast and
        // finishes the screen.
        saving.menu(R.id.action_delete)
        assertFalse(file.exists())
        assertEquals(listOf(file.absolutePath), mediaStore.deleted)
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast())
        assertTrue(saving.isFinishing)
    }

    @Test
    fun savedMemesPageListsOpensAndDeletesAll() {
        grantStorage()
        val first = saved("1_1.jpg")
        // temp.jpg is in the same folder but not listed, so the grid shows one item.
        saved("temp.jpg")
        val main = launch(MainActivity::class.java)
        main.navigate(R.id.nav_my_meme)
        idle()
        val files = main.supportFragmentManager.fragments.first { it is FileFragment }.view!!
        val grid = files.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(2, (grid.layoutManager as StaggeredGridLayoutManager).spanCount)
        waitUntil("the saved meme") { grid.adapter!!.itemCount == 1 && grid.childCount == 1 }

        saved("2_2.jpg")
        // Pausing and resuming makes the page scan the folder again and pick up 2_2.jpg.
        controller(main).pause().resume()
        waitUntil("the reload") { grid.adapter!!.itemCount == 2 }

        tap(grid, 0)
        val open = shadowOf(app).nextStartedActivity
        assertEquals(SavingActivity::class.java.name, open.component!!.className)
        // Either file may be first in the grid, so both paths are accepted.
        assertTrue(open.getStringExtra("file_path") in listOf(first.path, File(appFolder, "2_2.jpg").path))

        files.findViewById<View>(R.id.imv_delete).performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Are you sure you want to delete all memes ?", confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Cancelling the confirm dialog leaves the files in place.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(first.exists())
        files.findViewById<View>(R.id.imv_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(first.exists())
        assertTrue(first.absolutePath in mediaStore.deleted)
        assertEquals(0, grid.adapter!!.itemCount)
    }

    @Test
    fun shareDialogRowsCallTheirListenerUntilDismissed() {
        val host = launch(AppCompatActivity::class.java)
        val calls = ArrayList<String>()
        val dialog = ShareDialog()
        dialog.setShareListener(object : ShareDialog.ShareListener {
            override fun onFacebookShare() { calls.add("facebook") }
            override fun onMessengerShare() { calls.add("messenger") }
            override fun onTwitterShare() { calls.add("twitter") }
            override fun onWhatsappShare() { calls.add("whatsapp") }
            override fun onViberShare() { calls.add("viber") }
            override fun onRedditShare() { calls.add("reddit") }
            override fun onGetLinkShare() { calls.add("link") }
            override fun onNormalShare() { calls.add("normal") }
        })
        dialog.show(host.supportFragmentManager, "share")
        idle()
        val rows = listOf(R.id.share_fb, R.id.share_messenger, R.id.share_twitter, R.id.share_whatsapp,
            R.id.share_viber, R.id.share_reddit, R.id.share_get_link, R.id.normal_share)
        // Each row calls its matching listener method once, in row order.
        rows.forEach { dialog.view!!.findViewById<View>(it).performClick() }
        assertEquals(listOf("facebook", "messenger", "twitter", "whatsapp", "viber", "reddit", "link", "normal"), calls)

        val view = dialog.view!!
        dialog.dismiss()
        idle()
        // A click on the detached view after dismissal adds no call, so the count stays at 8.
        view.findViewById<View>(R.id.share_fb).performClick()
        assertEquals(8, calls.size)
    }

    @Test
    fun downloadImageSavesTheFileWithTheProgressHud() {
        val bytes = image("served.png").readBytes()
        // The mock server returns the image bytes unchanged for the first request.
        serve { MockResponse().setBody(Buffer().write(bytes)) }
        val host = launch(AppCompatActivity::class.java)
        val target = File(app.cacheDir, "downloaded.png")
        var done = false
        val helper = DownloadHelper(host)
        helper.setDownloadListener(object : DownloadHelper.DownloadListener {
            override fun onDownloadDone() { done = true }
        })
        // The last argument asks for the progress dialog, which is shown at once and hidden when
        // the download ends.
        helper.downloadImage(server.url("/served.png").toString(), target.path, true)
        val hud = ShadowDialog.getLatestDialog()
        assertTrue(hud.isShowing)
        waitUntil("the download") { done }
        assertTrue(bytes.contentEquals(target.readBytes()))
        assertFalse(hud.isShowing)

        // A download cut off midway leaves no partial file and is not reported as done.
        done = false
        // The body is sent in 64 byte chunks and the connection drops partway through.
        serve { MockResponse().setChunkedBody(Buffer().write(bytes), 64).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) }
        val cut = File(app.cacheDir, "cut.png")
        helper.downloadImage(server.url("/served.png").toString(), cut.path, true)
        // The dialog closes on failure too, so its hiding marks the end of the attempt.
        waitUntil("the failed download") { !hud.isShowing }
        assertFalse(done)
        assertFalse(cut.exists())
    }
}
