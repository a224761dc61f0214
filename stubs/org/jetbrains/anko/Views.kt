// Stands in for Anko's layout DSL (org.jetbrains.anko, not served by any registry): the view builders.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Space
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toolbar
import org.jetbrains.anko.custom.ankoView

/**
 * Sets the text before running init, so a text set inside init replaces it; Anko's textView runs
 * init first and sets the text last, so there the argument wins.
 */
@PublishedApi internal inline fun <T : View> Context.contextView(factory: (Context) -> T, init: T.() -> Unit): T = factory(this).apply(init)

@PublishedApi internal inline fun <T : View> Activity.contentView(factory: (Context) -> T, init: T.() -> Unit): T = factory(this).apply(init).also { setContentView(it) }

inline fun ViewManager.view(init: View.() -> Unit = {}): View = ankoView(::View, 0, init)
inline fun ViewManager.space(init: Space.() -> Unit = {}): Space = ankoView(::Space, 0, init)
inline fun ViewManager.textView(text: CharSequence? = null, init: TextView.() -> Unit = {}): TextView = ankoView(::TextView, 0) {
    if (text != null) setText(text)
    init()
}
/**
 * Likewise sets the image before init, where Anko runs init first, and skips a resource of 0
 * rather than passing it to setImageResource.
 */
inline fun ViewManager.imageView(imageResource: Int = 0, init: ImageView.() -> Unit = {}): ImageView = ankoView(::ImageView, 0) {
    if (imageResource != 0) setImageResource(imageResource)
    init()
}
inline fun ViewManager.editText(init: EditText.() -> Unit = {}): EditText = ankoView(::EditText, 0, init)
inline fun ViewManager.switch(init: Switch.() -> Unit = {}): Switch = ankoView(::Switch, 0, init)
inline fun ViewManager.spinner(init: Spinner.() -> Unit = {}): Spinner = ankoView(::Spinner, 0, init)
inline fun ViewManager.radioGroup(init: RadioGroup.() -> Unit = {}): RadioGroup = ankoView(::RadioGroup, 0, init)
inline fun ViewManager.toolbar(init: Toolbar.() -> Unit = {}): Toolbar = ankoView(::Toolbar, 0, init)
inline fun ViewManager.webView(init: _WebView.() -> Unit = {}): _WebView = ankoView(::_WebView, 0, init)

inline fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit = {}): _LinearLayout = ankoView(::_LinearLayout, 0, init)
inline fun Context.linearLayout(init: _LinearLayout.() -> Unit = {}): _LinearLayout = contextView(::_LinearLayout, init)
inline fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit = {}): _LinearLayout = linearLayout { orientation = LinearLayout.VERTICAL; init() }
inline fun Context.verticalLayout(init: _LinearLayout.() -> Unit = {}): _LinearLayout = linearLayout { orientation = LinearLayout.VERTICAL; init() }
inline fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit = {}): _RelativeLayout = ankoView(::_RelativeLayout, 0, init)
inline fun Context.relativeLayout(init: _RelativeLayout.() -> Unit = {}): _RelativeLayout = contextView(::_RelativeLayout, init)
inline fun ViewManager.frameLayout(init: _FrameLayout.() -> Unit = {}): _FrameLayout = ankoView(::_FrameLayout, 0, init)
inline fun Context.frameLayout(init: _FrameLayout.() -> Unit = {}): _FrameLayout = contextView(::_FrameLayout, init)
inline fun ViewManager.scrollView(init: _ScrollView.() -> Unit = {}): _ScrollView = ankoView(::_ScrollView, 0, init)
inline fun Activity.scrollView(init: _ScrollView.() -> Unit = {}): _ScrollView = contentView(::_ScrollView, init)
inline fun ViewManager.horizontalScrollView(init: _HorizontalScrollView.() -> Unit = {}): _HorizontalScrollView = ankoView(::_HorizontalScrollView, 0, init)
