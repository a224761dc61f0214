/*
 * Builds the settings screen's views with Anko's layout DSL, in two separate steps. createView
 * makes the fixed shell: a gradient-backed coordinator holding a full-screen scroll view with an
 * empty frame, a header backdrop that starts hidden, the title labels and a toolbar drawn on top.
 * createContentView builds the scrolling body as its own tree and returns it without attaching it
 * anywhere; nothing in this class puts it into contentLayout. While the body is built,
 * addToggleOption records each switch in optionSwitches, and the rows and buttons that callers
 * need are stored in lateinit fields. Only the legal links, the version label and the small icon
 * get listeners here.
 */
package com.cyderel.spirefit.activities

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.support.design.widget.CoordinatorLayout
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toolbar

import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.activities.SettingsActivity.SettingsSwitchType
import com.cyderel.spirefit.components.Analytics
import com.cyderel.spirefit.components.Constants
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Theme
import com.cyderel.spirefit.components.circleImageView
import com.cyderel.spirefit.components.emojiTextView
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.statusBarHeight
import com.cyderel.spirefit.components.themeColorView
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.utilities.OpaqueButtonDrawable
import com.cyderel.spirefit.utilities.SpireGradientDrawable
import com.cyderel.spirefit.views.OpenScrollView
import com.cyderel.spirefit.views.TargetedSwipeRefreshLayout
import com.cyderel.spirefit.openScrollView

import org.jetbrains.anko.*
import org.jetbrains.anko.design.coordinatorLayout

/**
 * Every color comes from the roveTheme passed in. Calling either build method again reassigns the
 * matching fields and replaces the switch map entries, so references taken from an earlier build
 * go stale.
 */
class SettingsActivityUi(val roveTheme: Theme) : AnkoComponent<Any> {

    /**
     * Assigned only in createView, together with mainScrollView, contentLayout,
     * headerBackgroundView, both header labels and toolbar. Reading any of them before createView
     * has run throws UninitializedPropertyAccessException.
     */
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var mainScrollView: OpenScrollView
    lateinit var contentLayout: FrameLayout
    lateinit var swipeRefreshLayout: TargetedSwipeRefreshLayout
    lateinit var toolbar: Toolbar
    lateinit var headerPrimaryLabel: TextView
    lateinit var headerSecondaryLabel: TextView
    lateinit var headerBackgroundView: View
    /**
     * This field and every later field except swipeRefreshLayout are assigned in
     * createContentView, so they are valid only after that call. The buttons and labels among them
     * get no click handlers in this class.
     */
    lateinit var scrollReferenceView: View
    lateinit var avatarImage: ImageView
    lateinit var profileNameLabel: TextView
    lateinit var editProfileButton: TextView
    lateinit var changeThemeButton: TextView
    lateinit var emailButton: TextView
    lateinit var setPasswordButton: TextView
    lateinit var emailLabel: TextView
    lateinit var timezoneLabel: TextView
    lateinit var timezoneButton: TextView
    lateinit var signOutLabel: TextView
    lateinit var cancelLabel: TextView

    /**
     * Maps each toggle type to the Switch built for it by addToggleOption. The map is empty until
     * createContentView runs, and then holds six entries, one per toggle added. A repeated key, or
     * a second build, replaces the earlier Switch with the new one.
     */
    val optionSwitches = HashMap<SettingsSwitchType, Switch>()

    /**
     * Returns the coordinator it builds. The coordinatorLayout call inside is Anko's builder, not
     * the field of the same name, and the field is assigned from that builder's result.
     */
    override fun createView(ui: AnkoContext<Any>): View = with(ui) {

        coordinatorLayout = coordinatorLayout {

            // The gradient is created from the builder's context and fills the whole screen behind
            // every other view.
            backgroundDrawable = SpireGradientDrawable(ui.ctx)

            // RelativeLayout draws later children over earlier ones. The scroll view therefore
            // sits at the bottom, with the header backdrop, the title labels and then the toolbar
            // stacked above it in that order.
            relativeLayout {
                mainScrollView = openScrollView {

                    isVerticalScrollBarEnabled = false
                    // Turning clipping off here and on contentLayout lets child views draw outside
                    // their bounds and into the padding instead of being cut off at the scroll
                    // view's edges.
                    clipChildren = false
                    clipToPadding = false

                    contentLayout = frameLayout {
                        clipChildren = false
                        clipToPadding = false
                    }.lparams(matchParent, wrapContent)
                }.lparams(matchParent, matchParent)

                // The backdrop is 82dp plus statusBarHeight tall, so it also covers the area under
                // the status bar. Its only child is a 1.5dp line; because of bottom gravity, that
                // line sits on the backdrop's lower edge.
                headerBackgroundView = linearLayout {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.BOTTOM
                    backgroundColor = roveTheme.actionBarBackground
                    // The backdrop starts fully transparent, and nothing in this class changes its
                    // alpha.
                    alpha = 0f

                    view {
                        backgroundColor = roveTheme.actionBarBackgroundLine
                    }.lparams(matchParent, dip(1.5f))

                }.lparams(matchParent, dip(82) + statusBarHeight)

                linearLayout {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    // statusBarHeight is added first so the title clears the status bar, then 20dp
                    // more separates it from the top.
                    topPadding = statusBarHeight + dip(20)

                    headerPrimaryLabel = textView {
                        textColor = roveTheme.infoScreenHeaderPrimaryLabel
                        textSize = 24f
                        includeFontPadding = false
                        // Typeface.create resolves the named family when one exists; otherwise
                        // Android falls back to the default typeface.
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

                        text = "Settings"
                    }.lparams(wrapContent, wrapContent)

                    headerSecondaryLabel = textView {
                        textColor = roveTheme.infoScreenHeaderSecondaryLabel
                        textSize = 14f
                        includeFontPadding = false

                        text = "Tweak what's under the hood"

                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(2)
                    }

                }.lparams(matchParent, wrapContent)

                // The lparams block replaces the initial wrapContent size with full width and a
                // fixed 55dp height. It also places the toolbar 15dp below the status bar, which
                // is 5dp above where the title labels start.
                toolbar = toolbar {

                }.lparams(wrapContent, wrapContent) {
                    height = dip(55)
                    width = matchParent
                    topMargin = statusBarHeight + dip(15)
                }

            }.lparams(matchParent, matchParent)
        }

        // The coordinator is returned as the root view. Everything else built in this method is
        // reachable through it.
        coordinatorLayout
    }

    /**
     * The body is a vertical column with 20dp side padding, built from repeated section blocks.
     * Each block is a small bold header, a 1dp divider, and then rows. Toggle rows come from
     * addToggleOption; other rows are labels with a right-aligned 57x24dp button.
     */
    fun createContentView(ui: Context): View = with(ui) {

        linearLayout {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // The 95dp top padding is 13dp more than the 82dp header backdrop, both plus
            // statusBarHeight. As a result, the first section starts just below the backdrop's
            // lower edge when the body is not scrolled.
            topPadding = dip(95) + statusBarHeight
            // The 75dp bottom padding lets the last lines scroll up clear of the screen's bottom
            // edge.
            bottomPadding = dip(75)

            linearLayout {
                orientation = LinearLayout.VERTICAL
                horizontalPadding = dip(20)
                gravity = Gravity.CENTER_HORIZONTAL


                // The view is 1 pixel high, not 1dp, and marks the top of the content column while
                // staying almost invisible.
                scrollReferenceView = view {

                }.lparams(matchParent, 1)

                textView {
                    textColor = roveTheme.settingsHeaderLabel
                    textSize = 10f
                    typeface = Typeface.DEFAULT_BOLD
                    includeFontPadding = false

                    text = "PROFILE"

                }.lparams(matchParent, wrapContent)

                // Every divider uses 6dp above and 14dp below. The email and timezone dividers use
                // 10dp below, and their labels add a 4dp top margin, so the gap again totals 14dp.
                view {
                    backgroundColor = roveTheme.thinDivider

                }.lparams(matchParent, dip(1)) {
                    topMargin = dip(6)
                    bottomMargin = dip(14)
                }

                relativeLayout {

                    // The avatar gets a generated id because the name label's rightOf rule needs
                    // an id to refer to.
                    avatarImage = circleImageView {
                        id = genId()

                    }.lparams(dip(30), dip(30)) {
                        centerVertically()
                    }

                    profileNameLabel = emojiTextView {
                        textSize = 17f
                        textColor = roveTheme.settingPrimaryLabel
                        typeface = Typeface.DEFAULT_BOLD
                        includeFontPadding = false
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END

                        // When there is no user or the name is null, the label is set to null and
                        // shows no text.
                        text = App.user?.name

                    }.lparams(wrapContent, wrapContent) {
                        centerVertically()
                        rightOf(avatarImage)
                        leftMargin = dip(13)
                        // The 70dp right margin keeps room for the 57dp EDIT button aligned to the
                        // right, with 13dp to spare. Long names are cut to one line and end in an
                        // ellipsis instead of running under the button.
                        rightMargin = dip(70)
                    }

                    editProfileButton = textView {
                        textSize = 10f
                        textColor = roveTheme.settingButtonLabel
                        typeface = Typeface.DEFAULT_BOLD
                        includeFontPadding = false

                        text = "EDIT"
                        gravity = Gravity.CENTER
                        // The same stateful background call, with the same arguments, styles the
                        // EDIT, CHANGE/UPGRADE and both UPDATE buttons.
                        background = OpaqueButtonDrawable.generateStatefulDrawable(roveTheme.settingButton,
                                0, 0, 2,
                                roveTheme.settingButtonHighlight)

                    }.lparams(dip(57), dip(24)) {
                        alignParentRight()
                        topMargin = dip(2)
                    }


                }.lparams(matchParent, wrapContent)

                textView {
                    textColor = roveTheme.settingsHeaderLabel
                    textSize = 10f
                    typeface = Typeface.DEFAULT_BOLD
                    includeFontPadding = false

                    text = "NOTIFICATIONS"

                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(32)
                }

                view {
                    backgroundColor = roveTheme.thinDivider

                }.lparams(matchParent, dip(1)) {
                    topMargin = dip(6)
                    bottomMargin = dip(14)
                }

                // Each call adds a title row with a switch, followed by a description line, and
                // registers that switch under the given type. getEmoji turns the code point into a
                // String at build time.
                addToggleOption("You hit your goal","\"" + getEmoji(0x1F525) + " Boom, got it! You just hit your goal\nof 10,000 steps for the day!\"",
                        SettingsSwitchType.PUSH_MET_GOAL)

                addToggleOption("Competitions","\"Oh, snap! A new competition! Lead the\nFalcon Force to victory! 🚀\"",
                        SettingsSwitchType.PUSH_COMPETITIONS)

                addToggleOption("Reactions","\"🥇 Did I ever tell you... you're my hero?\"",
                        SettingsSwitchType.PUSH_REACTIONS)

                addToggleOption(getEmoji(0x1F3A9) + " Magic", "\"From time to time, you’ll get a notification\nthat will feel like magic. You’ll want to keep this on.\"",
                        SettingsSwitchType.PUSH_MAGIC)

                textView {
                    textColor = roveTheme.settingsHeaderLabel
                    textSize = 10f
                    typeface = Typeface.DEFAULT_BOLD
                    includeFontPadding = false

                    text = "PRIVACY"

                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(30)
                }

                view {
                    backgroundColor = roveTheme.thinDivider

                }.lparams(matchParent, dip(1)) {
                    topMargin = dip(6)
                    bottomMargin = dip(14)
                }

                addToggleOption("Allow reactions from others", "This allows people to send you reactions.\nTurn this off if you want to prevent this.",
                        SettingsSwitchType.ALLOW_REACTIONS)

                textView {
                    textColor = roveTheme.settingsHeaderLabel
                    textSize = 10f
                    typeface = Typeface.DEFAULT_BOLD
                    includeFontPadding = false

                    text = "THEMES"

                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(30)
                }

                view {
                    backgroundColor = roveTheme.thinDivider

                }.lparams(matchParent, dip(1)) {
                    topMargin = dip(6)
                    bottomMargin = dip(14)
                }

                relativeLayout {

                    // The color swatch is 74dp wide, and the palette name below uses a 76dp left
                    // margin instead of a rightOf rule. That leaves a 2dp gap between them.
                    themeColorView {

                    }.lparams(dip(74), dip(26)) {
                        centerVertically()
                    }

                    textView {
                        textSize = 17f
                        textColor = roveTheme.settingPrimaryLabel
                        typeface = Typeface.DEFAULT_BOLD
                        includeFontPadding = false

                        // The name is read from Core.theme's current palette, while every color in
                        // this method comes from roveTheme. The two can refer to different
                        // objects.
                        text = Core.theme.currentPalette.name

                    }.lparams(wrapContent, wrapContent) {
                        centerVertically()
                        leftMargin = dip(76)
                    }

                    changeThemeButton = textView {
                        textSize = 9f
                        textColor = roveTheme.settingButtonLabel
                        typeface = Typeface.DEFAULT_BOLD
                        includeFontPadding = false
                        // "CHANGE" appears only when the pro flag is exactly true. A missing user
                        // or a null or false flag shows "UPGRADE".
                        text = if (App.user?.pro == true) "CHANGE" else "UPGRADE"
                        gravity = Gravity.CENTER
                        background = OpaqueButtonDrawable.generateStatefulDrawable(roveTheme.settingButton,
                                0, 0, 2,
                                roveTheme.settingButtonHighlight)

                    }.lparams(dip(57), dip(24)) {
                        alignParentRight()
                        topMargin = dip(2)
                    }


                }.lparams(matchParent, wrapContent)

                textView {
                    textColor = roveTheme.settingsHeaderLabel
                    textSize = 10f
                    typeface = Typeface.DEFAULT_BOLD
                    includeFontPadding = false

                    text = "PASSWORD"

                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(30)
                }

                view {
                    backgroundColor = roveTheme.thinDivider

                }.lparams(matchParent, dip(1)) {
                    topMargin = dip(6)
                    bottomMargin = dip(14)
                }

                setPasswordButton = textView {
                    textSize = 17f
                    textColor = roveTheme.settingPrimaryLabel
                    typeface = Typeface.DEFAULT_BOLD
                    includeFontPadding = false

                    text = "Want to set up a password?"

                }.lparams(matchParent, wrapContent) {
                    weight = 1f
                }

                textView {
                    textColor = roveTheme.settingsHeaderLabel
                    textSize = 10f
                    typeface = Typeface.DEFAULT_BOLD
                    includeFontPadding = false

                    text = "EMAIL"

                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(30)
                }

                view {
                    backgroundColor = roveTheme.thinDivider

                }.lparams(matchParent, dip(1)) {
                    topMargin = dip(6)
                    bottomMargin = dip(10)
                }

                relativeLayout {

                    emailLabel = textView {
                        textSize = 17f
                        textColor = roveTheme.settingPrimaryLabel
                        typeface = Typeface.DEFAULT_BOLD
                        includeFontPadding = false

                        // The user's email is shown only when it is non-null and non-empty.
                        // Otherwise the fallback text appears.
                        text = "" +
                            if (App.user?.email != null && App.user?.email?.isNotEmpty() == true) App.user?.email
                            else "No verified email address"

                    }.lparams(matchParent, wrapContent) {
                        topMargin = dip(4)
                    }

                    emailButton = textView {
                        textSize = 9f
                        textColor = roveTheme.settingButtonLabel
                        typeface = Typeface.DEFAULT_BOLD
                        includeFontPadding = false
                        text = "UPDATE"
                        gravity = Gravity.CENTER
                        background = OpaqueButtonDrawable.generateStatefulDrawable(roveTheme.settingButton,
                                0, 0, 2,
                                roveTheme.settingButtonHighlight)

                    }.lparams(dip(57), dip(24)) {
                        alignParentRight()
                        topMargin = dip(2)
                    }


                }.lparams(matchParent, wrapContent)

                textView {
                    textColor = roveTheme.settingsHeaderLabel
                    textSize = 10f
                    typeface = Typeface.DEFAULT_BOLD
                    includeFontPadding = false

                    text = "STEP TRACKING"

                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(30)
                }

                view {
                    backgroundColor = roveTheme.thinDivider

                }.lparams(matchParent, dip(1)) {
                    topMargin = dip(6)
                    bottomMargin = dip(14)
                }

                // The empty description still adds a text view with its 2dp and 13dp margins. This
                // keeps the spacing after this row the same as after the other toggles.
                addToggleOption("Google Fit Integration","", SettingsSwitchType.GOOGLE_FIT)

                textView {
                    textColor = roveTheme.settingsHeaderLabel
                    textSize = 10f
                    typeface = Typeface.DEFAULT_BOLD
                    includeFontPadding = false

                    text = "CURRENT TIMEZONE"

                }.lparams(matchParent, wrapContent)

                view {
                    backgroundColor = roveTheme.thinDivider

                }.lparams(matchParent, dip(1)) {
                    topMargin = dip(6)
                    bottomMargin = dip(10)
                }

                relativeLayout {

                    timezoneLabel = textView {
                        textSize = 17f
                        textColor = roveTheme.settingPrimaryLabel
                        typeface = Typeface.DEFAULT_BOLD
                        includeFontPadding = false

                        // Any null step in the chain, whether the user, the parsed timezone or its
                        // conversion, leaves the label empty.
                        text = App.user?.parsedTimezone?.toTimeZone()?.displayName ?: ""

                    }.lparams(matchParent, wrapContent) {
                        topMargin = dip(4)
                    }

                    timezoneButton = textView {
                        textSize = 9f
                        textColor = roveTheme.settingButtonLabel
                        typeface = Typeface.DEFAULT_BOLD
                        includeFontPadding = false
                        text = "UPDATE"
                        gravity = Gravity.CENTER
                        background = OpaqueButtonDrawable.generateStatefulDrawable(roveTheme.settingButton,
                                0, 0, 2,
                                roveTheme.settingButtonHighlight)
                    }.lparams(dip(57), dip(24)) {
                        alignParentRight()
                        topMargin = dip(2)
                    }


                }.lparams(matchParent, wrapContent)


                // The sign-out and cancel labels are stored in fields and get no listener here.
                signOutLabel = textView {
                    textColor = roveTheme.infoScreenHeaderSecondaryLabel
                    textSize = 12f
                    includeFontPadding = false

                    text = "Sign Out"

                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(75)
                }

                cancelLabel = textView {
                    textColor = roveTheme.infoScreenHeaderSecondaryLabel
                    textSize = 12f
                    includeFontPadding = false

                    text = "Cancel Account"

                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(24)
                }

                textView {
                    textColor = roveTheme.infoScreenHeaderSecondaryLabel
                    textSize = 12f
                    includeFontPadding = false

                    text = "Terms of Service"

                    // The URL is passed to the activity as EXTRA_TEXT. Any exception from building
                    // the intent or from startActivity is caught and reported, so the tap does not
                    // crash the screen.
                    setOnClickListener {
                        try {
                            val intent = Intent(ui, TosActivity::class.java)
                            intent.putExtra(Intent.EXTRA_TEXT, Constants.TERMS_URL)

                            startActivity(intent)

                        } catch (e: Exception) {
                            // The report records the exception message, the user's status when a
                            // user exists, and the exception itself.
                            Analytics.trackFailure(Analytics.Category.SETTINGS, Analytics.Action.TERMS_OF_SERVICE, "Opening Activity: ${e.message}", App.user?.status, true, e)
                        }
                    }

                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(12)
                }

                textView {
                    textColor = roveTheme.infoScreenHeaderSecondaryLabel
                    textSize = 12f
                    includeFontPadding = false

                    text = "Privacy Policy"

                    setOnClickListener {
                        try {
                            val intent = Intent(ui, PrivacyPolicyActivity::class.java)
                            intent.putExtra(Intent.EXTRA_TEXT, Constants.PRIVACY_URL)

                            startActivity(intent)

                        } catch (e: Exception) {
                            Analytics.trackFailure(Analytics.Category.SETTINGS, Analytics.Action.PRIVACY_POLICY, "Opening Activity: ${e.message}", App.user?.status, true, e)
                        }
                    }

                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(12)
                }

                textView {
                    textColor = roveTheme.infoScreenHeaderSecondaryLabel
                    alpha = 0.6f
                    textSize = 10f
                    includeFontPadding = false

                    text = "Version 2.2.1 - 10020"

                    // The long-click listener receives the version TextView, the build context and
                    // this UI object, so it has access to every field stored here.
                    setOnLongClickListener(SettingsDevOptionsLongClickListener(this, ui, this@SettingsActivityUi))

                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(12)
                }

                textView {
                    textColor = roveTheme.infoScreenHeaderSecondaryLabel
                    alpha = 0.6f
                    textSize = 10f
                    includeFontPadding = false

                    text = "Thanks for everything, Jordan Hale!"

                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(12)
                }

                imageView {
                    // The icon is tinted with the theme's body text color and shown at 60%
                    // opacity, matching the faded version lines above it.
                    setImageDrawable(DrawableGenerator.getTintedDrawable(context, R.drawable.notification_icon, roveTheme.infoScreenBodyText))
                    alpha = 0.6f

                    setOnClickListener(SettingsNoOpClickListener)

                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(24)
                }

            }
        }

    }

    /**
     * As an extension on Anko's _LinearLayout, this adds its views straight into the column that
     * calls it. It adds two children: a horizontal row holding the title and the switch, then the
     * description text below that row.
     */
    private fun _LinearLayout.addToggleOption(title: String, desc: String, switchType: SettingsSwitchType) {
        linearLayout {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL

            emojiTextView {
                textSize = 17f
                textColor = roveTheme.settingPrimaryLabel
                typeface = Typeface.DEFAULT_BOLD
                includeFontPadding = false

                text = title

            }.lparams(0, wrapContent) {
                weight = 1f

            }

            // put stores the Switch returned by lparams under switchType. Its checked state is not
            // set here.
            optionSwitches.put(switchType, switch {

                // MULTIPLY tints the thumb by multiplying the drawable's colors with the theme
                // color, rather than replacing its shape or transparency.
                thumbDrawable.setColorFilter(roveTheme.settingSliderThumbIconOn, PorterDuff.Mode.MULTIPLY)

            }.lparams(dip(50), wrapContent) {
                weight = 0f
            })

        }.lparams(matchParent, wrapContent)

        // The description sits 2dp under the title row, and its 13dp bottom margin separates it
        // from the next row.
        textView {
            textSize = 10f
            textColor = roveTheme.settingSecondaryLabel
            includeFontPadding = false

            text = desc

        }.lparams(matchParent, wrapContent) {
            topMargin = dip(2)
            bottomMargin = dip(13)
        }
    }

    /**
     * Converts a Unicode code point to a String. Invalid code points make Character.toChars throw
     * IllegalArgumentException.
     */
    fun getEmoji(emoji: Int): String {

        // toChars returns one char for a code point up to 0xFFFF and a surrogate pair of two chars
        // above it. Both code points passed in this file are above 0xFFFF, so each becomes two
        // chars.
        val xIn2Chars = Character.toChars(emoji)

        return String(xIn2Chars)
    }
}
