/*
 * Defines a Room database with the ZodiakAPIResponse table as its only entity, and gives access to
 * it through getDao.
 */
package ru.gallavan.app.cameraeasyar2.zodiak.API.db

import androidx.room.Database
import androidx.room.RoomDatabase
import ru.gallavan.app.cameraeasyar2.zodiak.API.ZodiakAPIResponse

@Database(entities = [ZodiakAPIResponse::class], version = 1, exportSchema = false)
abstract class ZodiakAPIResponseDatabase: RoomDatabase() {
        abstract fun getDao(): ZodiakAPIResponseDao
}
