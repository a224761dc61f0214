package com.cyderel.spirefit.activities

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import com.cyderel.spirefit.components.Core
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko._WebView
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.matchParent

/**
 * Shows the Terms of Service page in a themed WebView below the scrolling header.
 */
class TosActivity : ScrollingSpireFitActivity() {

    override val primaryHeaderText: String?
        get() = "Terms of Service"

    override val secondaryHeaderText: String?
        get() = "Here's the fine print"

    override val contentCreator: (_LinearLayout) -> Unit
        get() = {
            val web = _WebView(it.context).apply {

                // Set the visibility to gone so the user doesn't see a blank white screen if we have an issue.
                visibility = View.GONE

                // Match the background of the webpage to the theme.
                backgroundColor = Core.theme.backgroundGradientStart

                // Enable javascript so we can inject our custom CSS.
                settings.javaScriptEnabled = true

                // Set the callback that injects the proper CSS.
                webViewClient = object : WebViewClient() {

                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)

                        // Runs once the page has loaded, making the body text white against the
                        // theme-coloured background.
                        view?.loadUrl("javascript:document.body.style.setProperty(\"color\", \"white\");")
                        // The view stays hidden until a page finishes, so a page that fails to
                        // finish is never shown.
                        view?.visibility = View.VISIBLE
                    }
                }

                // The page is loaded each time the content creator runs.
                loadUrl("https://fitness-app.example/pages/terms")
            }
            AnkoInternals.addView(it, web)
            web.layoutParams = LinearLayout.LayoutParams(matchParent, matchParent)

        }
}
