package windy.memecreator.data.model.meme

/**
 * Holds only the file path of a saved meme.
 */
class FileMeme {
    var filePath: String

    constructor(_filePath: String) {
        filePath = _filePath
    }
}
