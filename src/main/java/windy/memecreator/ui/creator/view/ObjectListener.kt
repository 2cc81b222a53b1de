/*
 * Callbacks for selecting a meme object, setting caption text and deleting the selected object.
 */
package windy.memecreator.ui.creator.view

import windy.memecreator.data.model.meme.BaseObject

interface ObjectListener {
    fun selectView(view: BaseObject)
    fun updateTextToCaption(text: String)
    fun deleteSelectedView()
}
