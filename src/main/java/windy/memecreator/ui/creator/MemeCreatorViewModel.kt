/*
 * Keeps the editor's overlay objects in a list and tracks the selected one by ID. addView assigns
 * increasing IDs, selectView marks one object selected and clears the others, getSelectedView
 * looks it up again, and onObjectDeleted removes an object by ID. Favorite changes go to the data
 * manager, each on a new background thread.
 */
package windy.memecreator.ui.creator

import android.view.View
import io.reactivex.Maybe
import java.util.concurrent.Executors
import windy.memecreator.data.local.db.FavoriteEntity
import windy.memecreator.data.model.meme.BaseObject
import windy.memecreator.data.model.meme.TextObject
import windy.memecreator.data.model.template.Template
import windy.memecreator.ui.template.TemplateViewModel

class MemeCreatorViewModel : TemplateViewModel() {

    private var numberText = 0

    fun getNumberText() :Int{
        return numberText
    }
    fun  setNumberText(n:Int){
        numberText = n
    }

    /**
     * ID of the selected object; 0 means none, since addView starts IDs at 1.
     */
    private var selectedViewID = 0
    private var viewCount = 0


    private var listView = arrayListOf<BaseObject>()

    /**
     * The counter never goes down, so IDs freed by onObjectDeleted are not reused: after three
     * adds and one delete, the next object gets 4.
     */
    fun addView(v:BaseObject){
        viewCount++
        v.setID(viewCount)
        listView.add(v)

    }

    fun clearSelection(){
        listView.forEach{
            it.selected(false)
        }
        selectedViewID = 0
    }

    fun isFavorite(id:Long) :Maybe<FavoriteEntity>{
        return dataManager.isFavorite(id)
    }

    fun removeFavorite(id:Long){
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            dataManager.removeFromFavorite(id)
        }
        executor.shutdown()
    }

    fun addTemplateToFavorite(template: Template){
        val executor = Executors.newSingleThreadExecutor()
        executor.execute{
            dataManager.addTemplateToFavorite(template)
        }
        executor.shutdown()
    }

    /**
     * selectView sets this to false; nothing in this class sets it back to true.
     */
    var updateOnTextChanged = true


    fun selectView(view: View) {
        if (view is BaseObject) {
            val iterator = listView.iterator()
            while (iterator.hasNext()) {
                val child = iterator.next()
                view.apply {
                    if (getID() != child.getID()) {
                        child.selected(false)
                    }
                    selected(true)
                    selectedViewID = getID()
                    updateOnTextChanged = false
                }
            }
        }
    }

    fun getSelectedView(): View? {
        for(it in listView){
            if(it.getID() == selectedViewID){
                return it
            }
        }
        return null
    }

    /**
     * Removes only the first match, then breaks out before the loop can continue over the changed
     * list.
     */
    fun onObjectDeleted(id:Int){
        for((index,it) in listView.withIndex()){
            if(it.getID() == id){
                listView.removeAt(index)
                break
            }
        }
    }

    /**
     * Returns the first text object in insertion order, or null when there is none.
     */
    fun  getMainTextView(): TextObject?{
        for (it in listView){
            if(it is TextObject){
                return it
            }
        }
        return null
    }
}
