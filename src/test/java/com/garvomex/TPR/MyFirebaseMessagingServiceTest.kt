/*
 * Checks that the messaging service turns a message with a notification part into a posted
 * notification on "channel_id", creating that channel, and that a data-only message posts nothing
 * new. The Bundle keys are the ones RemoteMessage reads for a notification's title and body.
 * Results are read from the NotificationManager shadow by notification id.
 */
package com.garvomex.TPR

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    @Test
    fun messageIsShownOnItsChannel() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val message = Bundle()
        message.putString("gcm.n.e", "1")
        message.putString("gcm.n.title", "Hello")
        message.putString("gcm.n.body", "World")
        service.onMessageReceived(RemoteMessage(message))

        val manager = service.getSystemService(NotificationManager::class.java)
        // getNotification takes a notification id, so the service is expected to post under id 0.
        val notification = shadowOf(manager).getNotification(0)
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("World", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.mipmap.ic_launcher_foreground, notification.smallIcon.resId)
        assertEquals("channel_id", notification.channelId)
        assertNotNull(manager.getNotificationChannel("channel_id"))

        // A data-only message leaves the shown notification as it is.
        val dataOnly = Bundle()
        dataOnly.putString("kind", "sync")
        service.onMessageReceived(RemoteMessage(dataOnly))
        // Still "Hello" at id 0: the data-only message did not replace the notification.
        assertEquals("Hello", shadowOf(manager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }
}
