/*
 * Holds a font name as a mutable string set at construction.
 */
package windy.memecreator.data.model

class Font {
    var name: String

    constructor(_name: String) {
        name = _name
    }
}
