package it.fenvabex.promemoria.ui.alarms

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import it.fenvabex.promemoria.AlarmScheduler
import it.fenvabex.promemoria.data.AlarmEntity
import it.fenvabex.promemoria.data.AppDao
import it.fenvabex.promemoria.data.AppDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AlarmsViewModel(application: Application) : AndroidViewModel(application) {
    private val dao: AppDao = AppDatabase.getDatabase(application).appDao()

    val alarms: StateFlow<List<AlarmEntity>> = dao.getAllAlarms()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun insertAlarm(alarm: AlarmEntity) {
        viewModelScope.launch(Dispatchers.IO) {
            // The alarm uses the row id returned by the insert rather than the caller's id.
            val newId = dao.insertAlarm(alarm).toInt()
            AlarmScheduler.scheduleAlarm(getApplication(), alarm.copy(id = newId))
        }
    }

    fun updateAlarm(alarm: AlarmEntity) {
        viewModelScope.launch(Dispatchers.IO) {
            AlarmScheduler.cancelAlarm(getApplication(), alarm)
            dao.updateAlarm(alarm)
            // scheduleAlarm leaves a disabled alarm unscheduled.
            AlarmScheduler.scheduleAlarm(getApplication(), alarm)
        }
    }

    fun deleteAlarm(alarm: AlarmEntity) {
        viewModelScope.launch(Dispatchers.IO) {
            dao.deleteAlarm(alarm)
            AlarmScheduler.cancelAlarm(getApplication(), alarm)
        }
    }

    fun toggleAlarm(alarm: AlarmEntity, isEnabled: Boolean) = updateAlarm(alarm.copy(isEnabled = isEnabled))
}
