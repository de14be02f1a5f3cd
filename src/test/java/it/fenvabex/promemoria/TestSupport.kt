package it.fenvabex.promemoria

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.core.app.ActivityScenario
import it.fenvabex.promemoria.data.AppDao
import it.fenvabex.promemoria.data.AppDatabase
import it.fenvabex.promemoria.data.dataStore
import it.fenvabex.promemoria.ui.settings.SettingsViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper

/** Shared set-up: each test starts from an empty database, empty settings and no prefs. */
object TestSupport {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun reset() {
        val database = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (database.get(null) as AppDatabase?)?.close()
        database.set(null, null)
        // Process-wide on a device; here each test has its own Application, so the factory that
        // hands it to AndroidViewModels must start again too.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        runBlocking { context.dataStore.edit { it.clear() } }
    }

    val prefs: SharedPreferences get() = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /** The welcome dialog is for the first start; most tests start later. */
    fun skipWelcome() = prefs.edit().putBoolean("has_seen_onboarding", true).commit()

    val dao: AppDao get() = AppDatabase.getDatabase(context).appDao()

    /** Room refuses blocking calls on the main thread, which is the test's. */
    fun <T> io(block: AppDao.() -> T): T = runBlocking(Dispatchers.IO) { dao.block() }

    val alarms: List<ShadowAlarmManager.ScheduledAlarm>
        get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    fun clearAlarms() {
        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        alarms.forEach { alarmManager.cancel(it.operation!!) }
    }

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

/** Rows reach the screens through Room's Flows, off the main thread: wait until they show. */
fun ComposeTestRule.awaitShown(matcher: SemanticsMatcher) =
    waitUntil(5000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/** Settings reach the screens from DataStore, off the main thread: wait until they are read. */
fun ComposeTestRule.awaitSettings(scenario: ActivityScenario<MainActivity>, loaded: (SettingsViewModel) -> Boolean) =
    scenario.onActivity { activity ->
        val settings = ViewModelProvider(activity)[SettingsViewModel::class.java]
        waitUntil(5000) { loaded(settings) }
    }

/** The intent that a scheduled alarm will broadcast. */
val ShadowAlarmManager.ScheduledAlarm.intent: Intent get() = shadowOf(operation!!).savedIntent
