/*
 * Gives subclasses one ArrayList as the data behind a RecyclerView. Subclasses supply the layout
 * id, the holder and the view type for each position. The list mutators replace, append to or
 * empty the list, then redraw every row with notifyDataSetChanged.
 */
package windy.memecreator.ui.base.view

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Holds the items in list; each position is inflated from getResItemId of its item type and bound
 * through the holder that createVH returns.
 */
abstract class BaseRecyclerViewAdapter<T>(ct: Context) : RecyclerView.Adapter<BaseRecyclerViewAdapter.BaseViewHolder<T>>() {

    val context: Context = ct
    /**
     * This list is public and mutable, so direct changes reach the screen only after a notify
     * call, which updateList, addToList and clearListUpdate each make.
     */
    val list: ArrayList<T> = ArrayList()

    abstract fun getResItemId(type: Int): Int

    abstract fun createVH(view: View, viewType: Int): BaseViewHolder<T>

    abstract fun getItemType(pos: Int): Int

    override fun getItemViewType(position: Int) = getItemType(position)

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<T> =
        createVH(LayoutInflater.from(context).inflate(getResItemId(viewType), parent, false), viewType)

    override fun onBindViewHolder(holder: BaseViewHolder<T>, position: Int) {
        holder.bindView(list[position], position)
    }

    /**
     * Clears the list first and then delegates to addToList, so only one refresh is signalled; an
     * empty items leaves the list empty.
     */
    fun updateList(items: List<T>) {
        list.clear()
        addToList(items)
    }

    fun addToList(items: List<T>) {
        list.addAll(items)
        notifyDataSetChanged()
    }

    fun clearListUpdate() {
        list.clear()
        notifyDataSetChanged()
    }

    abstract class BaseViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bindView(item: T, pos: Int)
    }
}
