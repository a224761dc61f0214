/*
 * Shows the privacy policy page in a full-size web view inside the shared scrolling header layout,
 * supplying the header texts and the content builder that the base activity applies in onCreate.
 * The view stays hidden until the page finishes loading, then a script recolors the body text and
 * the view is shown.
 */
package com.cyderel.spirefit.activities

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.cyderel.spirefit.components.Core
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.webView

class PrivacyPolicyActivity : ScrollingSpireFitActivity() {
    override val primaryHeaderText = "Privacy Policy"
    override val secondaryHeaderText = "Here's the fine print"
    override val contentCreator: _LinearLayout.() -> Unit = {
        webView {
            visibility = View.GONE // made visible by the web client once the page has finished loading
            backgroundColor = Core.theme.backgroundGradientStart
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Runs as a script inside the loaded page, so it depends on the JavaScript
                    // setting enabled above.
                    view?.loadUrl("javascript:document.body.style.setProperty(\"color\", \"white\");")
                    view?.visibility = View.VISIBLE
                }
            }
            loadUrl("https://app.example/pages/privacy")
        }.lparams(matchParent, matchParent)
    }
}
