/*
 * Keeps an upload visible as a foreground service whose only job is its notification. start sets
 * the shared running flag, creates the low-importance channel and starts the service. The service
 * then posts the 0 % notification with the data-sync type. While running is true, updateProgress
 * replaces that notification. stop clears the flag before stopping the service and cancelling the
 * notification. The flag lives in the companion, so all three calls share it whatever context they
 * are given.
 */
package cz.calrovio.uncut.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Keeps the process alive while an upload runs; its notification shows the upload's progress.
 */
class UploadForegroundService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground must follow startForegroundService promptly; START_NOT_STICKY means the
        // system does not restart the service if it kills it.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, buildNotification(this, 0, ""),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "upload_progress"
        /**
         * One id for startForeground, notify and cancel, so each progress update replaces the same
         * notification.
         */
        const val NOTIFICATION_ID = 1

        /** Progress reports still queued after [stop] must not bring the notification back. */
        @Volatile private var running = false

        fun start(context: Context) {
            running = true
            createChannel(context)
            ContextCompat.startForegroundService(context, Intent(context, UploadForegroundService::class.java))
        }

        fun stop(context: Context) {
            // Cleared before the service stops, so an updateProgress arriving after this line
            // returns early instead of posting again.
            running = false
            context.stopService(Intent(context, UploadForegroundService::class.java))
            manager(context).cancel(NOTIFICATION_ID)
        }

        /** Replaces the running notification with one at [percent] % and [speedText]. */
        fun updateProgress(context: Context, percent: Int, speedText: String) {
            if (!running) return
            manager(context).notify(NOTIFICATION_ID, buildNotification(context, percent, speedText))
        }

        private fun manager(context: Context) =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        private fun createChannel(context: Context) {
            // Creating an existing channel again changes nothing, so each start can call this.
            manager(context).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Průběh nahrávání", NotificationManager.IMPORTANCE_LOW)
            )
        }

        /**
         * Max 100 with percent gives a determinate bar; ongoing keeps it from being swiped away
         * and onlyAlertOnce keeps repeated updates silent.
         */
        private fun buildNotification(context: Context, percent: Int, speedText: String): Notification =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("Nahrávání… $percent %")
                .setContentText(speedText)
                .setProgress(100, percent, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()
    }
}
