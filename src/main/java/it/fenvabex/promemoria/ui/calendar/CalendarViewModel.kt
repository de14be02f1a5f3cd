/*
 * Holds the calendar's events and applies inserts, deletes and updates to the database while
 * keeping alarms in step. Reads come from the DAO's event flow as a StateFlow; each write runs on
 * the IO dispatcher in viewModelScope, so it stops when the view model is cleared.
 */
package it.fenvabex.promemoria.ui.calendar

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import it.fenvabex.promemoria.AlarmScheduler
import it.fenvabex.promemoria.data.AppDao
import it.fenvabex.promemoria.data.AppDatabase
import it.fenvabex.promemoria.data.EventEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CalendarViewModel(application: Application) : AndroidViewModel(application) {
    private val dao: AppDao = AppDatabase.getDatabase(application).appDao()

    /**
     * Starts as an empty list and keeps collecting 5000 ms after the last subscriber leaves, so
     * short gaps don't restart the query.
     */
    val events: StateFlow<List<EventEntity>> = dao.getAllEvents()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun insertEvent(event: EventEntity) {
        viewModelScope.launch(Dispatchers.IO) {
            // The alarm uses the id returned by the insert, since the passed event may lack it; a
            // row stored as id 12 schedules event.copy(id = 12).
            val newId = dao.insertEvent(event).toInt()
            AlarmScheduler.scheduleEvent(getApplication(), event.copy(id = newId))
        }
    }

    fun deleteEvent(event: EventEntity) {
        viewModelScope.launch(Dispatchers.IO) {
            dao.deleteEvent(event)
            AlarmScheduler.cancelEvent(getApplication(), event)
        }
    }

    fun updateEvent(event: EventEntity) {
        viewModelScope.launch(Dispatchers.IO) {
            AlarmScheduler.cancelEvent(getApplication(), event)
            dao.updateEvent(event)
            AlarmScheduler.scheduleEvent(getApplication(), event)
        }
    }
}
