package windy.memecreator

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.FileProvider
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.bumptech.glide.Glide
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import windy.codebase.config.AppConfig
import windy.memecreator.app.App
import windy.memecreator.data.model.meme.TextObject
import windy.memecreator.data.model.template.Template
import windy.memecreator.ui.base.view.BaseRecyclerViewAdapter
import windy.memecreator.ui.creator.MemeCreatorActivity
import windy.memecreator.ui.main.MainActivity
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.Executors

/** The templates that a template tab's list shows; empty while its view is not made yet. */
@Suppress("UNCHECKED_CAST")
fun Fragment.templates(): List<Template> {
    val list = view?.findViewById<RecyclerView>(R.id.recycler_view) ?: view?.findViewById(R.id.list_favorite)
    return (list?.adapter as BaseRecyclerViewAdapter<Template>?)?.list ?: emptyList()
}

/**
 * Starts each test with the App that Robolectric built from the manifest, a local server that
 * hands out the template list, and the template-list setting pointed at it.
 */
abstract class AppTest {
    val app: App get() = RuntimeEnvironment.getApplication() as App
    val server = MockWebServer()
    var templateList = ""
    val appFolder get() = File(Environment.getExternalStorageDirectory(), AppConfig.FOLDER_NAME)
    val templateFile get() = File(app.getExternalFilesDir(null), "template_img.txt")

    fun MainActivity.page(i: Int): Fragment =
        (findViewById<ViewPager>(R.id.template_view_pager).adapter as FragmentPagerAdapter).getItem(i)

    fun MainActivity.navigate(id: Int) =
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)

    /**
     * The phone's media store, which Robolectric lacks: image rows by id with the path their _data
     * column holds, and the paths whose rows are deleted.
     */
    class MediaStoreRows : ContentProvider() {
        val images = HashMap<String, String>()
        val deleted = ArrayList<String>()
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
            val id = args?.firstOrNull() ?: uri.lastPathSegment
            val cursor = MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA))
            images[id]?.let { cursor.addRow(arrayOf(id, it)) }
            return cursor
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(images.getValue(uri.lastPathSegment!!)), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
            deleted.addAll(args.orEmpty())
            return 1
        }
    }

    lateinit var mediaStore: MediaStoreRows

    @Before
    fun startServer() {
        mediaStore = Robolectric.setupContentProvider(MediaStoreRows::class.java, MediaStore.AUTHORITY)
        serve { MockResponse().setBody(templateList) }
        server.start()
        AppConfig.TEMPLATE_LIST_URL = server.url("/template_img.txt").toString()
        templateList = templates()
    }

    /** Answers every request to the local server with the given response. */
    fun serve(response: () -> MockResponse) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = response()
        }
    }

    private val launched = ArrayList<ActivityController<*>>()

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(type, intent).setup()
        launched.add(controller)
        return controller.get()
    }

    /** Opens the editor on a local 300x200 template and waits for its two default texts. */
    fun openEditor(): MemeCreatorActivity {
        val template = Template()
        template.imageID = 42
        template.imageUrl = image("template.png", 300, 200).path
        template.displayName = "Local"
        val editor = launch(MemeCreatorActivity::class.java, Intent(app, MemeCreatorActivity::class.java).putExtra("template_item", template))
        val canvas = editor.findViewById<ViewGroup>(R.id.main_view)
        waitUntil("the default texts") { (0 until canvas.childCount).count { canvas.getChildAt(it) is TextObject } == 2 }
        return editor
    }

    fun controller(activity: Activity) = launched.first { it.get() === activity }

    /** Starts the activity that the app last asked for, with the intent it sent. */
    fun launchNext(): Activity {
        val intent = shadowOf(app).nextStartedActivity
        return launch(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
    }

    @After
    fun closeApp() {
        launched.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        idle()
        Glide.tearDown()
        // FileProvider keeps the first roots it reads, but each test has its own external storage.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Room 1.1 deadlocks when it is closed while another thread is still opening it.
        onBackground { app.appDatabase.openHelper.writableDatabase }
        app.appDatabase.close()
        app.appDatabase.destroyDB()
        server.shutdown()
    }

    fun grantStorage() = shadowOf(app).grantPermissions(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    /** Runs a database call off the main thread, as Room requires, and waits for it. */
    fun <T> onBackground(call: () -> T): T {
        val executor = Executors.newSingleThreadExecutor()
        try {
            return executor.submit(call).get()
        } finally {
            executor.shutdown()
        }
    }

    fun tap(list: RecyclerView, position: Int) {
        val child = list.layoutManager!!.findViewByPosition(position)!!
        touch(list, MotionEvent.ACTION_DOWN, child.left + child.width / 2f, child.top + child.height / 2f)
        touch(list, MotionEvent.ACTION_UP, child.left + child.width / 2f, child.top + child.height / 2f)
    }

    fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    fun clickNavigation(toolbar: Toolbar) =
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Waits for done, running the main looper between tries unless idling is false, then runs it once. */
    fun waitUntil(what: String, idling: Boolean = true, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            if (idling) idle()
            Thread.sleep(10)
        }
        idle()
    }

    /** A solid PNG of the given size, written under the app's cache folder. */
    fun image(name: String, width: Int = 300, height: Int = 200, color: Int = Color.RED): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawColor(color)
        val file = File(app.cacheDir, name)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** A template list in the downloaded format, each section's images being local files. */
    fun templates(flip: Int = 2, trending: Int = 2, popular: Int = 3, rages: Int = 2): String {
        val img = image("template.png").path
        val flips = (1..flip).joinToString(",") { """{"id":"${100 + it}","name":"Flip $it","url":"$img","box_count":2}""" }
        fun generator(n: Int, base: Int, name: String) = (1..n).joinToString(",") {
            """{"generatorID":${base + it},"imageID":${base + it},"displayName":"$name $it","imageUrl":"$img"}"""
        }
        val rageList = (1..rages).joinToString(",") { "\"${image("rage$it.png", 80, 80, Color.BLUE).path}\"" }
        return """{"data_img_flip_trending":{"memes":[$flips]},
            |"data_generator_trending":{"memes":[${generator(trending, 200, "Trending")}]},
            |"data_generator_popular":{"memes":[${generator(popular, 300, "Popular")}]},
            |"data_rage":{"rages":[$rageList]}}""".trimMargin()
    }
}
