/*
 * Drives the Calendario tab of MainActivity and checks both the screen and the rows and alarms
 * behind it. Helpers build Calendars for today at set times, insert EventEntity rows through the
 * DAO on the IO dispatcher, read rows back, and find text fields and dialog buttons by semantics.
 * openCalendar launches the activity, switches tab and moves one month ahead when the target falls
 * in next month. Rows reach the UI through flows off the main thread, so tests wait with
 * awaitShown or waitFor before asserting. Scheduled alarms are read from Robolectric's shadow
 * AlarmManager.
 */
package it.fenvabex.promemoria

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import it.fenvabex.promemoria.TestSupport.alarms
import it.fenvabex.promemoria.TestSupport.context
import it.fenvabex.promemoria.TestSupport.io
import it.fenvabex.promemoria.TestSupport.waitFor
import it.fenvabex.promemoria.data.EventEntity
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
class CalendarTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Indexed by Calendar.MONTH, which runs from 0 for Gennaio to 11 for Dicembre, to rebuild the
     * month header text.
     */
    private val months = listOf("Gennaio", "Febbraio", "Marzo", "Aprile", "Maggio", "Giugno", "Luglio",
        "Agosto", "Settembre", "Ottobre", "Novembre", "Dicembre")
    /**
     * Captured once per test instance; JUnit creates a new instance for every test.
     */
    private val today = Calendar.getInstance()
    /**
     * Tomorrow at 10:30:00.000. Zero seconds and millis let tests compare exact timeInMillis with
     * stored dateMillis. Calendar.add carries into the next month, so on the last day of a month
     * this lands in the following one.
     */
    private val tomorrow = time(10, 30).apply { add(Calendar.DAY_OF_MONTH, 1) }

    @Before fun setUp() {
        TestSupport.reset()
        TestSupport.skipWelcome()
    }

    /**
     * For example, time(9, 0, 10) gives the 10th of the current month at 09:00:00.000; without a
     * day it keeps today's date.
     */
    private fun time(hour: Int, minute: Int, dayOfMonth: Int? = null) = Calendar.getInstance().apply {
        dayOfMonth?.let { set(Calendar.DAY_OF_MONTH, it) }
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    /**
     * Moves to the first of the month before adding the offset, then formats "<month> <year>". For
     * example, offset 1 from any day in Dicembre of year Y gives "Gennaio Y+1".
     */
    private fun title(offset: Int) = (today.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, offset) }
        .let { months[it.get(Calendar.MONTH)] + " " + it.get(Calendar.YEAR) }
    /**
     * Writes straight through the DAO off the main thread and returns a copy carrying the
     * generated id, so tests can match rows and alarm extras later.
     */
    private fun insert(title: String, at: Calendar, preWarning: Int = 0) = io {
        val event = EventEntity(title = title, dateMillis = at.timeInMillis, hour = at.get(Calendar.HOUR_OF_DAY),
            minute = at.get(Calendar.MINUTE), preWarningMinutes = preWarning)
        event.copy(id = insertEvent(event).toInt())
    }
    /**
     * A snapshot: takes only the first emission of the events flow.
     */
    private fun rows() = runBlocking { TestSupport.dao.getAllEvents().first() }
    /**
     * Requiring a set-text action picks the editable field with that label, not a plain Text
     * showing the same words.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())
    /**
     * Limits the match to nodes inside a dialog, so the same description on the screen behind it
     * is ignored.
     */
    private fun inDialog(description: String) = rule.onNode(hasContentDescription(description) and hasAnyAncestor(isDialog()))
    private fun openCalendar(showing: Calendar = today) = ActivityScenario.launch(MainActivity::class.java).also {
        rule.onNodeWithText("Calendario").performClick()
        // Steps forward at most once, which covers callers passing today or tomorrow; the returned
        // scenario is closed by the caller's use.
        if (showing.get(Calendar.MONTH) != today.get(Calendar.MONTH)) rule.onNodeWithContentDescription("Mese successivo").performClick()
    }

    @Test fun monthPagerMovesAndMarksDaysWithEvents() {
        // A single event on the 10th, so exactly one day cell is marked.
        insert("Riunione", time(9, 0, 10))
        openCalendar().use {
            rule.onNodeWithText(title(0)).assertExists()
            // The marker appears only after Room's flow emits, hence the wait before counting.
            rule.awaitShown(hasContentDescription("Con eventi"))
            rule.onAllNodesWithContentDescription("Con eventi").assertCountEquals(1)
            rule.onNodeWithContentDescription("Mese successivo").performClick()
            rule.onNodeWithText(title(1)).assertExists()
            rule.onNodeWithContentDescription("Mese precedente").performClick()
            // Two steps back from next month land on the previous one.
            rule.onNodeWithContentDescription("Mese precedente").performClick()
            rule.onNodeWithText(title(-1)).assertExists()
            rule.onNodeWithText("Oggi").performClick()
            rule.onNodeWithText(title(0)).assertExists()
        }
    }

    @Test fun tappedDayListsItsEventsInTimeOrder() {
        // Inserted later-time first, so a list in insertion order would fail the position check.
        insert("Riunione", time(15, 0, 20))
        val breakfast = insert("Colazione", time(9, 0, 20))
        openCalendar().use {
            rule.awaitShown(hasText("Colazione"))
            rule.onNodeWithText("20").performClick()
            // Reads each title's vertical position inside the dialog; the earlier 09:00 event must
            // sit above the 15:00 one.
            val y = listOf("Colazione", "Riunione").map {
                rule.onNode(hasText(it) and hasAnyAncestor(isDialog())).fetchSemanticsNode().positionInRoot.y
            }
            assertTrue(y[0] < y[1])
            // Index 0 is the top row, which the order check above showed is Colazione.
            rule.onAllNodes(hasContentDescription("Elimina") and hasAnyAncestor(isDialog()))[0].performClick()
            rule.onNode(hasText("Colazione") and hasAnyAncestor(isDialog())).assertDoesNotExist()
            // The delete reaches the database in the background, so the test polls until the row
            // is gone.
            waitFor { rows().none { it.id == breakfast.id } }
            inDialog("Modifica").performClick()
            rule.onNodeWithText("Modifica evento").assertExists()
            // The edit form opens prefilled with the remaining event's title.
            rule.onNode(hasText("Riunione") and hasSetTextAction()).assertExists()
        }
    }

    @Test fun addedEventIsSavedAndScheduledAndEditMovesIt() {
        openCalendar(tomorrow).use {
            rule.onNodeWithContentDescription("Aggiungi evento").performClick()
            field("Titolo").performTextReplacement("Dentista")
            // Formats the date as dd/mm/yyyy; Calendar months are 0-based, hence +1.
            field("Data (gg/mm/aaaa)").performTextReplacement("%02d/%02d/%d".format(tomorrow.get(Calendar.DAY_OF_MONTH),
                tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.YEAR)))
            field("Ora").performTextReplacement("10")
            field("Minuti").performTextReplacement("30")
            field("Nota").performTextReplacement("Portare referti")
            field("Preavviso (minuti)").performTextReplacement("60")
            rule.onNodeWithText("Salva").performClick()
            // A 60-minute warning means two alarms: the event itself and its warning.
            waitFor { alarms.size == 2 }
            val row = rows().single()
            // The saved row must hold every value typed, and dateMillis must equal tomorrow at
            // 10:30 to the millisecond.
            assertEquals(EventEntity(row.id, "Dentista", tomorrow.timeInMillis, 10, 30, "Portare referti", 60, false), row)
            // Sorted latest first: the main alarm, then the earlier warning.
            val (main, pre) = alarms.sortedByDescending { it.triggerAtTime }
            assertEquals(tomorrow.timeInMillis, main.triggerAtTime)
            // 3_600_000 ms is the 60 minutes of warning entered above.
            assertEquals(tomorrow.timeInMillis - 3_600_000, pre.triggerAtTime)
            // Event alarms carry the row id plus 100000 as EXTRA_ID, for example 100001 for row 1.
            assertEquals(row.id + 100000, main.intent.getIntExtra("EXTRA_ID", -1))
            assertTrue(main.intent.getBooleanExtra("EXTRA_IS_EVENT", false))
            assertEquals("Dentista", main.intent.getStringExtra("EXTRA_TEXT"))

            rule.awaitShown(hasContentDescription("Modifica"))
            rule.onNodeWithContentDescription("Modifica").performClick()
            field("Ora").performTextReplacement("11")
            rule.onNodeWithText("Salva").performClick()
            // Moving the hour from 10 to 11 must move the latest alarm one hour later.
            waitFor { rows().single().hour == 11 && alarms.maxOfOrNull { it.triggerAtTime } == tomorrow.timeInMillis + 3_600_000 }
            // Still two alarms, so editing replaces the old pair instead of adding a second one.
            assertEquals(2, alarms.size)
        }
    }

    @Test fun deletedEventIsRemovedAndItsAlarmsCancelled() {
        // Scheduled directly, without the UI, so the deletion alone must cancel both alarms.
        AlarmScheduler.scheduleEvent(context, insert("Dentista", tomorrow, preWarning = 60))
        assertEquals(2, alarms.size)
        openCalendar(tomorrow).use {
            rule.awaitShown(hasContentDescription("Elimina"))
            rule.onNodeWithContentDescription("Elimina").performClick()
            waitFor { alarms.isEmpty() && rows().isEmpty() }
        }
    }
}
