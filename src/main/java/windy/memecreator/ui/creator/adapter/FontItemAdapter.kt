/*
 * Feeds a list of Font to a spinner and relabels both the closed view and every drop-down row with
 * the font's name in place of the default text.
 */
package windy.memecreator.ui.creator.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import windy.memecreator.data.model.Font

/**
 * Spinner adapter that shows each font's name, in list order.
 */
class FontItemAdapter(context: Context, resource: Int, private val fonts: List<Font>) :
    ArrayAdapter<Font>(context, resource, fonts) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        showName(super.getView(position, convertView, parent), position)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        showName(super.getDropDownView(position, convertView, parent), position)

    /**
     * The cast requires resource to inflate a TextView as its root, and position indexes fonts,
     * the list the adapter was built with.
     */
    private fun showName(view: View, position: Int): View {
        (view as TextView).text = fonts[position].name
        return view
    }
}
