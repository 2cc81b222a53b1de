/*
 * Shows the static about layout with a toolbar whose back arrow closes the screen.
 */
package windy.memecreator.ui.setting

import android.os.Bundle
import android.support.v7.widget.Toolbar

import windy.memecreator.R
import windy.toprank.ui.base.BaseActivity

class AboutActivity : BaseActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        initToolbar()
    }

    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "About"
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        // finish() closes this activity directly instead of routing the tap through onBackPressed.
        toolbar.setNavigationOnClickListener { finish() }
    }
}
