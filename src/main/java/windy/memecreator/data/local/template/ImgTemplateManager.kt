/*
 * Loads meme templates and rage strings from a JSON text file in the app's external files
 * directory and hands each list out as a Flowable. Each public getter reads and parses the whole
 * file anew and selects one top-level section. It then passes that section's array to the private
 * parser matching its entry shape, either generator-style or Imgflip-style entries. Bad entries
 * are dropped one at a time, while a missing section yields an empty list.
 */
package windy.memecreator.data.local.template

import android.content.Context

import io.reactivex.Flowable

import java.io.File

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import windy.memecreator.data.model.template.Template
import windy.memecreator.utils.FileUtils

class ImgTemplateManager(ct: Context) {
    private var mContext = ct

    /**
     * Parses entries of the generator shape. An entry lacking any of the four keys throws and is
     * skipped, so the result can be shorter than the array. box_count is fixed at 2 because this
     * shape carries no box count.
     */
    private fun getTemplateFromGenerator(listImage: JSONArray): Flowable<List<Template>> {
        val list: MutableList<Template> = ArrayList()
        for (i in 0 until listImage.length()) {
            try {
                val element: JSONObject = listImage.getJSONObject(i)
                val template = Template()
                template.generatorID = element.getLong("generatorID")
                template.imageUrl = element.getString("imageUrl")
                template.displayName = element.getString("displayName")
                template.imageID = element.getLong("imageID")
                template.box_count = 2

                list.add(template)
            } catch (e: JSONException) {
                // skip malformed entries
            }
        }

        // The list is already built, so parsing happens when the method is called, not when the
        // Flowable is subscribed to.
        return Flowable.fromCallable { list }
    }

    private fun getTemplateFromImgFlip(listImage: JSONArray): Flowable<List<Template>> {
        val list: MutableList<Template> = ArrayList()
        for (i in 0 until listImage.length()) {
            try {
                val element: JSONObject = listImage.getJSONObject(i)
                val template = Template()
                template.imageUrl = element.getString("url")
                template.displayName = element.getString("name")
                // This shape gives the id as a string, so it is parsed to a Long here.
                template.imageID = element.getString("id").toLong()
                // Unlike the generator shape, the box count comes from each entry.
                template.box_count = element.getInt("box_count")

                list.add(template)
            } catch (e: JSONException) {
                // skip malformed entries
            }
        }
        return Flowable.fromCallable { list }
    }

    fun getFlipTemplate(): Flowable<List<Template>> {
        val temp = File(mContext.getExternalFilesDir(null), "template_img.txt")
        val jsonStr = FileUtils.readTextFile(temp)

        try {
            val jsonData: JSONObject = JSONObject(jsonStr).getJSONObject("data_img_flip_trending")
            val listTemp: JSONArray = jsonData.getJSONArray("memes")
            return getTemplateFromImgFlip(listTemp)
        } catch (e: JSONException) {

        }

        // Reached when the text is not valid JSON or when the section or its memes array is
        // missing. Callers then get an empty list rather than an error.
        return Flowable.just(ArrayList())
    }

    fun getPopularTemplate(): Flowable<List<Template>> {
        val temp = File(mContext.getExternalFilesDir(null), "template_img.txt")
        val jsonStr = FileUtils.readTextFile(temp)

        try {
            val jsonData: JSONObject = JSONObject(jsonStr).getJSONObject("data_generator_popular")
            val listTemp: JSONArray = jsonData.getJSONArray("memes")
            return getTemplateFromGenerator(listTemp)
        } catch (e: JSONException) {

        }

        return Flowable.just(ArrayList())
    }


    /**
     * Unlike the template getters, the try also covers the element loop, so one missing or null
     * element discards every rage and returns an empty list.
     */
    fun getRages(): Flowable<List<String>> {
        val temp = File(mContext.getExternalFilesDir(null), "template_img.txt")
        val jsonStr = FileUtils.readTextFile(temp)

        try {
            val jsonData: JSONObject = JSONObject(jsonStr).getJSONObject("data_rage")
            val listTemp: JSONArray = jsonData.getJSONArray("rages")
            val list: MutableList<String> = ArrayList()

            for (i in 0 until listTemp.length()) {
                list.add(listTemp.getString(i))
            }
            return Flowable.fromCallable { list }
        } catch (e: JSONException) {

        }

        return Flowable.just(ArrayList())
    }


    fun getTrendingTemplate(): Flowable<List<Template>> {
        val temp = File(mContext.getExternalFilesDir(null), "template_img.txt")
        val jsonStr = FileUtils.readTextFile(temp)

        try {
            val jsonData: JSONObject = JSONObject(jsonStr).getJSONObject("data_generator_trending")
            val listTemp: JSONArray = jsonData.getJSONArray("memes")
            return getTemplateFromGenerator(listTemp)
        } catch (e: JSONException) {

        }


        return Flowable.just(ArrayList())
    }


}
