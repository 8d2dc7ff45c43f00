package com.garvomex.TPR

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class PopupWebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This setting applies to every WebView in the process, not only this one, so it is on only
        // in a debuggable build.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

        setContentView(R.layout.activity_popup_webview)

        val myWebView = findViewById<WebView>(R.id.popupWebView)

     // Enable JavaScript
        myWebView.settings.javaScriptEnabled = true

        val closeBtn = findViewById<Button>(R.id.closeButton)

        val url = intent.getStringExtra("url")


     // Override URL loading behavior
        myWebView.webViewClient = object : WebViewClient() {
            // Unlike MainActivity, any URL is loaded here with no host check, and navigation stays
            // in this view.
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                url?.let { myWebView.loadUrl(it) }
                return true
            }
        }

     // Clear cache and load URL
        myWebView.clearCache(true)
        // A missing "url" extra loads an empty string.
        myWebView.loadUrl(url?:"")

     // Add click listener to close button
        closeBtn.setOnClickListener { finish() }
    }
}
