/*
 * Holds the base address that App passes to the Retrofit builder.
 */
package windy.codebase.config

class ApiConfig {
    companion object {
        var BASE_URL = "https://version1.api.memegenerator.net/"
    }
}
