package it.fenvabex.promemoria

import android.content.Context
import it.fenvabex.promemoria.data.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

object AppStartupHelper {
    /**
     * AlarmManager forgets its alarms on reboot and on update: schedule every saved alarm and event
     * again. AlarmScheduler itself passes over disabled alarms and completed or past events.
     */
    fun ensureBackgroundOperationFromBoot(context: Context) {
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            val dao = AppDatabase.getDatabase(appContext).appDao()
            dao.getAllAlarms().first().forEach { AlarmScheduler.scheduleAlarm(appContext, it) }
            dao.getAllEvents().first().forEach { AlarmScheduler.scheduleEvent(appContext, it) }
        }
    }
}
