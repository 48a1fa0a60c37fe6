/*
 * Builds and posts the app's notifications on two channels: a low-importance channel for the
 * ongoing Shop Mode notice and a high-importance channel for printer alerts. Both builders call
 * createChannels first, so the channel each one names exists before the notification is built or
 * posted. The Shop Mode notice carries a close action that sends ShopService its go-offline
 * action. Alerts share one fixed ID, so each new alert replaces the last. enabled checks the
 * app-level switch and, from API 33, the runtime permission.
 */
package com.elnetia.mopshop.work

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.elnetia.mopshop.R
import com.elnetia.mopshop.str

/** The Shop Mode notice and the printer alerts, each on its own channel. */
object Notifications {
    /**
     * Channel IDs must match the ones registered in createChannels, since each builder names its
     * channel by this string.
     */
    private const val SERVICE_CHANNEL = "shop_service"
    private const val ALERT_CHANNEL = "printer_alerts"
    /**
     * Every alert posts under this one ID, so notify replaces whichever alert is showing instead
     * of stacking a new one.
     */
    private const val ALERT_ID = 1002

    /** Notifications are allowed, and from API 33 the runtime permission is granted. */
    fun enabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    /** The shop-open foreground notice, with its "close shop" action. */
    fun serviceNotification(context: Context, title: String, body: String): Notification {
        createChannels(context)
        // With request code 0 and FLAG_UPDATE_CURRENT, each call gets the same PendingIntent back,
        // updated with this intent's extras, rather than a new one.
        val close = PendingIntent.getForegroundService(
            context, 0,
            Intent(context, ShopService::class.java).setAction(ShopService.ACTION_GO_OFFLINE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // setOngoing keeps the notice from being swiped away while the shop is open, and
        // setOnlyAlertOnce keeps later updates with a new title or body silent.
        return NotificationCompat.Builder(context, SERVICE_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_shop)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, context.str(R.string.notif_close_shop), close)
            .build()
    }

    /** A printer alert; a newer alert replaces the previous one. A refused post is ignored. */
    fun alert(context: Context, title: String, body: String) {
        createChannels(context)
        val notification = NotificationCompat.Builder(context, ALERT_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_alert)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // Posting without the API 33 permission can throw, and runCatching drops the alert instead
        // of failing the caller.
        runCatching { NotificationManagerCompat.from(context).notify(ALERT_ID, notification) }
    }

    /** The system screen with this app's notification settings. */
    fun settingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)

    /**
     * Creating a channel whose ID already exists does not reset the user's settings for it, so
     * this is called before every build.
     */
    private fun createChannels(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(SERVICE_CHANNEL, context.str(R.string.service_channel_name), NotificationManager.IMPORTANCE_LOW)
                .apply { description = context.str(R.string.service_channel_desc) },
        )
        manager.createNotificationChannel(
            NotificationChannel(ALERT_CHANNEL, context.str(R.string.alert_channel_name), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = context.str(R.string.alert_channel_desc) },
        )
    }
}
