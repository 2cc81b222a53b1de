/*
 * Empty class with no members, so its type is its only content.
 */
package windy.memecreator.data.model.event

class ReloadExploreFragmentEvent
