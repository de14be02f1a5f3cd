/*
 * Robolectric UI tests for the alarms screen. Each test seeds the DAO or the DataStore, launches
 * MainActivity, and drives Compose nodes by text or content description. It then checks both the
 * stored rows and the alarms recorded in TestSupport.alarms. The TestSupport.waitFor waits are
 * needed because saving and scheduling finish after the click returns. schedulerRules calls
 * AlarmScheduler directly, working from times relative to the current moment.
 */
package it.fenvabex.promemoria

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import it.fenvabex.promemoria.TestSupport.alarms
import it.fenvabex.promemoria.TestSupport.context
import it.fenvabex.promemoria.TestSupport.dao
import it.fenvabex.promemoria.TestSupport.waitFor
import it.fenvabex.promemoria.data.AlarmEntity
import it.fenvabex.promemoria.data.SettingsRepository
import it.fenvabex.promemoria.data.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class AlarmsTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Runs before every test, so each case starts from the same TestSupport state.
     */
    @Before fun setUp() {
        TestSupport.reset()
        TestSupport.skipWelcome()
    }

    private fun rows() = runBlocking { dao.getAllAlarms().first() }
    /**
     * Returns the alarm carrying the id the DAO assigned, so later equality checks compare against
     * the stored row.
     */
    private fun insert(alarm: AlarmEntity) = alarm.copy(id = TestSupport.io { insertAlarm(alarm) }.toInt())
    private fun alarm(hour: Int, minute: Int, recurrence: String = "SINGLE", days: String = "", preWarning: Int = 0) =
        AlarmEntity(text = "Sveglia $hour", hour = hour, minute = minute, recurrenceType = recurrence,
            selectedDays = days, ringtoneUri = null, preWarningMinutes = preWarning)
    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())
    /**
     * Reads the hour in the default time zone, the same one used for the typed hour fields.
     */
    private fun hourOf(millis: Long) = Calendar.getInstance().apply { timeInMillis = millis }.get(Calendar.HOUR_OF_DAY)

    @Test fun listsAlarmsInTimeOrderWithBadges() {
        insert(alarm(18, 0, "CUSTOM", "Lun, Mer"))
        insert(alarm(7, 5, "EVERY_DAY", preWarning = 120))
        insert(alarm(7, 30))
        launch().use {
            rule.awaitShown(hasText("18:00"))
            // The alarms were inserted out of order (18:00 first). Rows sit in time order only
            // when their y positions are already ascending.
            val y = listOf("07:05", "07:30", "18:00").map { rule.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
            assertEquals(y.sorted(), y)
            rule.onNodeWithText("Tutti i giorni").assertExists()
            rule.onNodeWithText("Giorni: Lun, Mer").assertExists()
            rule.onNodeWithText("Singolo").assertExists()
            // The 120-minute pre-warning is expected to read as hours.
            rule.onNodeWithText("Preavviso: 2h prima").assertExists()
        }
    }

    @Test fun addAlarmTakesSettingsDefaultsAndSchedules() {
        runBlocking {
            context.dataStore.edit {
                it[SettingsRepository.DEFAULT_PRE_WARNING_MINUTES] = 30
                it[SettingsRepository.DEFAULT_RINGTONE_URI] = "content://media/internal/audio/media/5"
            }
        }
        launch().use { scenario ->
            rule.awaitSettings(scenario) { it.defaultPreWarningMinutes.value == 30 && it.defaultRingtoneUri.value != null }
            rule.onNodeWithContentDescription("Aggiungi sveglia").performClick()
            field("Testo").performTextReplacement("Palestra")
            field("Ora").performTextReplacement("6")
            field("Minuti").performTextReplacement("45")
            rule.onNodeWithText("Tutti i giorni").performClick()
            rule.onNodeWithText("Salva").performClick()
            // Two alarms are expected: the main one and the 30-minute pre-warning taken from the
            // settings defaults.
            waitFor { alarms.size == 2 }
        }
        val row = rows().single()
        // The stored row must carry the typed text and time, EVERY_DAY with no listed days, and
        // the ringtone and 30-minute pre-warning from settings.
        assertEquals(AlarmEntity(row.id, "Palestra", 6, 45, "EVERY_DAY", "", "content://media/internal/audio/media/5", true, 30), row)
        // Sorting by trigger time and then reversing puts the later main alarm first and the
        // pre-warning second.
        val (main, pre) = alarms.sortedBy { it.triggerAtTime }.reversed()
        assertEquals(6, hourOf(main.triggerAtTime))
        // 30 × 60_000 = 1,800,000 ms before the main trigger.
        assertEquals(main.triggerAtTime - 30 * 60_000, pre.triggerAtTime)
        with(main.intent) {
            assertEquals("Palestra", getStringExtra("EXTRA_TEXT"))
            assertEquals(row.id, getIntExtra("EXTRA_ID", -1))
            assertEquals("content://media/internal/audio/media/5", getStringExtra("EXTRA_RINGTONE"))
            assertEquals("EVERY_DAY", getStringExtra("EXTRA_RECURRENCE"))
        }
        assertEquals(30, pre.intent.getIntExtra("EXTRA_PRE_WARNING_MINUTES", 0))
        assertTrue(pre.intent.getBooleanExtra("EXTRA_IS_PRE_WARNING", false))
    }

    @Test fun editAlarmUpdatesRowAndReschedules() {
        val saved = insert(alarm(7, 0))
        launch().use {
            rule.awaitShown(hasContentDescription("Modifica"))
            rule.onNodeWithContentDescription("Modifica").performClick()
            rule.onNodeWithText("Modifica sveglia").assertExists()
            rule.onNode(hasText("Sveglia 7") and hasSetTextAction()).assertExists()
            field("Ora").performTextReplacement("8")
            rule.onNodeWithText("Salva").performClick()
            // Exactly one alarm after saving means the edit replaced the earlier schedule rather
            // than adding a second one.
            waitFor { alarms.size == 1 }
        }
        assertEquals(saved.copy(hour = 8), rows().single())
        assertEquals(8, hourOf(alarms.single().triggerAtTime))
    }

    @Test fun deleteAlarmRemovesRowAndCancels() {
        // Scheduled before launch so that deleting has something to cancel. The 10-minute
        // pre-warning adds a second alarm.
        AlarmScheduler.scheduleAlarm(context, insert(alarm(7, 0, preWarning = 10)))
        assertEquals(2, alarms.size)
        launch().use {
            rule.awaitShown(hasContentDescription("Elimina"))
            rule.onNodeWithContentDescription("Elimina").performClick()
            waitFor { alarms.isEmpty() }
        }
        assertTrue(rows().isEmpty())
    }

    @Test fun switchTurnsAlarmOffAndOn() {
        AlarmScheduler.scheduleAlarm(context, insert(alarm(7, 0)))
        launch().use {
            rule.awaitShown(isOn())
            rule.onNode(isToggleable()).performClick()
            // Switching off must cancel the schedule and also persist isEnabled = false.
            waitFor { alarms.isEmpty() && !rows().single().isEnabled }
            rule.awaitShown(isOff())
            rule.onNode(isToggleable()).performClick()
            waitFor { alarms.size == 1 && rows().single().isEnabled }
        }
    }

    @Test fun schedulerRules() {
        val now = Calendar.getInstance()
        // Each case offsets a clone of one fixed now, so every check uses the same reference
        // instant.
        fun at(minutesFromNow: Int) = (now.clone() as Calendar).apply { add(Calendar.MINUTE, minutesFromNow) }
        fun schedule(alarm: AlarmEntity): List<Long> {
            TestSupport.clearAlarms()
            AlarmScheduler.scheduleAlarm(context, alarm)
            return alarms.map { it.triggerAtTime }.sortedDescending()
        }
        // A time already past today goes to tomorrow.
        val past = at(-2)
        val tomorrow = schedule(alarm(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE))).single()
        // A time 2 minutes ago lands about 23 h 58 min ahead, which falls inside the 23–24 h
        // window.
        assertTrue(tomorrow - now.timeInMillis in (23 * 3_600_000L)..(24 * 3_600_000L))
        // CUSTOM waits for the next day that it names.
        val inTwoDays = at(2 * 24 * 60)
        // Converts Calendar's DAY_OF_WEEK to an index: Monday (2) becomes 0 and Sunday (1) becomes
        // 6.
        val dayName = AlarmScheduler.WEEK_DAYS[(inTwoDays.get(Calendar.DAY_OF_WEEK) + 5) % 7]
        val custom = schedule(alarm(inTwoDays.get(Calendar.HOUR_OF_DAY), inTwoDays.get(Calendar.MINUTE), "CUSTOM", dayName)).single()
        assertEquals(inTwoDays.get(Calendar.DAY_OF_WEEK), Calendar.getInstance().apply { timeInMillis = custom }.get(Calendar.DAY_OF_WEEK))
        // The alarm must land two days out, 47–48 h from now, on the named weekday.
        assertTrue(custom - now.timeInMillis in (47 * 3_600_000L)..(48 * 3_600_000L))
        // The pre-warning is set only while it is still ahead.
        val soon = at(10)
        // An alarm 10 minutes ahead with a 30-minute pre-warning puts the warning 20 minutes in
        // the past, so only the main alarm is set.
        assertEquals(1, schedule(alarm(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), preWarning = 30)).size)
        // A 5-minute pre-warning is still ahead, so two triggers are set. The descending sort
        // lists the main alarm first.
        val (main, pre) = schedule(alarm(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), preWarning = 5))
        assertEquals(main - 5 * 60_000, pre)
    }
}
