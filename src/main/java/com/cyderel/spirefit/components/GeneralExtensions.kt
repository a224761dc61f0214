/*
 * Gathers app-wide helpers that read display metrics through Core.appContext, convert between dp
 * and px, format strings, pull user-facing error text out of HTTP failures, style buttons and
 * shorten relative time strings. The bar-height properties have custom getters, so every read
 * recomputes the value from the current context and display instead of returning the stored 0.
 * navBarHeight is built on the two screen-size functions and compares the usable display size with
 * the real one. actionBarHeight and statusBarHeight fall back to 0 when the context is missing,
 * while the screen-size functions require it.
 */
package com.cyderel.spirefit.components

import android.content.Context
import android.graphics.Point
import android.graphics.Typeface
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import com.cyderel.spirefit.components.utilities.OpaqueButtonDrawable
import com.cyderel.spirefit.components.views.RoveBar

import java.util.Calendar
import java.util.TimeZone

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.textColor
import org.joda.time.DateTime
import org.json.JSONException
import org.json.JSONObject

import retrofit2.HttpException

import timber.log.Timber

var actionBarHeight: Int = 0
    get() {
        val tv = TypedValue()
        // Resolves the theme's actionBarSize attribute and converts it to pixels for the current
        // display. It returns 0 if the context is null or the attribute does not resolve.
        if (Core.appContext?.theme?.resolveAttribute(android.R.attr.actionBarSize, tv, true) ?: false)
            return TypedValue.complexToDimensionPixelSize(tv.data, Core.appContext?.resources?.displayMetrics)
        return 0
    }

var statusBarHeight: Int = 0
    get() {
        var result = 0
        // Looks up the platform's own status_bar_height dimension by name. An identifier of 0
        // means the lookup failed, so the result stays 0.
        val resourceId = Core.appContext?.resources?.getIdentifier("status_bar_height", "dimen", "android") ?: 0
        if (resourceId > 0) {
            result = Core.appContext?.resources?.getDimensionPixelSize(resourceId) ?: 0
        }
        return result
    }

/**
 * Gets the size of the navigation bar.
 */
var navBarHeight: Int = 0
    get() {
        val usableScreenSize = getAppUsableScreenSize()
        val realScreenSize = getRealScreenSize()

        // The bar height is only reported when usable width is at least real width; otherwise
        // this returns 0.
        if (usableScreenSize.x >= realScreenSize.x) {
            if (usableScreenSize.y < realScreenSize.y) {
                // Example: a real size of 1080x1920 and a usable size of 1080x1794 give a height
                // of 126.
                return realScreenSize.y - usableScreenSize.y
            }
        }

        return 0
    }

fun getAppUsableScreenSize(): Point {
    // Casting the null result to WindowManager throws, so Core.appContext must be set before this
    // is called.
    val windowManager = Core.appContext?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = windowManager.defaultDisplay
    val size = Point()
    display.getSize(size)
    return size
}

fun getRealScreenSize(): Point {
    val windowManager = Core.appContext?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = windowManager.defaultDisplay
    val size = Point()
    // getRealSize includes the area taken by system decorations, while getSize does not. The gap
    // between the two is what navBarHeight measures.
    display.getRealSize(size)
    return size
}

// Convert dip to px
fun toPx(dip: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip.toFloat(), Core.appContext?.resources?.displayMetrics).toInt()

// Convert px to dip
fun toDp(px: Int): Int = (px.toFloat() / (Core.appContext?.resources?.displayMetrics?.density ?: 1f)).toInt()

// Add TH to ordinal numbers
fun String.th(): String {
    val suffix = when {
        // Checks the last characters of the text. "21" becomes "21st", "11" becomes "11th", "112"
        // becomes "112th" and "23" becomes "23rd".
        endsWith("1") && !endsWith("11") -> "st"
        endsWith("3") && !endsWith("13") -> "rd"
        endsWith("2") && !endsWith("12") -> "nd"
        else -> "th"
    }
    return this + suffix
}

// Add TH to ordinal numbers
fun Int.th(): String = this.toString().th()

// Simple pluralization function
fun String.pluralize (count: Int): String = if (count == 1) "$count $this" else "$count $this" + "s"

fun String.withUriIncludes(league: Boolean = true, me: Boolean = true) =
        run {
            // Example: "users/5" becomes "users/5?include=me,league". A URL that already has a
            // query, such as "x?a=1" with only league set, becomes "x?a=1&include=league". With
            // both flags false, the string is returned unchanged.
            val argString = if (league && me) "me,league" else if (league) "league" else if (me) "me" else ""
            if (argString.isNotEmpty()) {
                if (contains("?")) "$this&include=$argString" else "$this?include=$argString"
            } else this
        }

fun ViewGroup.showRoveMessage (message: String, sadEmoji: Boolean = false, isShort: Boolean = false): RoveBar =
        RoveBar.show(
                this,
                message + if (sadEmoji) " ${String(Character.toChars(0x1F61E))}" else "",
                // -1 for a short message, 0 for a long one
                if (isShort) -1 else 0
        )

fun Throwable.parseResponseMessage (defaultMessage: String? = "Uh oh! Something went wrong!"): String? {
    var message = defaultMessage
    
    if (this is HttpException) {
        val body = response().errorBody()
        
        // Only 400 and 401 responses that carry an error body are parsed. Every other failure
        // returns defaultMessage.
        if ((code() == 400 || code() == 401) && body != null) {
            try {
                // Reading the error body consumes it, so it can be parsed only once.
                val json = JSONObject(body.string())
                
                if (json.has("error")) {
                    val error = json.getJSONObject("error")
                    var validationErrorString: String? = null
                    
                    if (error.has("validation")) {
                        val validation = error.getJSONObject("validation")
                        
                        // Only one validation field is reported, checked in the order email, name,
                        // password. For example, {"error":{"validation":{"email":["is taken"]}}}
                        // yields "Email is taken".
                        if (validation.has("email"))
                            validationErrorString = "Email ${validation.getJSONArray("email")[0].toString()}"
                        else if (validation.has("name"))
                            validationErrorString = "Full Name ${validation.getJSONArray("name")[0].toString()}"
                        else if (validation.has("password"))
                            validationErrorString = "Password ${validation.getJSONArray("password")[0].toString()}"
                    }
                    
                    // A validation message takes priority over error.message. If neither is
                    // present, the default is kept.
                    if (validationErrorString != null)
                        message = validationErrorString
                    else if (error.has("message"))
                        message = error.getString("message")
                }
            } catch (e: JSONException) {
                // Malformed JSON is logged, and the default message is returned.
                Timber.w("Error parsing response body JSON: ${e.message}")
            }
        }
    }
    
    return message
}

/**
 * Extension function to set visual style of TextView
 */
fun TextView.asLightCommonButton() {
    textColor = Core.theme.commonButtonLabel
    backgroundDrawable = OpaqueButtonDrawable.generateLightCommonButton()
}

fun TextView.asDarkCommonButton() {
    // The label color is the same as in asLightCommonButton; only the background drawable differs.
    textColor = Core.theme.commonButtonLabel
    backgroundDrawable = OpaqueButtonDrawable.generateDarkCommonButton()
}

/**
 * Extension function to shorten Joda relative time span strings.
 */
fun DateTime.toShortRelativeString(): String = DateUtils.getRelativeTimeSpanString(millis, DateTime.now().millis, 0).toString()
        .replace(""" (.)(.+) ago""".toRegex(), {it.groupValues.getOrNull(1)+" ago"})

/**
 * Obtains the current time zone.
 */
fun appCurrentTimezone(): TimeZone = Calendar.getInstance().timeZone

/**
 * These typefaces are created once, when the file's top-level properties are initialized, so every
 * caller shares the same instances.
 */
val MEDIUM_TYPEFACE: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

val ITALIC_TYPEFACE: Typeface = Typeface.create("sans-serif", Typeface.ITALIC)

val CONDENSED_TYPEFACE: Typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)

val CONDENSED_LIGHT_TYPEFACE: Typeface = Typeface.create("sans-serif-condensed-light", Typeface.NORMAL)
