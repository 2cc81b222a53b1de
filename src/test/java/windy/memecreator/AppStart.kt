package windy.memecreator

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import windy.codebase.config.AppConfig
import windy.memecreator.ui.main.MainActivity
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The app's start (see the README): launches MainActivity against the template list served on
 * this machine, grants storage as the user would, then prints what the main screen lists and
 * saves a screenshot to target/main-screen.png. Not part of the plain test run: it needs the
 * server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
class AppStart {

    @Test
    fun start() {
        AppConfig.TEMPLATE_LIST_URL = System.getProperty("template.url", "http://127.0.0.1:8765/template_img.txt")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(AppConfig.REQUEST_WRITE_STORAGE, permissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))

        val pager = activity.findViewById<ViewPager>(R.id.template_view_pager)
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        val items = { i: Int -> (pager.adapter as FragmentPagerAdapter).getItem(i).templates() }
        val end = System.currentTimeMillis() + 30000
        while (System.currentTimeMillis() < end && (0 until tabs.tabCount).any { items(it).isEmpty() }) settle()
        repeat(40) { settle() }
        for (i in 0 until tabs.tabCount) {
            println("${tabs.getTabAt(i)!!.text}: " + items(i).joinToString(", ") { "${it.displayName} <${it.imageUrl}>" })
        }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Nothing draws frames here, so the first copy starts Glide's cross-fades and the second,
        // after they have run, shows the images.
        repeat(2) {
            PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
            repeat(20) { settle() }
        }
        val file = File("target/main-screen.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}
