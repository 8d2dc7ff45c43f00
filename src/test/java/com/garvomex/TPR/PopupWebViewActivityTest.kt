/*
 * Starts PopupWebViewActivity with a "url" extra and checks that its WebView has JavaScript on and
 * loads that URL. A tapped link to any host is handled by the popup itself: the client returns
 * true and loads the link. The close button finishes the activity.
 */
package com.garvomex.TPR

import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PopupWebViewActivityTest {
    @Test
    fun popupLoadsItsUrlKeepsLinksAndCloses() {
        val intent = Intent(RuntimeEnvironment.getApplication(), PopupWebViewActivity::class.java)
            .putExtra("url", "https://example.org/help")
        val activity = Robolectric.buildActivity(PopupWebViewActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.popupWebView)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("https://example.org/help", shadowOf(webView).lastLoadedUrl)

        // The host differs from the starting one, so the popup keeps links from any site instead
        // of handing them out.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://other.example/next"))
        assertEquals("https://other.example/next", shadowOf(webView).lastLoadedUrl)

        activity.findViewById<Button>(R.id.closeButton).performClick()
        assertTrue(activity.isFinishing)
    }
}
