/*
 * Room DAO for the favorite table: it inserts rows, deletes them by entity or by raw query, and
 * reads favorites as RxJava Maybes.
 */
package windy.memecreator.data.local.db

import android.arch.persistence.db.SupportSQLiteQuery
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.RawQuery

import io.reactivex.Maybe

@Dao
interface FavoriteDao {

    /**
     * REPLACE makes an insert with an existing id overwrite that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertFavorite(favor: FavoriteEntity)

    @Delete
    fun deleteFavorite(entity: FavoriteEntity)


    @RawQuery
    fun deleteFavorite(deleteQuery: SupportSQLiteQuery): Boolean

    @Query("SELECT * FROM favorite")
    fun getListFavorite(): Maybe<List<FavoriteEntity>>

    /**
     * Emits the matching row, or completes without a value when no row has this id.
     */
    @Query("SELECT * FROM favorite WHERE id = :id LIMIT 1")
    fun isFavorite(id: Long): Maybe<FavoriteEntity>

}
