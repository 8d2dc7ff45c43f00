/*
 * Tests MainActivity under Robolectric, each test on a freshly set-up activity from start(). The
 * activity is driven as the page would drive it: URLs are passed to the WebView's client as taps,
 * and addEvent and onRequestPermissionsResult are called directly. Results are read back from
 * Robolectric shadows, namely the started-activity queue, the last permission request, recorded
 * content inserts, toasts and the WebView's last loaded URL. Permissions granted on the
 * application shadow before a tap switch the app from asking to acting. The home-page update is
 * seen only through what the app prints, so finishPage captures standard output.
 */
package com.garvomex.TPR

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    /**
     * Fields are title, month/day/year date, start time and end time, which the tests expect as 24
     * December 2026 from 09:30 to 10:45 in the default time zone.
     */
    private val meeting = "app://event:Meeting,12/24/2026,09:30,10:45"

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    }

    /**
     * Returns the client's answer; the tests expect true when the app handles a site link itself.
     */
    private fun tap(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)

    // The next activity the app started, past the permission screens that Robolectric records too.
    private fun started(): Intent? = generateSequence { shadowOf(activity).nextStartedActivity }
        .firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

    /**
     * Grants on the application shadow, so checks made by this activity and by activities built
     * later both see the permission.
     */
    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /**
     * Inserts recorded by the application's content resolver; assertions rely on the list being
     * empty when each test starts.
     */
    private fun inserts() = shadowOf(RuntimeEnvironment.getApplication().contentResolver).insertStatements

    // What the app prints once the page has finished, waiting for the update request it started to end.
    private fun finishPage(url: String): String {
        val printed = ByteArrayOutputStream()
        val console = System.out
        // Autoflush makes each println reach the buffer at once, so the wait loop below sees it
        // without a flush.
        System.setOut(PrintStream(printed, true))
        try {
            shadowOf(webView).webViewClient.onPageFinished(webView, url)
            // The update request ends outside this thread, so the loop waits while "User ID" is
            // printed but "update_oracle2" is not yet, for at most 20 seconds. Output without
            // "User ID", such as another site or a bad format, skips the wait entirely.
            val deadline = System.currentTimeMillis() + 20_000
            while (printed.toString().contains("User ID") && !printed.toString().contains("update_oracle2") &&
                System.currentTimeMillis() < deadline) Thread.sleep(50)
        } finally {
            // Restored in finally so an exception from the page handler does not leave later test
            // output captured.
            System.setOut(console)
        }
        return printed.toString()
    }

    @Test
    fun startLoadsTheSiteWithJavaScriptAndAsksForNotifications() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertEquals("https://app.example/p/smo.v1?t=ANDROID:136555707::::", shadowOf(webView).lastLoadedUrl)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)

        // Once notifications are granted, a second activity set up afterwards asks for nothing, so
        // lastRequestedPermission stays null.
        grant(Manifest.permission.POST_NOTIFICATIONS)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(again).lastRequestedPermission)
    }

    @Test
    fun linkLoadsInTheSameWebView() {
        assertTrue(tap("https://app.example/p/next"))
        assertEquals("https://app.example/p/next", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun popupLinkOpensThePopupFromTheSiteOnly() {
        tap("app://popup:example.org/help")
        val intent = started()!!
        assertEquals(PopupWebViewActivity::class.java.name, intent.component!!.className)
        assertEquals("https://example.org/help", intent.getStringExtra("url"))

        // After a tap on another site, the same popup link starts nothing; the popup opens only
        // while the app's own site is shown.
        tap("https://other.example/page")
        tap("app://popup:example.org/help")
        assertNull(started())
    }

    @Test
    fun callLinkAsksForThePermissionThenCalls() {
        tap("app://call:5551234")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CALL_PHONE), request.requestedPermissions)
        // Without CALL_PHONE the first tap only asks, with request code 1. After the grant the
        // same link starts ACTION_CALL on tel:5551234.
        assertNull(started())

        grant(Manifest.permission.CALL_PHONE)
        tap("app://call:5551234")
        val intent = started()!!
        assertEquals(Intent.ACTION_CALL, intent.action)
        assertEquals("tel:5551234", intent.dataString)
    }

    @Test
    fun eventLinkOpensTheCalendarEditor() {
        tap(meeting)
        val intent = started()!!
        assertEquals(Intent.ACTION_EDIT, intent.action)
        assertEquals("vnd.android.cursor.item/event", intent.type)
        // GregorianCalendar uses the default time zone and a zero-based month, hence
        // Calendar.DECEMBER rather than 12.
        assertEquals(GregorianCalendar(2026, Calendar.DECEMBER, 24, 9, 30).timeInMillis,
            intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(GregorianCalendar(2026, Calendar.DECEMBER, 24, 10, 45).timeInMillis,
            intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        assertEquals("Meeting", intent.getStringExtra(Events.TITLE))

        // A link missing its end time starts no editor.
        tap("app://event:Meeting,12/24/2026,09:30")
        assertNull(started())
    }

    private fun assertMeetingInserted() {
        // single() fails on zero or on several inserts, so an event added after a permission
        // answer must be inserted exactly once.
        val insert = inserts().single()
        assertEquals(Events.CONTENT_URI, insert.uri)
        val values: ContentValues = insert.contentValues
        assertEquals("Meeting", values.getAsString(Events.TITLE))
        // addEvent keeps the seconds of the current time, so only the minute is compared.
        assertEquals(GregorianCalendar(2026, Calendar.DECEMBER, 24, 9, 30).timeInMillis / 60_000,
            values.getAsLong(Events.DTSTART) / 60_000)
        assertEquals(GregorianCalendar(2026, Calendar.DECEMBER, 24, 10, 45).timeInMillis / 60_000,
            values.getAsLong(Events.DTEND) / 60_000)
        assertEquals(1, values.getAsInteger(Events.CALENDAR_ID))
        assertEquals(TimeZone.getDefault().id, values.getAsString(Events.EVENT_TIMEZONE))
        assertEquals("Meeting Added to Calendar", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun addEventInsertsWithCalendarPermission() {
        grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        activity.addEvent(meeting)
        assertMeetingInserted()
    }

    @Test
    fun addEventHoldsTheEventUntilCalendarPermissionIsGranted() {
        // Without calendar permission addEvent asks with code 42 and inserts nothing; the event is
        // kept until a granted answer for code 42 arrives.
        activity.addEvent(meeting)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(42, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
            request.requestedPermissions)
        assertTrue(inserts().isEmpty())

        grant(*request.requestedPermissions)
        val toasts = ShadowToast.shownToastCount()
        activity.onRequestPermissionsResult(42, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertMeetingInserted()
        // Exactly one new toast: the answer inserts the held event once and shows its message
        // once.
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
    }

    @Test
    fun permissionAnswersTakeTheirOwnBranch() {
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)
        // Notification answers of either kind and a granted call answer show no toast and insert
        // no event; only a denied call answer toasts.
        activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.POST_NOTIFICATIONS), granted)
        activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.POST_NOTIFICATIONS), denied)
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CALL_PHONE), granted)
        assertEquals(0, ShadowToast.shownToastCount())
        assertTrue(inserts().isEmpty())

        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CALL_PHONE), denied)
        assertEquals("Permission denied to make a call", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun homePageSendsTheUpdateFromTheSiteOnly() {
        // commit() writes synchronously, so the token is stored before the page finishes. "tok 1"
        // checks that the space is sent as %20. HOME:12:34 traces to siteid=12 and userid=34.
        activity.getSharedPreferences("my_preferences", Context.MODE_PRIVATE).edit().putString("token", "tok 1").commit()
        assertTrue(finishPage("https://app.example/p/home?x=HOME:12:34").contains(
            "URL: https://app.example/p/xs.update_oracle2?device=tok%201&os=ANDROID&siteid=12&userid=34\n"))

        // HOME:12 has no user part, so an error is printed and no request is made.
        val missingUser = finishPage("https://app.example/p/home?x=HOME:12")
        assertTrue(missingUser.contains("Invalid format: Missing site ID or user ID"))
        assertFalse(missingUser.contains("update_oracle2"))
        // Another host prints nothing at all, which also means finishPage does not wait.
        assertEquals("", finishPage("https://other.example/p/home?x=HOME:12:34"))
    }

    @Test
    fun newPushTokenIsSentWithTheHomeUpdate() {
        // The service stores a new token in the same "my_preferences" file under "token", and the
        // next home update sends it as device.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("tok2")
        val preferences = activity.getSharedPreferences("my_preferences", Context.MODE_PRIVATE)
        assertEquals("tok2", preferences.getString("token", null))
        assertTrue(finishPage("https://app.example/p/home?x=HOME:12:34").contains("?device=tok2&"))
    }
}
