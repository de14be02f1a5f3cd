/*
 * Receives the app's alarm broadcasts and routes them by action. Boot and package-replaced
 * broadcasts go to AppStartupHelper. Snooze and dismiss first stop AlarmRingService. Snooze then
 * re-arms the same extras five minutes later. Dismiss disables a one-shot alarm or completes an
 * event. Any other intent either posts a pre-warning notification or starts the ringing service
 * and reschedules recurring alarms. Database work runs on an IO coroutine under goAsync and always
 * calls finish in a finally block.
 */
package it.fenvabex.promemoria

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import it.fenvabex.promemoria.data.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AlarmReceiver : BroadcastReceiver() {
    /**
     * Dispatches on the intent action. A null or unlisted action skips the when block and falls
     * through to the pre-warning or ringing path below.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        when (action) {
            "android.intent.action.BOOT_COMPLETED", "android.intent.action.MY_PACKAGE_REPLACED" -> {
                // Returning here keeps a boot or update broadcast from reaching the ringing path.
                AppStartupHelper.ensureBackgroundOperationFromBoot(context)
                return
            }
            "ACTION_SNOOZE" -> {
                // Stiamo per andare in snooze, quindi mandiamo uno stop al servizio
                val stopIntent = Intent(context, AlarmRingService::class.java)
                // The ringing service is stopped before the snooze alarm is armed, so the current
                // sound ends however the re-arm goes.
                stopIntent.action = "ACTION_STOP_SERVICE"
                context.startService(stopIntent)

                // A missing id reads as 0, so every derived code below uses 0 as its base.
                val id = intent.getIntExtra("EXTRA_ID", 0)
                val text = intent.getStringExtra("EXTRA_TEXT") ?: "Sveglia posticipata"
                
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                
                // Ricreiamo l'intent originale per lo snooze
                val snoozeIntent = Intent(context, AlarmReceiver::class.java).apply {
                    putExtra("EXTRA_TEXT", text)
                    putExtra("EXTRA_ID", id)
                    // The ringtone and recurrence values are copied as they arrive, and either may
                    // be null.
                    putExtra("EXTRA_RINGTONE", intent.getStringExtra("EXTRA_RINGTONE"))
                    putExtra("EXTRA_IS_EVENT", intent.getBooleanExtra("EXTRA_IS_EVENT", false))
                    putExtra("EXTRA_RECURRENCE", intent.getStringExtra("EXTRA_RECURRENCE"))
                    // This flag makes the later ring skip recurring rescheduling, so a snooze does
                    // not schedule the next occurrence twice.
                    putExtra("EXTRA_IS_SNOOZE", true)
                }
                
                // The request code is offset from the alarm id, so id 7 uses 1007.
                // FLAG_UPDATE_CURRENT makes a second snooze for the same id replace the extras of
                // the existing PendingIntent.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    id + 1000, // Identificativo diverso per lo snooze
                    snoozeIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                
                // Impostiamo l'allarme tra 5 minuti
                val triggerTime = System.currentTimeMillis() + 5 * 60 * 1000
                // The trigger time is now plus 300000 ms. setAlarmClock can throw
                // SecurityException when exact alarms are not allowed, which leads to the catch
                // below.
                try {
                    val alarmClockInfo = AlarmManager.AlarmClockInfo(triggerTime, pendingIntent)
                    alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
                    // Mostriamo una notifica di conferma
                    showSnoozedNotification(context, id, text)
                } catch (e: SecurityException) {
                    // The fallback alarm is inexact, so the snooze may fire later than five
                    // minutes. The confirmation text still says five minutes.
                    e.printStackTrace()
                    // Senza il permesso per le sveglie esatte lo snooze usa un allarme non esatto
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
                    showSnoozedNotification(context, id, text)
                }
                return
            }
            "ACTION_DISMISS" -> {
                // Stiamo spegnendo la sveglia.
                val stopIntent = Intent(context, AlarmRingService::class.java)
                stopIntent.action = "ACTION_STOP_SERVICE"
                context.startService(stopIntent)

                val id = intent.getIntExtra("EXTRA_ID", 0)
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Removes the snooze confirmation, which showSnoozedNotification posts under this
                // same id + 4000.
                notificationManager.cancel(id + 4000)
                
                val isEvent = intent.getBooleanExtra("EXTRA_IS_EVENT", false)
                val recurrence = intent.getStringExtra("EXTRA_RECURRENCE")

                // Se è una sveglia NON ricorrente, la disattiviamo
                if (!isEvent && recurrence != "EVERY_DAY" && recurrence != "CUSTOM") {
                    // This branch covers non-events whose recurrence is neither EVERY_DAY nor
                    // CUSTOM, including a null recurrence. goAsync keeps the broadcast alive until
                    // finish is called.
                    val pendingResult = goAsync()
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            val dao = AppDatabase.getDatabase(context).appDao()
                            // Takes only the first emission of the alarms flow and matches it by
                            // id. If no alarm matches, nothing is written.
                            val alarm = dao.getAllAlarms().first().find { it.id == id }
                            if (alarm != null) {
                                dao.updateAlarm(alarm.copy(isEnabled = false))
                            }
                        } finally {
                            // Calling finish in finally releases the broadcast even if the
                            // database call throws.
                            pendingResult.finish()
                        }
                    }
                } else if (isEvent) {
                    // SE È UN EVENTO: lo segniamo come completato
                    val pendingResult = goAsync()
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            val dao = AppDatabase.getDatabase(context).appDao()
                            // Event ids at or above EVENT_ID_OFFSET are shifted down by it before
                            // matching, and smaller ids are used as they are. For example, an id
                            // equal to the offset matches event 0.
                            val event = dao.getAllEvents().first().find { it.id == if (id >= AlarmScheduler.EVENT_ID_OFFSET) id - AlarmScheduler.EVENT_ID_OFFSET else id }
                            if (event != null) {
                                dao.updateEvent(event.copy(isCompleted = true))
                            }
                        } finally {
                            pendingResult.finish()
                        }
                    }
                }
                // Le sveglie ricorrenti restano attive
                return
            }
        }

        // Reached for every action the when block did not handle.
        val text = intent.getStringExtra("EXTRA_TEXT") ?: "Promemoria"
        val id = intent.getIntExtra("EXTRA_ID", 0)
        
        // A pre-warning only posts a notification. It does not start the ringing service or
        // reschedule anything.
        val isPreWarning = intent.getBooleanExtra("EXTRA_IS_PRE_WARNING", false)
        if (isPreWarning) {
            // The lead time defaults to 60 minutes when the extra is missing.
            val minutes = intent.getIntExtra("EXTRA_PRE_WARNING_MINUTES", 60)
            showPreWarningNotification(context, id, text, minutes)
            return
        }

        val recurrence = intent.getStringExtra("EXTRA_RECURRENCE")
        val isSnooze = intent.getBooleanExtra("EXTRA_IS_SNOOZE", false)
        val isEvent = intent.getBooleanExtra("EXTRA_IS_EVENT", false)
        
        // Avviamo il servizio foreground
        val serviceIntent = Intent(context, AlarmRingService::class.java).apply {
            this.action = "ACTION_START_ALARM"
            putExtra("EXTRA_TEXT", text)
            putExtra("EXTRA_ID", id)
            putExtra("EXTRA_RINGTONE", intent.getStringExtra("EXTRA_RINGTONE"))
            putExtra("EXTRA_RECURRENCE", recurrence)
            putExtra("EXTRA_IS_EVENT", isEvent)
        }
        
        // On Android O and later, a background start must use startForegroundService. The service
        // must then enter the foreground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }

        // Ripianificazione delle sveglie ricorrenti (non per snooze o eventi)
        if (!isSnooze && !isEvent && (recurrence == "EVERY_DAY" || recurrence == "CUSTOM")) {
            // Rescheduling happens only on a real ring of an EVERY_DAY or CUSTOM alarm, never on a
            // snooze or an event. The alarm is re-read, so one disabled in the meantime is not
            // re-armed.
            val pendingResult = goAsync()
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val dao = AppDatabase.getDatabase(context).appDao()
                    val alarm = dao.getAllAlarms().first().find { it.id == id }
                    if (alarm != null && alarm.isEnabled) {
                        AlarmScheduler.scheduleAlarm(context, alarm)
                    }
                } finally {
                    pendingResult.finish()
                }
            }
        }
    }

    /**
     * Posts the confirmation that a snooze was set. Tapping it opens MainActivity in a fresh task.
     */
    private fun showSnoozedNotification(context: Context, id: Int, text: String) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "promemoria_dismissed_channel"
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every call. Creating a channel whose id already exists does not add a
            // second channel.
            val channel = NotificationChannel(channelId, "Sveglie Passate", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        val openIntent = Intent(context, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }
        // Request code id with the same open intent gives this and the pre-warning notification
        // the same PendingIntent, with FLAG_UPDATE_CURRENT.
        val openPending = PendingIntent.getActivity(context, id, openIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("Sveglia posticipata: $text")
            .setContentText("La sveglia suonerà di nuovo tra 5 minuti.")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(openPending)
            .setAutoCancel(true)

        // Posted under id + 4000, which is the id the dismiss branch cancels.
        notificationManager.notify(id + 4000, builder.build())
    }

    private fun showPreWarningNotification(context: Context, id: Int, text: String, minutes: Int) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "promemoria_prewarning_channel"
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "Preavvisi", NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        val openIntent = Intent(context, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }
        val openPending = PendingIntent.getActivity(context, id, openIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // Days are checked first because any multiple of 1440 is also a multiple of 60. For
        // example, 1440 gives "1 giorni", 120 gives "2 ore", 90 gives "90 minuti", and 0 gives "0
        // giorni".
        val timeText = when {
            minutes % (24 * 60) == 0 -> "${minutes / (24 * 60)} giorni"
            minutes % 60 == 0 -> "${minutes / 60} ore"
            else -> "$minutes minuti"
        }

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("Tra poco: $text")
            .setContentText("L'evento inizia tra circa $timeText.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(openPending)
            .setAutoCancel(true)

        // Uses id + 3000, so a pre-warning never replaces or is cancelled with the snooze
        // confirmation at id + 4000.
        notificationManager.notify(id + 3000, builder.build())
    }
}
