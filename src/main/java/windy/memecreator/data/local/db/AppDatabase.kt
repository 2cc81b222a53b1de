/*
 * Keeps one lazily built Room database holding the favorite table and hands out its DAO.
 * getInstance builds it on the first call from the application context, and destroyDB drops the
 * cached reference so the next call builds a fresh one.
 */
package windy.memecreator.data.local.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context

/**
 * The Room Database that contains the favorite table.
 */
@Database(entities = [(FavoriteEntity::class)], version = 1)
abstract class AppDatabase : RoomDatabase() {

    abstract fun getFavoriteDao(): FavoriteDao

    fun destroyDB() {
        INSTANCE = null
    }

    companion object {

        private var INSTANCE: AppDatabase? = null

        private const val DB_NAME = "meme_creator_db"

        fun getInstance(context: Context): AppDatabase? {
            if (INSTANCE == null) {
                synchronized(AppDatabase::class.java) {
                    // With destructive migration, a version bump recreates the tables and discards
                    // the saved favorites.
                    INSTANCE = Room.databaseBuilder(context.applicationContext,
                            AppDatabase::class.java, DB_NAME)
                            .fallbackToDestructiveMigration().build()
                }
            }
            return INSTANCE
        }
    }

}
