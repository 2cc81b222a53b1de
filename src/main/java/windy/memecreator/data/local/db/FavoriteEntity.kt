/*
 * Room row for one favorited template, keyed by id.
 */
package windy.memecreator.data.local.db

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "favorite")
class FavoriteEntity {

    @ColumnInfo(name = "id")
    @PrimaryKey
    var id: Long = 1L

    @ColumnInfo(name = "imageUrl")
    var imageUrl: String = ""

    @ColumnInfo(name = "generatorID")
    var generatorID: Long = 0L

    @ColumnInfo(name = "displayName")
    var displayName: String = ""

    @ColumnInfo(name = "box_count")
    var box_count: Int = 2

}
