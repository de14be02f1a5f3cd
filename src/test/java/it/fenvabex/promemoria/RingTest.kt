/*
 * Exercises the ringing path without UI. Alarms and events are inserted through the DAO and
 * scheduled with AlarmScheduler. The last scheduled broadcast goes to AlarmReceiver, which must
 * ask to start AlarmRingService with ACTION_START_ALARM. fire then builds that service with
 * Robolectric and runs a start command. Tests inspect its foreground notification, its private
 * MediaPlayer, the shadow AlarmManager's alarm list and the posted notifications. Notification
 * actions are pressed by sending their PendingIntents and must lead to ACTION_STOP_SERVICE.
 * ExactAlarmsRevoked makes setAlarmClock throw, for the case where exact alarms are unavailable.
 */
package it.fenvabex.promemoria

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import it.fenvabex.promemoria.TestSupport.alarms
import it.fenvabex.promemoria.TestSupport.context
import it.fenvabex.promemoria.TestSupport.io
import it.fenvabex.promemoria.TestSupport.waitFor
import it.fenvabex.promemoria.data.AlarmEntity
import it.fenvabex.promemoria.data.EventEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RingTest {
    private val ringtone = "content://media/internal/audio/media/7"

    @Before fun setUp() {
        TestSupport.reset()
        // ShadowMediaPlayer can only prepare sources it has info for, so both the alarms' ringtone
        // and the default alarm sound get 60_000 ms of audio and zero preparation delay.
        for (uri in listOf(Uri.parse(ringtone), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), ShadowMediaPlayer.MediaInfo(60_000, 0))
        }
    }

    /**
     * Three hours from now; alarms take only its hour and minute.
     */
    private val soon = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 3) }
    /**
     * Inserts an alarm with no selected days and the registered ringtone, returning it with its
     * generated id.
     */
    private fun alarm(recurrence: String, preWarning: Int = 0) = io {
        val alarm = AlarmEntity(text = "Sveglia $recurrence", hour = soon.get(Calendar.HOUR_OF_DAY), minute = soon.get(Calendar.MINUTE),
            recurrenceType = recurrence, selectedDays = "", ringtoneUri = ringtone, preWarningMinutes = preWarning)
        alarm.copy(id = insertAlarm(alarm).toInt())
    }
    /**
     * The event's date is inMinutes from now; negative values put it in the past.
     */
    private fun event(inMinutes: Int, completed: Boolean = false) = io {
        val event = EventEntity(title = "Evento $inMinutes", dateMillis = System.currentTimeMillis() + inMinutes * 60_000L,
            hour = 9, minute = 0, isCompleted = completed)
        event.copy(id = insertEvent(event).toInt())
    }
    private fun send(intent: Intent) {
        context.sendBroadcast(intent)
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before send
        // returns.
        ShadowLooper.idleMainLooper()
    }
    /** Fires the alarm scheduled last and starts the service as AlarmReceiver asks for it. */
    private fun fire(): ServiceController<AlarmRingService> {
        val fired = alarms.last().intent
        // Clearing first leaves only what the receiver or service schedules afterwards, such as a
        // daily alarm's next occurrence.
        TestSupport.clearAlarms()
        send(fired)
        // Pops the start request AlarmReceiver issued; the test fails here if it issued none.
        val start = shadowOf(context as Application).nextStartedService
        assertEquals("ACTION_START_ALARM", start.action)
        // Creates the service and delivers the start intent with flags 0 and start id 1.
        return Robolectric.buildService(AlarmRingService::class.java, start).create().startCommand(0, 1)
    }
    private fun notification(service: AlarmRingService) = shadowOf(service).lastForegroundNotification
    private fun press(service: AlarmRingService, action: Int) {
        // Action 0 is Posticipa and 1 is Spegni, in the order asserted by the first test.
        notification(service).actions[action].actionIntent.send()
        ShadowLooper.idleMainLooper()
        // Every press must end with the service being told to stop.
        assertEquals("ACTION_STOP_SERVICE", shadowOf(context as Application).nextStartedService.action)
    }
    private fun player(service: AlarmRingService) =
        AlarmRingService::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(service) as MediaPlayer?
    private fun posted() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun alarmRows() = runBlocking { TestSupport.dao.getAllAlarms().first() }

    @Test fun alarmRingsInForegroundAndDailyAlarmIsScheduledAgain() {
        val daily = alarm("EVERY_DAY")
        AlarmScheduler.scheduleAlarm(context, daily)
        // get returns the running service instance, whose foreground notification and player are
        // checked next.
        val service = fire().get()
        with(notification(service)) {
            assertEquals("Sveglia EVERY_DAY", title())
            assertEquals(listOf("Posticipa", "Spegni"), actions.map { it.title.toString() })
        }
        assertTrue(player(service)!!.isPlaying)
        // After ringing, the daily alarm must be scheduled again under the same id.
        waitFor { alarms.size == 1 }
        assertEquals(daily.id, alarms.single().intent.getIntExtra("EXTRA_ID", -1))

        AlarmScheduler.scheduleAlarm(context, alarm("SINGLE"))
        // fire also clears the daily alarm's new schedule, so an empty list shows the single alarm
        // scheduled nothing further.
        fire()
        assertTrue(alarms.isEmpty())
    }

    @Test fun preWarningNotificationTellsTimeLeft() {
        AlarmScheduler.scheduleAlarm(context, alarm("SINGLE", preWarning = 120))
        // Among the two alarms, the warning is the one with a nonzero warning extra; the main
        // alarm reads as 0.
        send(alarms.maxBy { it.intent.getIntExtra("EXTRA_PRE_WARNING_MINUTES", 0) }.intent)
        with(posted().single()) {
            assertEquals("Tra poco: Sveglia SINGLE", title())
            // 120 minutes is shown as 2 hours.
            assertEquals("L'evento inizia tra circa 2 ore.", text())
        }
        // 2880 minutes is shown as 2 days, while 45 stays in minutes.
        for ((minutes, words) in listOf(2880 to "2 giorni", 45 to "45 minuti")) {
            send(Intent(context, AlarmReceiver::class.java).putExtra("EXTRA_TEXT", "x").putExtra("EXTRA_ID", minutes)
                .putExtra("EXTRA_IS_PRE_WARNING", true).putExtra("EXTRA_PRE_WARNING_MINUTES", minutes))
            // Uses any because earlier notifications remain in the list.
            assertTrue(posted().any { it.text() == "L'evento inizia tra circa $words." })
        }
    }

    @Test fun snoozeStopsRingingAndRingsAgainInFiveMinutes() {
        val single = alarm("SINGLE")
        AlarmScheduler.scheduleAlarm(context, single)
        press(fire().get(), 0)
        val again = alarms.single()
        // Snooze is five minutes, 300_000 ms, with up to 10 s allowed for time spent in the test.
        assertTrue(again.triggerAtTime - System.currentTimeMillis() in 290_000L..300_000L)
        with(again.intent) {
            assertEquals(single.id, getIntExtra("EXTRA_ID", -1))
            assertEquals(ringtone, getStringExtra("EXTRA_RINGTONE"))
            // The snoozed alarm keeps the original id and ringtone and is flagged as a snooze.
            assertTrue(getBooleanExtra("EXTRA_IS_SNOOZE", false))
        }
        assertTrue(posted().any { it.title() == "Sveglia posticipata: Sveglia SINGLE" })
    }

    @Config(shadows = [ExactAlarmsRevoked::class])
    @Test fun withoutExactAlarmsAlarmAndSnoozeStillRing() {
        AlarmScheduler.scheduleAlarm(context, alarm("SINGLE"))
        press(fire().get(), 0)
        assertTrue(alarms.single().triggerAtTime - System.currentTimeMillis() in 290_000L..300_000L)
        assertTrue(posted().any { it.title() == "Sveglia posticipata: Sveglia SINGLE" })
    }

    @Test fun dismissSwitchesOffSingleAlarmAndCompletesEvent() {
        val daily = alarm("EVERY_DAY")
        AlarmScheduler.scheduleAlarm(context, daily)
        // Dismissing a daily alarm must leave it enabled, which the check after the single alarm
        // confirms.
        press(fire().get(), 1)
        val single = alarm("SINGLE")
        AlarmScheduler.scheduleAlarm(context, single)
        press(fire().get(), 1)
        // Dismissing a single alarm disables its row in the background, hence the polling.
        waitFor { !alarmRows().single { it.id == single.id }.isEnabled }
        assertTrue(alarmRows().single { it.id == daily.id }.isEnabled)

        val event = event(60)
        AlarmScheduler.scheduleEvent(context, event)
        // Dismissing an event's alarm marks the event completed.
        press(fire().get(), 1)
        waitFor { runBlocking { TestSupport.dao.getAllEvents().first() }.single().isCompleted }
    }

    @Test fun bootSchedulesEnabledAlarmsAndFutureEvents() {
        val enabled = alarm("SINGLE")
        // A disabled copy; id 0 lets Room assign a new one.
        io { insertAlarm(enabled.copy(id = 0, isEnabled = false)) }
        val future = event(60)
        event(-60)
        // The past event and the completed future event must not be scheduled.
        event(120, completed = true)
        // setPackage makes the boot broadcast explicit, so it reaches this app's receiver.
        send(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        waitFor { alarms.size >= 2 }
        // The short sleep gives any extra scheduling time to show up before the exact count is
        // checked.
        Thread.sleep(200)
        // Only the enabled alarm and the future event, the latter under its id plus 100000.
        assertEquals(setOf(enabled.id, future.id + 100000), alarms.map { it.intent.getIntExtra("EXTRA_ID", -1) }.toSet())
        assertEquals(2, alarms.size)
    }

    @Test fun stopServiceStopsSoundAndService() {
        AlarmScheduler.scheduleAlarm(context, alarm("SINGLE"))
        val controller = fire()
        val service = controller.get()
        val playing = player(service)!!
        // Sends a second command, start id 2, that carries the stop action to the running service.
        controller.withIntent(Intent(context, AlarmRingService::class.java).setAction("ACTION_STOP_SERVICE")).startCommand(0, 2)
        assertFalse(playing.isPlaying)
        assertNull(player(service))
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Stopping must halt playback, drop the player, stop the service and leave the foreground.
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}

/** AlarmManager on a device where the user has revoked exact alarms. */
@Implements(AlarmManager::class)
class ExactAlarmsRevoked : ShadowAlarmManager() {
    /**
     * Throws on every call, as AlarmManager does when exact alarms are not allowed.
     */
    @Implementation override fun setAlarmClock(info: AlarmManager.AlarmClockInfo, operation: PendingIntent): Unit =
        throw SecurityException()
}
