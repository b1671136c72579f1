/*
 * Turns incoming push messages into local notifications and hands registration-token changes to
 * the application's graph. For each received message, the title and body come from the
 * notification payload first and then from the data map. show then builds a notification on the
 * messages channel that opens MainActivity when tapped. createChannel registers that channel. On
 * Android O and later, notifications posted to a channel that was never registered are not
 * displayed.
 */
package app.lowercase.data

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import app.lowercase.LowercaseApp
import app.lowercase.MainActivity
import app.lowercase.R

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Push delivery: forwards registration token rotation to the app graph and
 * renders visible notifications locally.
 */
class PushService : FirebaseMessagingService() {
    @Deprecated("The server sends to registration tokens (users/{uid}.fcmTokens), so token rotation still matters.")
    override fun onNewToken(token: String) {
        (application as LowercaseApp).graph.onPushToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val title = message.notification?.title
            ?: message.data["title"] ?: getString(R.string.app_name)
        // A message with no body in either place is dropped without a notification, while a
        // missing title falls back to the app name.
        val body = message.notification?.body ?: message.data["body"] ?: return
        show(this, title, body)
    }

    companion object {
        const val CHANNEL_MESSAGES = "messages"

        fun createChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_MESSAGES,
                    context.getString(R.string.notification_channel_messages),
                    NotificationManager.IMPORTANCE_DEFAULT,
                )
                context.getSystemService(NotificationManager::class.java)
                    ?.createNotificationChannel(channel)
            }
        }

        fun show(context: Context, title: String, body: String) {
            // On Android 13 and later, show returns silently when the notification permission is
            // not granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent. FLAG_IMMUTABLE is required when targeting Android 12 and later.
            val open = PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            // The id is the body's hash, so a later message with the same body replaces the
            // earlier notification instead of stacking beside it.
            NotificationManagerCompat.from(context).notify(body.hashCode(), notification)
        }
    }
}
