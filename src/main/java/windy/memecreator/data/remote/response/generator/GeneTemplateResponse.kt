/*
 * Gson-mapped API reply carrying a success flag, true by default, and the list of templates in
 * result.
 */
package windy.memecreator.data.remote.response.generator

import com.google.gson.annotations.SerializedName

import windy.memecreator.data.model.template.Template

class GeneTemplateResponse {

    @SerializedName("success")
    var success : Boolean = true

    @SerializedName("result")
    lateinit var result : List<Template>

}
