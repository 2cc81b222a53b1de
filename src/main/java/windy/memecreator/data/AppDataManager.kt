/*
 * Acts as a single data facade: templates come from the template manager as streams, favourites
 * are stored through the database DAO, saved meme files are read from disk, and small user
 * settings are kept in shared preferences. The object keeps its collaborators in lateinit fields,
 * so createInstance must run before any other call, or the first field access throws. Favourites
 * go through a two-way copy between Template and FavoriteEntity, so the two mappings must list the
 * same fields.
 */
package windy.memecreator.data

import io.reactivex.Flowable
import io.reactivex.Maybe
import windy.codebase.config.AppConfig
import windy.memecreator.data.local.db.AppDatabase
import windy.memecreator.data.local.db.FavoriteEntity
import windy.memecreator.data.local.sharedprefs.AppSharedPreference
import windy.memecreator.data.local.template.ImgTemplateManager
import windy.memecreator.data.model.meme.FileMeme
import windy.memecreator.data.model.template.Template
import windy.memecreator.data.remote.ApiService
import windy.memecreator.utils.FileUtils

object AppDataManager : DataManager {

    private lateinit var apiService: ApiService
    private lateinit var sharedPreference: AppSharedPreference
    private lateinit var imgTemplate: ImgTemplateManager
    private lateinit var appDatabase: AppDatabase

    private fun getBaseMap(): HashMap<String, Any> {
        val mapParams = HashMap<String, Any>()
        mapParams["apiKey"] = AppConfig.GENE_API_KEY
        return mapParams
    }

    private fun getDemoMap(): HashMap<String, Any> {
        val mapParams = HashMap<String, Any>()
        mapParams["apiKey"] = "demo"
        return mapParams
    }


    /**
     * Fills every lateinit field and returns the same object, so callers can chain it or keep the
     * reference; calling it again replaces the collaborators for all later calls.
     */
    fun createInstance(sharedPrefer: AppSharedPreference, restApi: ApiService, db: AppDatabase, template: ImgTemplateManager): AppDataManager {
        this.sharedPreference = sharedPrefer;
        this.apiService = restApi
        this.appDatabase = db
        this.imgTemplate = template
        return this;
    }


    override fun isReviewed(): Boolean {
        return sharedPreference.getBool("reviewed", false)
    }

    override fun setReviewed(review: Boolean) {
        sharedPreference.setBool("reviewed", review)
    }

    /**
     * Returns "Guest" until setName has stored a value under the user_name key.
     */
    override fun getName(): String {
        return sharedPreference.getString("user_name", "Guest")
    }

    override fun setName(name: String) {
        sharedPreference.setString("user_name", name)
    }

    /**
     * Returns 0 before the first setNumberOpenApp call; any increment is left to the caller, which
     * reads, adds and writes back.
     */
    override fun getNumberOpenApp(): Int {
        return sharedPreference.getInt("number_open_app", 0)
    }

    override fun setNumberOpenApp(number: Int) {
        sharedPreference.setInt("number_open_app", number)
    }

    override fun getNumberOpenDetail(): Int {
        return sharedPreference.getInt("number_open_detail", 0)
    }

    override fun setNumberOpenDetail(number: Int) {
        sharedPreference.setInt("number_open_detail", number)
    }

    override fun getPopularTemplate(pageIndex: Int): Flowable<List<Template>> {
        return imgTemplate.getPopularTemplate()
    }

    /**
     * merge subscribes to both sources at once and passes on each list as it arrives, so
     * subscribers receive several separate lists, interleaved by timing, not one combined list.
     */
    override fun getTrendingTemplate(): Flowable<List<Template>> {
        val listFlip = imgTemplate.getFlipTemplate()
        val otherTrendingTemplate = imgTemplate.getTrendingTemplate()
        return Flowable.merge(listFlip, otherTrendingTemplate)
    }


    override fun getListRage(): Flowable<List<String>> {
        return imgTemplate.getRages()
    }

    override fun addTemplateToFavorite(image: Template) {
        // Copies the five template fields into the entity; getListFavorite reverses exactly this
        // mapping, and imageID becomes the entity id.
        val favoriteEntity = FavoriteEntity()
        favoriteEntity.id = image.imageID
        favoriteEntity.generatorID = image.generatorID
        favoriteEntity.imageUrl = image.imageUrl
        favoriteEntity.displayName = image.displayName
        favoriteEntity.box_count = image.box_count
        appDatabase.getFavoriteDao().insertFavorite(favoriteEntity)
    }


    override fun removeFromFavorite(id: Long) {
        // Builds an entity that carries only the id, leaving its other fields at their defaults,
        // and hands it to the DAO's delete.
        val entity = FavoriteEntity()
        entity.id = id
        appDatabase.getFavoriteDao().deleteFavorite(entity)
    }

    override fun isFavorite(id: Long): Maybe<FavoriteEntity> {
        return appDatabase.getFavoriteDao().isFavorite(id)
    }


    override fun getListFavorite(): Maybe<List<Template>> {
        // Each stored entity maps back to a new Template; an empty table yields an empty list, not
        // an empty Maybe.
        val result: Maybe<List<Template>> = appDatabase.getFavoriteDao().getListFavorite().map {
            val listImageTemplate = ArrayList<Template>()
            for (favoriteEntity in it) {
                val imgTemplate = Template()
                imgTemplate.imageID = favoriteEntity.id
                imgTemplate.generatorID = favoriteEntity.generatorID
                imgTemplate.imageUrl = favoriteEntity.imageUrl
                imgTemplate.displayName = favoriteEntity.displayName
                imgTemplate.box_count = favoriteEntity.box_count
                listImageTemplate.add(imgTemplate)
            }
            listImageTemplate
        }

        return result
    }

    override fun getListMemeInFolder(): Flowable<List<FileMeme>> {
        // The folder is scanned when this method is called, not on subscription, so every
        // subscriber to the returned Flowable sees the same snapshot.
        val listMeme = ArrayList<FileMeme>()
        for (path in FileUtils.getMemeInFolder(AppConfig.FOLDER_NAME)) {
            listMeme.add(FileMeme(path))
        }
        return Flowable.fromCallable { listMeme }
    }
}
