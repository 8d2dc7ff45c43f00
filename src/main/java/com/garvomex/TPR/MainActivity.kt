package com.garvomex.TPR

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    /**
     * Title of the event held in cvPermission, shown in the toast after a late insert.
     */
    var eventName: String? = null
    /**
     * Column values of an event waiting for calendar permission; the code-42 branch of
     * onRequestPermissionsResult inserts them as they are.
     */
    var cvPermission: ContentValues? = null
    /**
     * Request code for the calendar permissions; it is matched before the notification branch, so
     * it has to differ from 1 and 1001.
     */
    val callbackId = 42
  // Constants for permission requests
  companion object {
    private const val REQUEST_CALL_PHONE = 1
    private const val PERMISSIONS_REQUEST_WRITE_CALENDAR = 1
    private const val PERMISSIONS_REQUEST_READ_CALENDAR = 2
    private const val PERMISSIONS_REQUEST_CALL_PHONE = 3
    private val PERMISSIONS_CALENDAR = arrayOf(Manifest.permission.WRITE_CALENDAR)
    /**
     * Any result for this code ends in its own branch, so a denied notification permission shows
     * no toast.
     */
    private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1001
  }

  // Handle permission request results
  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    // The first branch that matches wins. Any other code, or a denied or empty result, reaches the
    // "call" toast in the else branch.
    when {

      // Call permission granted, nothing more to do
      requestCode == REQUEST_CALL_PHONE && grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED -> {
      }

      // Handle the calendar permissions that addEvent asks with callbackId
      requestCode == callbackId && grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED -> {
        Log.d("permission granted", "permission granted")
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR)

        // Insert event into calendar
        val uri = applicationContext.contentResolver.insert(Events.CONTENT_URI, cvPermission)
        // The last path segment of the inserted row's URI is its id, so a URI ending in "/57"
        // gives 57. Nothing in this method catches a null here.
        val eventID = uri!!.lastPathSegment!!.toLong()
        Log.v("eventID", eventID.toString())

        // Show success toast
        Toast.makeText(this, eventName + " Added to Calendar", Toast.LENGTH_LONG).show()
      }
      // Granted or denied, this branch takes no action.
      requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE -> {
        if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Do nothing
        }
      }
      else -> Toast.makeText(
        this,
        "Permission denied to make a call",
        Toast.LENGTH_SHORT
      ).show()
    }
  }

  // Check notification permission for API 26 and above
    fun checkNotificationPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Asks only while the permission is denied; the answer returns with code 1001.
            val permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            if (permissionStatus == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQUEST_CODE)
            }
        }
    }


  // Initialize the activity
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

      // Check notification permission for API 26 and above
    checkNotificationPermission(this)
          // Initialize WebView
          val myWebView = WebView(this)
          val webSettings = myWebView.settings
          // Scripts on the loaded pages run only with this setting on.
          webSettings.javaScriptEnabled = true

          // Override URL loading behavior
          myWebView.webViewClient = object : WebViewClient() {
              override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                  try {
                      // Handle URLs starting with "app://"
                      if (url?.startsWith("app://") == true) {
                          // Only pages served by the app's own site may use app:// links
                          if (!isAppOrigin(view.url)) {
                              return true
                          }
                          // Handle popup URLs
                          if (url.startsWith("app://popup:")) {
                              val urlParameter =
                                  url.removePrefix("app://popup:")
                              openPopupWebView(urlParameter)
                          } else if (url.startsWith("app://call:")) {
                              // Handle call URLs
                              val urlParameter =
                                  url.removePrefix("app://call:")
                              callPhone(urlParameter)
                          } else if (url.startsWith("app://event")) {
                              // Handle event URLs
                              val urlParameter =
                                  url.removePrefix("app://event:")
                              // The remainder has the form title,MM/dd/yyyy,HH:mm,HH:mm, for
                              // example "Lunch,<date>,12:00,13:00".
                              addEventNew(urlParameter)
                          }
                          return true
                      } else {
                          // Load other URLs in the WebView
                          if (url != null) {
                              myWebView.loadUrl(url)
                          }
                          return true
                      }
                  } catch (e: Exception) {
                      // A failed action, such as an unparseable event date, is only logged.
                      Log.e("WebView", "Error loading URL: $url", e)
                  }
                  return true // Ensure the return statement is reached
              }

    // Handle URL loading completion
        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)

          // Check if URL contains =HOME: parameter
            if (url!!.contains("=HOME:") && isAppOrigin(url)) {
              // Get the cookie string
                val cookies = CookieManager.getInstance().getCookie(url)

            // Get the parameter from the URL
                val parameterStartIndex = url.indexOf("=HOME:") + "=HOME:".length
                // Takes everything after the first "=HOME:". For "...=HOME:12:34" the value is
                // "12:34", which gives siteID "12" and userId "34". Parts after the second one are
                // ignored.
                val parameterValue = url.substring(parameterStartIndex)

            // Split the parameter into site ID and user ID
                val parts = parameterValue.split(":")
                // A value with no colon gives one part, and then only a message is printed.
                if (parts.size >= 2) {
                    val siteID = parts[0]
                    val userId = parts[1]
                    println("Site ID: $siteID")
                    println("User ID: $userId")
                  // Construct the new URL
                    val token = getSharedPreferences("my_preferences", Context.MODE_PRIVATE).getString("token", "")

                    // Each value is encoded, so a colon or ampersand in it cannot change the
                    // query.
                    val newUrl = "https://app.example/p/xs.update_oracle2?device=${Uri.encode(token)}&os=ANDROID&siteid=${Uri.encode(siteID)}&userid=${Uri.encode(userId)}"
                    callUrl(newUrl)
                } else {
                    println("Invalid format: Missing site ID or user ID")
                }
            }

                }
            }


          // Clear WebView cache
          myWebView.clearCache(true)

        setContentView(myWebView)
          // This is the first page load. The client above is already attached, so onPageFinished
          // also sees this page.
          myWebView.loadUrl("https://app.example/p/smo.v1?t=ANDROID:136555707::::")
    }

  fun callUrl(url: String) {
    // Android rejects network calls on the main thread, so the request runs on the IO dispatcher.
    // The coroutine is not tied to this activity's lifecycle, and its result is only printed.
    GlobalScope.launch(Dispatchers.IO) {
      val client = OkHttpClient()
      val request = Request.Builder()
        .url(url)
        .build()
      try {
        val response = client.newCall(request).execute()
        if (response.isSuccessful) {
          // Handle successful response if needed
          println("URL called successfully: $url")
        } else {
          // Handle unsuccessful response if needed
          println("Failed to call URL: $url")
        }
        // Closing the response releases its connection. If execute throws, no response exists to
        // close.
        response.close()
      } catch (e: IOException) {
        // Handle exceptions
        println("Error calling URL: $url")
        e.printStackTrace()
      }
    }
  }

    /**
     * A null URL is false. Only the https scheme with exactly this host passes, so http or a
     * subdomain is rejected.
     */
    private fun isAppOrigin(url: String?): Boolean {
        val uri = Uri.parse(url ?: return false)
        return uri.scheme == "https" && uri.host == "app.example"
    }

    private fun openPopupWebView(urlParameter: String) {
        var urlParameter = urlParameter
        // A bare host gets https, and an explicit http URL is kept as it is. PopupWebViewActivity
        // reads the result from the "url" extra.
        if (!urlParameter.startsWith("https://")  &&
            !urlParameter.startsWith("http://") ) {
            urlParameter = "https://$urlParameter"
        }
        val intent = Intent(this, PopupWebViewActivity::class.java)
        intent.putExtra("url", urlParameter)
        startActivity(intent)
    }
    private fun callPhone(phoneNumber: String) {
        try {
            // Without CALL_PHONE the method requests it and returns, and the number is dropped.
            // The code-1 branch of onRequestPermissionsResult places no call, so the link must be
            // tapped again.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CALL_PHONE)
                return
            }
            // ACTION_CALL dials at once, without the dialer's confirmation screen.
            val callIntent = Intent(Intent.ACTION_CALL)
            callIntent.setData(Uri.parse("tel:$phoneNumber"))
            startActivity(callIntent)
        } catch (e: Exception) {
            Log.e("MainActivity", "Failed to initiate call", e)
        }
    }

  // Add event to calendar
  fun addEvent(urlEvent: String) {

    // Log url event parameter
    Log.v("urlEvent", urlEvent)

    // Extract substring from url event parameter
    val substringUrl = urlEvent.substring(12)
    Log.v("urlEvent substring", substringUrl)

    // Extract substring from url event parameter
    val eventParts = urlEvent.substring(12).split(",".toRegex()).dropLastWhile { it.isEmpty() }
      .toTypedArray()

    // Split extracted substring into parts
    val dateParts = eventParts[1].split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    // A start of "09:30" splits into ["09", "30"].
    val startParts = eventParts[2].split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    val endParts = eventParts[3].split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

    // Log parts of the substring
    Log.v("s1[2]", dateParts[2])
    Log.v("s1[0]", dateParts[0])
    Log.v("s1[1]", dateParts[1])
    Log.v("s1[2]", startParts[0])
    Log.v("s2[2]", startParts[1])

    // Initialize calendar instances
    val startTime = Calendar.getInstance()

    // This is Calendar.set(year, month, day). The month is reduced by one because Calendar months
    // start at 0, so "03" becomes 2. Seconds and milliseconds keep the current time's values.
    startTime[dateParts[2].toInt(), dateParts[0].toInt() - 1] = dateParts[1].toInt()
    startTime[Calendar.HOUR_OF_DAY] = startParts[0].toInt()
    startTime[Calendar.MINUTE] = startParts[1].toInt()

    val endTime = Calendar.getInstance()

    // The end uses the same date. An end earlier than the start is not checked.
    endTime[dateParts[2].toInt(), dateParts[0].toInt() - 1] = dateParts[1].toInt()
    endTime[Calendar.HOUR_OF_DAY] = endParts[0].toInt()
    endTime[Calendar.MINUTE] = endParts[1].toInt()

    try {

      // Prepare content values for event
      val cvt = ContentValues()

      // Both instants are in the device's default zone, which matches EVENT_TIMEZONE below.
      cvt.put(Events.DTSTART, startTime.timeInMillis)
      cvt.put(Events.DTEND, endTime.timeInMillis)
      cvt.put(Events.TITLE, eventParts[0])
      // The event always goes to the calendar with id 1.
      cvt.put(Events.CALENDAR_ID, 1)
        cvt.put(Events.EVENT_TIMEZONE, Calendar.getInstance().timeZone.id)
        val timezone = Calendar.getInstance().timeZone.id
        println(timezone)
      // This requests both permissions with code 42 if either is missing. The calendar branch of
      // onRequestPermissionsResult inserts the held event when they are granted.
      checkPermission(callbackId, Manifest.permission.READ_CALENDAR,  Manifest.permission.WRITE_CALENDAR)
      // Check calendar permission
      if ((ContextCompat.checkSelfPermission(this,
          Manifest.permission.READ_CALENDAR
        ) != PackageManager.PERMISSION_GRANTED) && (
            ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_CALENDAR
        ) != PackageManager.PERMISSION_GRANTED)
      ) {
        // The event is parked only when both permissions are missing. If just one is missing, the
        // else branch inserts now, and a failure there goes to the catch below.
        cvPermission = cvt
        eventName = eventParts[0]
      }
      else {

        // Insert event into calendar
        val uri = applicationContext.contentResolver.insert(Events.CONTENT_URI, cvt)
        // Same row-id extraction as in the permission callback.
        val eventID = uri!!.lastPathSegment!!.toLong()
        Log.v("eventID", eventID.toString())
      }

      // Show success toast
      Toast.makeText(this, eventParts[0] + " Added to Calendar", Toast.LENGTH_SHORT).show()
    }

      // Catch exceptions
    catch (e: Exception) {

      // Print stack trace
      e.printStackTrace()
    }
  }



    /**
     * Splits the whole urlEvent on commas into title, date, start and end. A comma inside the
     * title gives more than four parts, and the event is then rejected. The substring(12) is only
     * logged, and it throws for input shorter than 12 characters. That exception and any
     * ParseException reach the catch in shouldOverrideUrlLoading.
     */
    @Throws(ParseException::class)
    fun addEventNew(urlEvent: String) {

        // Log url event parameter
        Log.v("urlEvent", urlEvent)

        // Extract substring from url event parameter
        val substringUrl = urlEvent.substring(12)
        Log.v("urlEvent substring", substringUrl)

        val parts = urlEvent.split(",")
        // Any other part count only prints a message.
        if (parts.size == 4) {
            val title = parts[0]
            val date = parts[1]
            val startTime = parts[2]
            val endTime = parts[3]

            println("Title: $title")
            println("Date: $date")
            println("Start Time: $startTime")
            println("End Time: $endTime")
            addEventToCalendar(this, title, date, startTime, endTime)
        } else {
            println("Invalid event string format")
        }

    }
    /**
     * Parses the date with MM/dd/yyyy and each time with HH:mm. It copies the date's year, month
     * and day onto each time, then opens a calendar app's edit screen with the values prefilled.
     * Nothing is inserted until the user saves, so no calendar permission is needed here.
     */
    @Throws(ParseException::class)
    fun addEventToCalendar(context: Context, title: String, date: String, startTime: String, endTime: String) {
        val calendar = Calendar.getInstance()
        calendar.time = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
            .parse(date) // Parse the date part
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        val startCalendar = Calendar.getInstance()
        // A time parsed alone falls on the epoch day, for example "09:30" on that day. The copies
        // below move it to the parsed date and keep hour 9 and minute 30.
        startCalendar.time = timeFormat.parse(startTime)
        startCalendar[Calendar.YEAR] = calendar[Calendar.YEAR]
        startCalendar[Calendar.MONTH] = calendar[Calendar.MONTH]
        startCalendar[Calendar.DAY_OF_MONTH] = calendar[Calendar.DAY_OF_MONTH]
        val endCalendar = Calendar.getInstance()
        endCalendar.time = timeFormat.parse(endTime)
        endCalendar[Calendar.YEAR] = calendar[Calendar.YEAR]
        endCalendar[Calendar.MONTH] = calendar[Calendar.MONTH]
        endCalendar[Calendar.DAY_OF_MONTH] = calendar[Calendar.DAY_OF_MONTH]
        // If no app handles this intent, startActivity throws ActivityNotFoundException.
        val intent = Intent(Intent.ACTION_EDIT)
        intent.type = "vnd.android.cursor.item/event"
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startCalendar.timeInMillis)
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endCalendar.timeInMillis)
        intent.putExtra(CalendarContract.Events.TITLE, title)
        startActivity(intent)
    }

  // Check if permissions are granted
  private fun checkPermission(
    callbackId: Int,
    vararg permissionsId: String
  ) {
    // The flag stays true only if every listed permission is granted. If any one is missing, the
    // whole list is requested, so with READ granted and WRITE denied both are asked under code 42.
    // An empty list requests nothing.
    var permissions = true

    // Iterate through permissions
    for (p in permissionsId) {
      permissions =
        permissions && ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED
    }

    // Request permissions if any is not granted
    if (!permissions) ActivityCompat.requestPermissions(
      this,
      permissionsId, callbackId
    )
  }

}
