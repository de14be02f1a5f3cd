/*
 * Room row type for the events table; AppDao streams its rows by dateMillis, and MIGRATION_3_4
 * added the isCompleted column.
 */
package it.fenvabex.promemoria.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "events")
data class EventEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val title: String,
    val dateMillis: Long,
    val hour: Int,
    val minute: Int,
    val note: String = "",
    val preWarningMinutes: Int = 0,
    val isCompleted: Boolean = false
)
