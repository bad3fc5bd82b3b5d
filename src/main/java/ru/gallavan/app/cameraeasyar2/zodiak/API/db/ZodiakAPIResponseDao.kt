package ru.gallavan.app.cameraeasyar2.zodiak.API.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.REPLACE
import androidx.room.Query
import ru.gallavan.app.cameraeasyar2.zodiak.API.ZodiakAPIResponse

@Dao
interface ZodiakAPIResponseDao {

    @Query("SELECT * FROM ZodiakAPIResponse")
    fun selectAll(): List<ZodiakAPIResponse>


    /**
     * Plain text equality, so today must match the stored vCreateDate format; limit 1 returns one
     * row even if several share that date, and null when none does.
     */
    @Query("SELECT * FROM ZodiakAPIResponse WHERE vCreateDate = :today limit 1")
    fun getRowToday(today: String): ZodiakAPIResponse?

    /**
     * SQLite Date() yields YYYY-MM-DD text, so shifted lookups only match rows stored in that
     * form.
     */
    @Query("SELECT * FROM ZodiakAPIResponse WHERE vCreateDate = Date(:today, '-1 day') limit 1")
    fun getRowYesterday(today: String): ZodiakAPIResponse?

    @Query("SELECT * FROM ZodiakAPIResponse WHERE vCreateDate = Date(:today, '-2 day') limit 1")
    fun getRowDayBeforeYesterday(today: String): ZodiakAPIResponse?

    @Query("SELECT * FROM ZodiakAPIResponse WHERE vCreateDate = Date(:today, '+1 day') limit 1")
    fun getRowTomorrow(today: String): ZodiakAPIResponse?

    @Query("DELETE FROM ZodiakAPIResponse")
    fun deleteAll()


    /**
     * REPLACE deletes any row with a clashing key before inserting.
     */
    @Insert(onConflict = REPLACE)
    fun insertAll(vararg results: ZodiakAPIResponse)

    @Query("SELECT count(*) FROM ZodiakAPIResponse")
    fun countAll(): Int
}
