/*
 * Calls PushService's message and token callbacks directly, on a service built by Robolectric.
 * Notifications are read back from the shadow NotificationManager, and tokens from the Firestore
 * store entry of the signed-in user.
 */
package app.lowercase

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import app.lowercase.data.PushService
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val service = Robolectric.buildService(PushService::class.java).create().get()
    /**
     * A getter, so each read returns the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Builds a data-only RemoteMessage from key/value pairs.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("lowercase").apply { data.forEach { addData(it.first, it.second) } }.build())

    @Test
    fun aPushShowsANotificationOnlyWithABodyAndPermission() {
        push("body" to "Dan sent a message")
        // Without POST_NOTIFICATIONS granted, nothing is posted.
        assertEquals(0, notifications.size)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("title" to "Dan", "body" to "Can we swap?")
        push("body" to "Dan sent a message")
        push("title" to "No body")
        // Of the three pushes made after the grant, only the two with a body post a notification.
        assertEquals(2, notifications.size)
        val titles = notifications.map { shadowOf(it).contentTitle.toString() to it.channelId }
        // The push with no title is titled lowercase, and both notifications use the messages
        // channel.
        assertEquals(setOf("Dan" to "messages", "lowercase" to "messages"), titles.toSet())
    }

    @Suppress("DEPRECATION")
    @Test
    fun aNewTokenIsSavedOnceForTheSignedInUser() {
        val auth = FirebaseAuth.getInstance(FirebaseApp.getInstance())
        // Reuses the signed-in user if there is one, else signs in anonymously.
        val uid = (auth.currentUser ?: auth.signInAnonymously().result.user!!).uid
        service.onNewToken("token-1")
        // The same token twice must still leave a single entry.
        service.onNewToken("token-1")
        // Runs the queued main-looper work, so the token write lands before the read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("token-1"), FirebaseFirestore.getInstance(FirebaseApp.getInstance()).store.get("users/$uid")!!["fcmTokens"])
    }
}
