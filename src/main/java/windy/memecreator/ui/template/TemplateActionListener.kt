/*
 * Declares a callback through which template screens can request the search screen.
 */
package windy.memecreator.ui.template

interface TemplateActionListener {
    fun loadSearchFragment()
}
