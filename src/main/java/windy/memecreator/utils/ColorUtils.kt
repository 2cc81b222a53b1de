/*
 * Maps small integer codes to app color resources, either resolving a background color to an ARGB
 * int through a Context or returning a shape drawable resource id. Both lookups are stateless
 * companion functions that callers invoke directly on the class.
 */
package windy.memecreator.utils

import android.content.Context
import android.support.v4.content.ContextCompat

import windy.memecreator.R

class ColorUtils {

    companion object {
        /**
         * Resolves the code to a color resource and then to a packed color int, so callers get a
         * value they can apply directly rather than a resource id.
         */
        fun getGIFBGColor(context: Context, code: Int): Int {
            // Codes 11 and 16 have no branch, so they resolve to grey, as do zero, negative values
            // and anything above 17.
            val colorRes: Int =
                when (code) {
                    1 -> {
                        R.color.colorPrimary_ori
                    }
                    2 -> {
                        R.color.colorPrimaryDark_ori
                    }
                    3 -> {
                        R.color.colorAccent
                    }
                    4 -> {
                        R.color.color_white
                    }
                    5 -> {
                        R.color.color_red
                    }
                    6 -> {
                        R.color.color_ping
                    }
                    7 -> {
                        R.color.color_purple
                    }
                    8 -> {
                        R.color.color_deep_purple
                    }
                    9 -> {
                        R.color.color_indigo
                    }
                    10 -> {
                        R.color.color_blue
                    }
                    // The numbering skips 11 here, so code 11 takes the else branch.
                    12 -> {
                        R.color.color_tear
                    }
                    13 -> {
                        R.color.color_orange
                    }
                    14 -> {
                        R.color.color_deep_orange
                    }
                    15 -> {
                        R.color.color_brown
                    }
                    17 -> {
                        R.color.color_blue_grey
                    }
                    else -> {
                        R.color.color_grey
                    }
                }
            // ContextCompat reads the color the same way across API levels.
            return ContextCompat.getColor(context, colorRes)
        }

        /**
         * Returns a drawable resource id, not a color, so the caller must load it itself.
         */
        fun getDrawableColor(code: Int): Int {
            return when (code) {
                1 -> {
                    R.drawable.shape_image_orange
                }
                2 -> {
                    R.drawable.shape_image_grey
                }
                3 -> {
                    R.drawable.shape_image_indigo
                }
                4 -> {
                    R.drawable.shape_image_ping
                }
                5 -> {
                    R.drawable.shape_image_primary
                }
                6 -> {
                    R.drawable.shape_image_purple
                }
                else -> {
                    // Any code outside 1 to 6, for example 0 or 7, gets the blue shape.
                    R.drawable.shape_image_blue
                }
            }
        }
    }
}
