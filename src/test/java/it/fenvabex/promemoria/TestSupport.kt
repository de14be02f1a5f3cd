package it.fenvabex.promemoria

import android.app.AlarmManager
import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import it.fenvabex.promemoria.data.AppDao
import it.fenvabex.promemoria.data.AppDatabase
import it.fenvabex.promemoria.data.dataStore
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper

/** Shared set-up: each test starts from an empty database, empty settings and no prefs. */
object TestSupport {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun reset() {
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
        runBlocking { context.dataStore.edit { it.clear() } }
    }

    val dao: AppDao get() = AppDatabase.getDatabase(context).appDao()

    val alarms: List<ShadowAlarmManager.ScheduledAlarm>
        get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /** Polls, letting the main looper run, until the condition holds (background writes). */
    fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
