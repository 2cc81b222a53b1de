/*
 * Wraps one scroll code; init always replaces the SCROLL_UP default with the given ev.
 */
package windy.memecreator.data.model.event

class OnScrollEvent(ev: Int) {

    var event = SCROLL_UP

    companion object {
        const val SCROLL_UP = 1
        const val SCROLL_DOWN = 2
        const val SCROLL_TOP = 3
        const val SCROLL_BOTTOM = 4
    }

    init {
        event = ev
    }
}
