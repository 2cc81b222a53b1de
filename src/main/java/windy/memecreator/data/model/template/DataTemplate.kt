/*
 * Gson-filled wrapper holding the list of templates found under the JSON key memes.
 */
package windy.memecreator.data.model.template

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class DataTemplate : Serializable {

    @SerializedName("memes")
    lateinit var memes : List<Template>

}
