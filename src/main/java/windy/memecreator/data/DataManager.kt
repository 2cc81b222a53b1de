/*
 * Declares the contract for the app's data layer: template streams, favourite storage keyed by a
 * Long id, saved meme files and user settings. AppDataManager implements it on top of the template
 * manager, a database DAO and shared preferences.
 */
package windy.memecreator.data

import io.reactivex.Flowable
import io.reactivex.Maybe
import windy.memecreator.data.local.db.FavoriteEntity
import windy.memecreator.data.model.meme.FileMeme
import windy.memecreator.data.model.template.Template

interface DataManager {

    fun getPopularTemplate(pageIndex: Int): Flowable<List<Template>>

    fun getTrendingTemplate(): Flowable<List<Template>>

    fun getListRage(): Flowable<List<String>>

    fun addTemplateToFavorite(image: Template)

    fun removeFromFavorite(id: Long)

    fun isFavorite(id: Long): Maybe<FavoriteEntity>

    fun getListFavorite(): Maybe<List<Template>>

    fun getListMemeInFolder(): Flowable<List<FileMeme>>

    fun isReviewed(): Boolean

    fun setReviewed(review: Boolean)

    // user info
    fun getName(): String

    fun setName(name: String)

    fun getNumberOpenApp(): Int

    fun setNumberOpenApp(number: Int)

    fun getNumberOpenDetail(): Int

    fun setNumberOpenDetail(number: Int)


}
