/*
 * Typed wrapper over one private SharedPreferences file. Each setter writes a single key, and each
 * getter returns the stored value or the given default.
 */
package windy.memecreator.data.local.sharedprefs

import android.content.Context
import android.content.SharedPreferences

class AppSharedPreference(context: Context) {
    private var sharedPreferences: SharedPreferences = context.getSharedPreferences("shared_preference", Context.MODE_PRIVATE)

    /**
     * apply updates the in-memory copy at once and writes to disk in the background, so an
     * immediate get sees the new value.
     */
    fun setBool(key: String, value: Boolean) = sharedPreferences.edit().putBoolean(key, value).apply()

    fun getBool(key: String, default: Boolean) = sharedPreferences.getBoolean(key, default)

    fun setInt(key: String, value: Int) = sharedPreferences.edit().putInt(key, value).apply()

    fun getInt(key: String, default: Int) = sharedPreferences.getInt(key, default)

    fun setString(key: String, value: String) = sharedPreferences.edit().putString(key, value).apply()

    fun getString(key: String, default: String): String = sharedPreferences.getString(key, default)
}
