/*
 * Checks the data layer against the local server and against files in external storage: the API
 * client's path, query and token header, parsing of the template file, favourites stored in the
 * database, the popular page limit and the listing of saved memes.
 */
package windy.memecreator

import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import windy.codebase.config.ApiConfig
import windy.codebase.config.AppConfig
import windy.codebase.ui.base.AppViewModelProviderFactory
import windy.memecreator.data.model.template.Template
import windy.memecreator.ui.template.popular.PopularViewModel
import windy.memecreator.utils.FileUtils
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DataRulesTest : AppTest() {

    @Test
    fun apiClientSendsTheStoredTokenToTheBaseUrlAndParsesTheResponse() {
        serve { MockResponse().setBody("""{"success":true,"result":[{"generatorID":3,"imageID":4,"displayName":"Api","imageUrl":"u"}]}""") }
        // The base URL is set before onCreate runs again, so the api service that onCreate builds
        // targets the local server.
        ApiConfig.BASE_URL = server.url("/").toString()
        app.onCreate()

        // A stored token is sent unchanged as the Authorization header; an empty token sends no
        // such header.
        app.sharedPreference.setString("token", "secret")
        val response = app.apiService.getPopularTemplate(mapOf("apiKey" to "k")).blockingFirst()
        assertEquals("Api", response.result[0].displayName)
        assertEquals(4L, response.result[0].imageID)
        val request = server.takeRequest()
        assertEquals("/Generators_Select_ByPopular?apiKey=k", request.path)
        assertEquals("secret", request.getHeader("Authorization"))

        app.sharedPreference.setString("token", "")
        app.apiService.getTrendingTemplate(mapOf()).blockingFirst()
        assertNull(server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun templateFileParsingSkipsMalformedEntriesAndMissingSections() {
        // The second flip entry lacks a url and the second popular entry has a non-numeric
        // generatorID, so both are dropped; the file has no trending section.
        templateFile.writeText("""{"data_img_flip_trending":{"memes":[{"id":"1","name":"Good","url":"a","box_count":4},{"id":"2","name":"No url","box_count":2}]},
            "data_generator_popular":{"memes":[{"generatorID":1,"imageID":9,"displayName":"Pop","imageUrl":"b"},{"generatorID":"x","imageID":8}]},
            "data_rage":{"rages":["r1","r2"]}}""")
        val flip = app.imgTemplate.getFlipTemplate().blockingFirst()
        assertEquals(listOf("Good"), flip.map { it.displayName })
        assertEquals(4, flip[0].box_count)
        // A flip entry's id string becomes its imageID, and a generator entry without box_count
        // gets 2.
        assertEquals(1L, flip[0].imageID)
        val popular = app.imgTemplate.getPopularTemplate().blockingFirst()
        assertEquals(listOf(9L), popular.map { it.imageID })
        assertEquals(2, popular[0].box_count)
        assertTrue(app.imgTemplate.getTrendingTemplate().blockingFirst().isEmpty())
        assertEquals(listOf("r1", "r2"), app.imgTemplate.getRages().blockingFirst())
        // The data manager's trending list joins the flip templates and the generator trending
        // templates, so here it holds only Good.
        assertEquals(listOf("Good"), app.dataManager.getTrendingTemplate().toList().blockingGet().flatten().map { it.displayName })

        // Unparseable content gives empty lists instead of an error.
        templateFile.writeText("not json")
        assertTrue(app.imgTemplate.getRages().blockingFirst().isEmpty())
    }

    @Test
    fun favoritesMapBackToTheTemplatesStored() {
        val template = Template()
        template.imageID = 5
        template.generatorID = 6
        template.imageUrl = "http://x/5.png"
        template.displayName = "Five"
        template.box_count = 3
        onBackground { app.dataManager.addTemplateToFavorite(template) }

        // The favourite comes back with its ids, url, name and box count, and isFavorite finds it
        // by imageID.
        val stored = onBackground { app.dataManager.getListFavorite().blockingGet() }.single()
        assertEquals(listOf(5L, 6L), listOf(stored.imageID, stored.generatorID))
        assertEquals(listOf("http://x/5.png", "Five"), listOf(stored.imageUrl, stored.displayName))
        assertEquals(3, stored.box_count)
        assertEquals("Five", onBackground { app.dataManager.isFavorite(5).blockingGet() }!!.displayName)

        onBackground { app.dataManager.removeFromFavorite(5) }
        // Once the favourite is removed, isFavorite completes empty, so blockingGet returns null.
        assertNull(onBackground { app.dataManager.isFavorite(5).blockingGet() })
    }

    @Test
    fun popularAllowsElevenPages() {
        val viewModel = AppViewModelProviderFactory(app).create(PopularViewModel::class.java)
        // Each getPopularTemplate call uses up a page; canLoadMore holds for eleven calls and
        // fails after the eleventh.
        repeat(11) {
            assertTrue(viewModel.canLoadMore())
            viewModel.getPopularTemplate()
        }
        assertFalse(viewModel.canLoadMore())
    }

    @Test
    fun memeFolderListingSkipsTempPaths() {
        appFolder.mkdirs()
        File(appFolder, "a.jpg").writeText("a")
        File(appFolder, "temp_b.jpg").writeText("b")
        // temp_b.jpg is left out of both the utility's path list and the data manager's meme list,
        // and both lists carry absolute paths.
        assertEquals(listOf(File(appFolder, "a.jpg").absolutePath), FileUtils.getMemeInFolder(AppConfig.FOLDER_NAME))
        assertEquals(listOf(File(appFolder, "a.jpg").absolutePath),
            app.dataManager.getListMemeInFolder().blockingFirst().map { it.filePath })
    }
}
