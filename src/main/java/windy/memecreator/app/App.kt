/*
 * Application class that wires the data layer at startup. It builds shared preferences, the
 * database and the template manager, then a Retrofit ApiService over OkHttp, and finally combines
 * them into the DataManager that BaseViewModel.inject reads. The init order in onCreate matters
 * because initDataManager needs every lateinit field to be set. Each outgoing request passes
 * through an interceptor that reads a token from shared preferences and, when one is present, adds
 * it as the Authorization header.
 */
package windy.memecreator.app

import android.app.Application

import com.google.gson.GsonBuilder

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import windy.codebase.config.ApiConfig
import windy.memecreator.data.AppDataManager
import windy.memecreator.data.DataManager
import windy.memecreator.data.local.db.AppDatabase
import windy.memecreator.data.local.sharedprefs.AppSharedPreference
import windy.memecreator.data.local.template.ImgTemplateManager
import windy.memecreator.data.remote.ApiService

class App : Application() {
    lateinit var apiService: ApiService
    lateinit var dataManager: DataManager
    lateinit var sharedPreference: AppSharedPreference
    lateinit var appDatabase: AppDatabase
    lateinit var imgTemplate: ImgTemplateManager

    companion object {
        var instance: App = App()
    }

    override fun onCreate() {
        super.onCreate()

        // Local stores come first because initDataManager uses them and the header interceptor
        // reads sharedPreference on each request.
        initLocalDB()
        initApiService()
        initDataManager()

    }

    private fun initApiService() {
        // Logger discards all output
        val loggingInterceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { message -> })
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        val headerInterceptor = Interceptor { chain ->
            var request: Request = chain.request()
            var builder = request.newBuilder()

            // The token is read per request, so a token saved later applies to the calls that
            // follow without rebuilding the client.
            var accessToken: String = sharedPreference.getString("token", "")

            if (accessToken != null && accessToken != "" && !accessToken.isEmpty()) {
                builder.addHeader("Authorization", accessToken)
                request = builder.method(request.method(), request.body()).build()
                chain.proceed(request)

            } else {
                chain.proceed(request)
            }
        }

        // The header interceptor is added first, so the logging interceptor sees the request after
        // Authorization is attached.
        var okHttpClientBuilder = OkHttpClient.Builder()
                .addInterceptor(headerInterceptor)
                .addInterceptor(loggingInterceptor)

        var okHttpClient: OkHttpClient = okHttpClientBuilder.build()
        // HTML escaping is off, so characters such as < and = stay literal in serialized JSON.
        var gson = GsonBuilder().disableHtmlEscaping().create()

        apiService = Retrofit.Builder()
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(ApiConfig.BASE_URL)
                .build()
                .create(ApiService::class.java)
    }

    private fun initDataManager() {
        dataManager =
                AppDataManager.createInstance(sharedPreference, apiService, appDatabase, imgTemplate)
    }

    private fun initLocalDB() {
        sharedPreference = AppSharedPreference(this)
        appDatabase = AppDatabase.getInstance(this)!!
        imgTemplate = ImgTemplateManager(this)
    }
}
