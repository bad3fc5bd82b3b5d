/*
 * Tests the Room DAO for stored answers on a real database file. Rows are looked up by day
 * relative to a given day, an insert that reuses an id replaces the old row, and deleteAll empties
 * the table.
 */
package ru.gallavan.app.cameraeasyar2.zodiak.API.db

import androidx.room.Room
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.gallavan.app.cameraeasyar2.zodiak.API.ZodiakAPIResponse

@RunWith(RobolectricTestRunner::class)
class ZodiakAPIResponseDatabaseTest {
    @Test
    fun keepsAnswersByDay() {
        val db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), ZodiakAPIResponseDatabase::class.java, "zodiak")
            .allowMainThreadQueries().build()
        val dao = db.getDao()
        // Three ids on three consecutive days, so each lookup relative to the middle or last day
        // maps to exactly one id.
        dao.insertAll(ZodiakAPIResponse(1, "2026-12-15"), ZodiakAPIResponse(2, "2026-12-16"), ZodiakAPIResponse(3, "2026-12-17"))
        assertEquals(3, dao.countAll())
        assertEquals(listOf(1, 2, 3), dao.selectAll().map { it.id })

        assertEquals(2, dao.getRowToday("2026-12-16")?.id)
        assertEquals(1, dao.getRowYesterday("2026-12-16")?.id)
        assertEquals(1, dao.getRowDayBeforeYesterday("2026-12-17")?.id)
        assertEquals(3, dao.getRowTomorrow("2026-12-16")?.id)
        assertNull(dao.getRowToday("2026-12-18"))

        // Inserting id 2 again with a new day keeps the count at 3 and removes the row for the old
        // day, so the new row replaces the old one.
        dao.insertAll(ZodiakAPIResponse(2, "2026-12-20"))
        assertEquals(3, dao.countAll())
        assertEquals(2, dao.getRowToday("2026-12-20")?.id)
        assertNull(dao.getRowToday("2026-12-16"))

        dao.deleteAll()
        assertEquals(0, dao.countAll())
        db.close()
    }
}
