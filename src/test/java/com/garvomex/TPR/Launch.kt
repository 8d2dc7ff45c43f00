/*
 * Drives MainActivity under Robolectric by hand, feeding each given link to the WebView's client
 * and printing what the app does in reply. Each pass of the loop empties the activity's queue of
 * started intents. Permission screens are answered by granting everything asked and returning the
 * result, and other intents are printed with their data, type and extras. The loop keeps the last
 * page URL and toast count across passes, so a toast or a load is printed only when it is new
 * since the previous link.
 */
package com.garvomex.TPR

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// The start example, not run by `mvn test`: Robolectric starts MainActivity as Android's launcher would,
// then each link of -Dlinks="..." is handed to the WebView's own client as a tap on its page would.
// Run: mvn -q test -Dtest=Launch -Dlinks="app://call:5551234 app://popup:example.org/help"
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        // setup() runs create, start and resume, so the page load and any startup permission
        // request have already happened when the loop begins.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shadow = shadowOf(activity)
        // The cast assumes the content frame's first child is the WebView; it throws if the
        // activity sets any other view first.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        var page = shadowOf(webView).lastLoadedUrl
        var toasts = 0
        println("MainActivity started; its WebView loads $page")
        // The leading empty string adds a first pass with no tap, so what startup queued is
        // reported before any link. Doubled spaces in the property leave empty pieces, which the
        // filter drops.
        for (link in listOf("") + System.getProperty("links", "").split(" ").filter { it.isNotEmpty() }) {
            if (link.isNotEmpty()) {
                println("Tapped $link")
                shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link)
            }
            // nextStartedActivity pops one intent per call and returns null when the queue is
            // empty, which ends the sequence; so each pass handles every intent queued since the
            // one before.
            generateSequence { shadow.nextStartedActivity }.toList().forEach { intent ->
                if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                    // The system's permission screen: the user allows what is asked.
                    val asked = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                    println("  asked ${asked.joinToString()} with code ${shadow.lastRequestedPermission.requestCode}; allowed")
                    // Granting before the result is sent makes later permission checks in the app
                    // pass, as they would after a real grant.
                    shadowOf(activity.application).grantPermissions(*asked)
                    // IntArray(asked.size) is filled with zeros, which equal PERMISSION_GRANTED,
                    // so every asked permission is reported as allowed.
                    shadow.receiveResult(intent, Activity.RESULT_OK, Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size)))
                } else {
                    // An intent without extras prints as extras={}.
                    val extras = intent.extras?.let { e -> e.keySet().joinToString { "$it=${e.get(it)}" } } ?: ""
                    println("  started ${intent.component?.className ?: intent.action} data=${intent.dataString} " +
                        "type=${intent.type} extras={$extras}")
                }
            }
            // Comparing with the last seen count prints only the latest toast of a pass, even if
            // the tap showed several.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("  toasted ${ShadowToast.getTextOfLatestToast()}")
            }
            if (shadowOf(webView).lastLoadedUrl != page) {
                page = shadowOf(webView).lastLoadedUrl
                println("  loaded $page")
            }
        }
    }
}
