/*
 * Room row type for the alarms table, which AppDao inserts, updates, deletes and streams ordered
 * by hour, then minute.
 */
package it.fenvabex.promemoria.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "alarms")
data class AlarmEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val text: String,
    val hour: Int,
    val minute: Int,
    val recurrenceType: String,
    val selectedDays: String,
    val ringtoneUri: String?,
    val isEnabled: Boolean = true,
    val preWarningMinutes: Int = 0
)
