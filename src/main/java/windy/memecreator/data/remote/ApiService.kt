/*
 * Retrofit endpoints for popular and trending templates. Each one sends any query parameters given
 * in the map and emits the parsed GeneTemplateResponse through an RxJava Flowable.
 */
package windy.memecreator.data.remote

import io.reactivex.Flowable

import retrofit2.http.GET
import retrofit2.http.QueryMap

import windy.memecreator.data.remote.response.generator.GeneTemplateResponse

interface ApiService {

    @GET("/Generators_Select_ByPopular")
    fun getPopularTemplate(@QueryMap queries: Map<String, @JvmSuppressWildcards Any>)
            : Flowable<GeneTemplateResponse>

    @GET("/Generators_Select_ByTrending")
    fun getTrendingTemplate(@QueryMap queries: Map<String, @JvmSuppressWildcards Any>)
            : Flowable<GeneTemplateResponse>

}
