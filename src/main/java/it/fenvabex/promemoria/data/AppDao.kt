/*
 * Room data access for events and alarms: the reads return Flows that emit the whole sorted list
 * again after each table change, and the writes are blocking calls.
 */
package it.fenvabex.promemoria.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AppDao {
    @Query("SELECT * FROM events ORDER BY dateMillis ASC")
    fun getAllEvents(): Flow<List<EventEntity>>

    /**
     * ASC binds only to minute, but hour also sorts ascending by SQL default.
     */
    @Query("SELECT * FROM alarms ORDER BY hour, minute ASC")
    fun getAllAlarms(): Flow<List<AlarmEntity>>

    @Insert
    fun insertEvent(event: EventEntity): Long

    @Update
    fun updateEvent(event: EventEntity)

    @Delete
    fun deleteEvent(event: EventEntity)

    @Insert
    fun insertAlarm(alarm: AlarmEntity): Long

    @Update
    fun updateAlarm(alarm: AlarmEntity)

    @Delete
    fun deleteAlarm(alarm: AlarmEntity)
}
