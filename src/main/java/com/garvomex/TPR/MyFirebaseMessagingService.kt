/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming message is logged and, when it has a
 * notification payload, shown as a system notification. Each new registration token is stored
 * under "token" in "my_preferences", where MainActivity reads it for its update request.
 */
package com.garvomex.TPR

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    private val TAG = "MyFirebaseMessagingService" // Log tag

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.from)
        // notification is null for data-only messages, which show no notification.
        Log.d(TAG, "From: " + remoteMessage.notification?.title)
        Log.d(TAG, "From: " + remoteMessage.notification?.body)
        Log.d(TAG, "From: " + remoteMessage.notification)
        // The data payload is logged but never shown.
        Log.d(TAG, "From: " + remoteMessage.data)

        // Show the received notification
        if (remoteMessage.notification != null) showNotification(
            remoteMessage.notification?.title,
            remoteMessage.notification?.body
        )
    }

    /**
     * A newer token replaces the stored one, so MainActivity always sends the latest one.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // This method is called when a new token is generated
        sendRegistrationToServer(token)
    }

    private fun sendRegistrationToServer(token: String) {
        // Store the token locally
        Log.e("TOKEN", "New token received")
        saveToSharedPreferences(token)
    }
    /**
     * apply writes to disk in the background, but the new value can be read from the preferences
     * at once.
     */
    private fun saveToSharedPreferences(value: String) {
        val sharedPreferences = getSharedPreferences("my_preferences", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("token", value)
        editor.apply()
    }
    /**
     * Title and message may be null when the payload lacks them.
     */
    fun showNotification(title: String?, message: String?) {
        val notificationBuilder = NotificationCompat.Builder(this, "channel_id")
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setAutoCancel(true)

        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // From Android 8 on, a notification is shown only on a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so this call
            // is repeated on every notification.
            notificationManager.createNotificationChannel(
                NotificationChannel("channel_id", "Notifications", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // The id is always 0, so each new notification replaces the one before it.
        notificationManager.notify(0, notificationBuilder.build())
    }
}
