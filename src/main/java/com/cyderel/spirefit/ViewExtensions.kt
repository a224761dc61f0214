package com.cyderel.spirefit

import android.support.design.widget.TextInputEditText
import android.text.SpannableString
import android.text.Spanned
import android.view.KeyEvent
import android.view.ViewManager
import android.widget.EditText
import android.widget.TextView

import com.cyderel.spirefit.components.utilities.AnchorSpan
import com.cyderel.spirefit.components.utilities.SnippetBackgroundSpanShim
import com.cyderel.spirefit.views.OpenScrollView
import com.cyderel.spirefit.views.OpenSwipeRefreshLayout
import com.cyderel.spirefit.views.StatsBarChart

import org.jetbrains.anko.custom.ankoView

/**
 * The -1 passed to ankoView is the theme argument; these builders never apply a theme to the
 * created view.
 */
inline fun ViewManager.openScrollView(init: OpenScrollView.() -> Unit): OpenScrollView = ankoView({ OpenScrollView(it) }, -1, init)

inline fun ViewManager.openSwipeRefreshLayout(init: OpenSwipeRefreshLayout.() -> Unit): OpenSwipeRefreshLayout = ankoView({ OpenSwipeRefreshLayout(it) }, -1, init)

inline fun ViewManager.statsBarChart(init: StatsBarChart.() -> Unit): StatsBarChart = ankoView({ StatsBarChart(it) }, -1, init)

/**
 * Sets up an OnKeyListener that fires onEnterAction when the return/enter key is pressed
 */
fun EditText.onEnter(onEnterAction: (EditText) -> Unit) {
    // Any key with the enter key code counts; the action runs on key down only.
    setOnKeyListener { _, _, keyEvent ->
        if (keyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
            if (keyEvent.action == KeyEvent.ACTION_DOWN) onEnterAction(this@onEnter)
            // Returning true consumes the enter key, so no newline or default editor action
            // follows it.
            true
        } else {
            false
        }
    }
}

inline fun TextView.setUnderlinedText(content: CharSequence) {
    text = content
    val current = text

    if (current is SpannableString) {
        // Existing AnchorSpan spans are stripped first so a second call does not stack another
        // anchor on the same text.
        current.getSpans(0, text.length, AnchorSpan::class.java).forEach { current.removeSpan(it) }
    }

    // A new SpannableString is built from the current text, so spans other than AnchorSpan carry
    // over onto the result.
    val underlineSpannable = SpannableString(text)
    // INCLUSIVE_EXCLUSIVE extends both spans over text typed at the start but not at the end.
    underlineSpannable.setSpan(SnippetBackgroundSpanShim.create(), 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    underlineSpannable.setSpan(AnchorSpan.create(), 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

    setText(underlineSpannable)
}

inline fun ViewManager.textInputEditText(): TextInputEditText = ankoView({ TextInputEditText(it) }, -1, {})

/*  This is a workaround for what appears to be a bug within Anko, in which the text field in an inflated
    TextInputEditText is set only after the closure, which means setting it inside the closure is overridden.
 */
inline fun ViewManager.textInputEditText(init: TextInputEditText.() -> Unit): TextInputEditText = ankoView({ TextInputEditText(it) }, -1, {
    init()
    // Reassigning the text after init keeps the value set inside the closure from being
    // overwritten once the builder returns.
    text = text
})
