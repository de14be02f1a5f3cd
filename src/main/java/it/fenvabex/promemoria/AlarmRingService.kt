package it.fenvabex.promemoria

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Foreground service that rings an alarm or event until AlarmReceiver's snooze or dismiss sends
 * ACTION_STOP_SERVICE.
 */
class AlarmRingService : Service() {
    private var mediaPlayer: MediaPlayer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "ACTION_START_ALARM" -> {
                // Foreground at once: AlarmReceiver started us with startForegroundService.
                ServiceCompat.startForeground(
                    this, NOTIFICATION_ID, buildNotification(intent),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0
                )
                startRinging(intent.getStringExtra("EXTRA_RINGTONE"))
            }
            "ACTION_STOP_SERVICE" -> {
                stopRinging()
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopRinging()
        super.onDestroy()
    }

    private fun startRinging(ringtone: String?) {
        stopRinging()
        val uri = ringtone?.let(Uri::parse) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        val player = MediaPlayer()
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            player.setDataSource(this, uri)
            player.isLooping = true
            player.prepare()
            player.start()
            mediaPlayer = player
        } catch (e: Exception) {
            e.printStackTrace()
            player.release()
        }
    }

    private fun stopRinging() {
        mediaPlayer?.let {
            if (it.isPlaying) it.stop()
            it.release()
        }
        mediaPlayer = null
    }

    private fun buildNotification(intent: Intent): Notification {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Sveglie", NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }
        val id = intent.getIntExtra("EXTRA_ID", 0)
        val text = intent.getStringExtra("EXTRA_TEXT") ?: "Promemoria"

        val openIntent = Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }
        val openPending = PendingIntent.getActivity(this, id, openIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // Snooze and dismiss go back to AlarmReceiver with the extras its branches read.
        fun receiverAction(action: String) = PendingIntent.getBroadcast(
            this, id,
            Intent(this, AlarmReceiver::class.java).apply {
                this.action = action
                putExtra("EXTRA_ID", id)
                putExtra("EXTRA_TEXT", text)
                putExtra("EXTRA_RINGTONE", intent.getStringExtra("EXTRA_RINGTONE"))
                putExtra("EXTRA_IS_EVENT", intent.getBooleanExtra("EXTRA_IS_EVENT", false))
                putExtra("EXTRA_RECURRENCE", intent.getStringExtra("EXTRA_RECURRENCE"))
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(text)
            .setContentText("Sveglia in corso")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(true)
            .setContentIntent(openPending)
            .addAction(0, "Posticipa", receiverAction("ACTION_SNOOZE"))
            .addAction(0, "Spegni", receiverAction("ACTION_DISMISS"))
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "promemoria_alarm_channel"
        private const val NOTIFICATION_ID = 2000
    }
}
