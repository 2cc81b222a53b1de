/*
 * Holds app-wide mutable settings in a companion object, including a storage permission request
 * code, folder name, quality levels, an API key, a template list URL, page size and template type
 * codes.
 */
package windy.codebase.config

class AppConfig {
    companion object {
        var VERSION = 1
        var REQUEST_WRITE_STORAGE = 1
        var FOLDER_NAME = "Easy Meme"
        var LOW_QUALITY = 1
        var HIGH_QUALITY = 2
        var GENE_API_KEY = "YOUR_GENE_API_KEY"

        var TEMPLATE_LIST_URL = "https://dl.dropboxusercontent.com/s/examplelink/template_img.txt?dl=0"

        var GENE_PAGE_SIZE = 25
        var TEMPLATE_TYPE_NORMAL = 1
        var TEMPLATE_TYPE_GALLERY = 2
        var TEMPLATE_TYPE_CAMERA = 3
        var TEMPLATE_TYPE_PURE_WHITE = 4
    }
}
