package windy.memecreator

import android.support.design.widget.TabLayout
import android.support.v4.widget.DrawerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import windy.memecreator.ui.main.MainActivity
import windy.memecreator.ui.template.TemplateFragment

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {

    @Test
    fun appStartOpensTemplatePageOnHotPick() {
        grantStorage()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        idle()
        assertNotNull(activity.findViewById<DrawerLayout>(R.id.drawer_layout))
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Popular", "HotPick", "Favorite"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(1, tabs.selectedTabPosition)
        assertEquals(1, app.dataManager.getNumberOpenApp())
        controller.destroy()
    }
}
