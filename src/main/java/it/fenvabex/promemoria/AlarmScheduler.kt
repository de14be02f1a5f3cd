package it.fenvabex.promemoria

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import it.fenvabex.promemoria.data.AlarmEntity
import it.fenvabex.promemoria.data.EventEntity
import java.util.Calendar

/**
 * Sets and cancels the AlarmManager alarms that AlarmReceiver gets. Request codes: an alarm goes
 * by its id, an event by id + 100000 (AlarmReceiver's dismiss takes that off again), and each
 * pre-warning by that code + 500000, clear of the snooze codes (id + 1000).
 */
object AlarmScheduler {
    const val EVENT_ID_OFFSET = 100000
    private const val PRE_WARNING_OFFSET = 500000

    /** Short Italian day names, Monday first, as CUSTOM alarms keep them in selectedDays. */
    val WEEK_DAYS = listOf("Lun", "Mar", "Mer", "Gio", "Ven", "Sab", "Dom")

    fun scheduleAlarm(context: Context, alarm: AlarmEntity) {
        if (!alarm.isEnabled) return
        val triggerTime = nextAlarmTime(alarm, System.currentTimeMillis()) ?: return
        val intent = receiverIntent(context, alarm.text, alarm.id, alarm.ringtoneUri, alarm.recurrenceType, false)
        schedule(context, alarm.id, triggerTime, intent, alarm.preWarningMinutes)
    }

    fun cancelAlarm(context: Context, alarm: AlarmEntity) = cancel(context, alarm.id)

    fun scheduleEvent(context: Context, event: EventEntity) {
        if (event.isCompleted || event.dateMillis <= System.currentTimeMillis()) return
        val id = event.id + EVENT_ID_OFFSET
        val intent = receiverIntent(context, event.title, id, null, null, true)
        schedule(context, id, event.dateMillis, intent, event.preWarningMinutes)
    }

    fun cancelEvent(context: Context, event: EventEntity) = cancel(context, event.id + EVENT_ID_OFFSET)

    /**
     * The first moment strictly after now at hour:minute; for CUSTOM, only on a day named in
     * selectedDays (null when it names none).
     */
    private fun nextAlarmTime(alarm: AlarmEntity, now: Long): Long? {
        val days = alarm.selectedDays.split(",").map { WEEK_DAYS.indexOf(it.trim()) }
            .filter { it >= 0 }.map { (it + 1) % 7 + 1 }
        val cal = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, alarm.hour)
            set(Calendar.MINUTE, alarm.minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        for (i in 0..7) {
            if (cal.timeInMillis > now &&
                (alarm.recurrenceType != "CUSTOM" || cal.get(Calendar.DAY_OF_WEEK) in days)
            ) return cal.timeInMillis
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }
        return null
    }

    private fun receiverIntent(
        context: Context, text: String, id: Int, ringtone: String?, recurrence: String?, isEvent: Boolean
    ) = Intent(context, AlarmReceiver::class.java).apply {
        putExtra("EXTRA_TEXT", text)
        putExtra("EXTRA_ID", id)
        putExtra("EXTRA_RINGTONE", ringtone)
        putExtra("EXTRA_RECURRENCE", recurrence)
        putExtra("EXTRA_IS_EVENT", isEvent)
    }

    private fun schedule(context: Context, code: Int, triggerTime: Long, intent: Intent, preWarningMinutes: Int) {
        setAlarmClock(context, code, triggerTime, intent)
        val preWarningTime = triggerTime - preWarningMinutes * 60_000L
        if (preWarningMinutes > 0 && preWarningTime > System.currentTimeMillis()) {
            val preWarning = Intent(intent).apply {
                putExtra("EXTRA_IS_PRE_WARNING", true)
                putExtra("EXTRA_PRE_WARNING_MINUTES", preWarningMinutes)
            }
            setAlarmClock(context, code + PRE_WARNING_OFFSET, preWarningTime, preWarning)
        }
    }

    private fun setAlarmClock(context: Context, code: Int, triggerTime: Long, intent: Intent) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = PendingIntent.getBroadcast(
            context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        try {
            alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(triggerTime, pendingIntent), pendingIntent)
        } catch (e: SecurityException) {
            e.printStackTrace()
            // Without the exact alarm permission the alarm still rings, inexactly
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
        }
    }

    private fun cancel(context: Context, code: Int) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        for (requestCode in listOf(code, code + PRE_WARNING_OFFSET)) {
            val pendingIntent = PendingIntent.getBroadcast(
                context, requestCode, Intent(context, AlarmReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            ) ?: continue
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
        }
    }
}
