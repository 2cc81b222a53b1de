/*
 * Serves a fixed list of pre-built fragments to a ViewPager, one page per entry, with each page's
 * title chosen by its position.
 */
package windy.memecreator.ui.template

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import windy.toprank.ui.base.BaseFragment

class ViewPagerAdapter(fm: FragmentManager, frags: ArrayList<BaseFragment>) : FragmentPagerAdapter(fm) {
    private var listFrags :ArrayList<BaseFragment> = frags
    /**
     * The count follows the list size, so any page beyond index 2 gets the fallback title.
     */
    override fun getCount(): Int {
        return listFrags.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> "Popular"
            1 -> "HotPick"
            2 -> "Favorite"
            else -> "Select a template"
        }
    }

    /**
     * Returns the stored instance rather than creating a new one.
     */
    override fun getItem(pos: Int): Fragment {
        return listFrags[pos]
    }

}
