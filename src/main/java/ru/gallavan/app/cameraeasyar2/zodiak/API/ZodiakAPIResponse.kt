package ru.gallavan.app.cameraeasyar2.zodiak.API

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A cached horoscope answer; vCreateDate is yyyy-MM-dd, as SQLite's Date() gives it. */
@Entity
data class ZodiakAPIResponse(
    @PrimaryKey val id: Int,
    val vCreateDate: String,
)
