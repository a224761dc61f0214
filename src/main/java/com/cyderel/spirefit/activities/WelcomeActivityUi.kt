/*
 * Holds the views behind WelcomeActivity's screens as fields, so the activity can reach them after
 * they are built. createView builds only the gradient coordinator and an empty frame. The splash,
 * welcome and form layouts are returned detached, so the caller must add them and must not touch
 * their fields before the matching create call has run. Calling a create function again builds new
 * views and points its fields at them.
 */
package com.cyderel.spirefit.activities

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.support.v4.view.ViewPager
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.Theme
import com.cyderel.spirefit.components.asLightCommonButton
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.views.DoubleHexView
import com.cyderel.spirefit.components.views.SpireMaterialEditText
import com.cyderel.spirefit.components.views.doubleHexView
import com.cyderel.spirefit.setUnderlinedText
import com.cyderel.spirefit.utilities.SpireGradientDrawable
import com.rengwuxian.materialedittext.MaterialEditText

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.below
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.design.coordinatorLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.radioGroup
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.support.v4.viewPager
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

/**
 * Builds the root of WelcomeActivity and, on request, its three state layouts (splash, welcome,
 * form) and the six tutorial pages. The three hexes share HEX_NAME, so a scene change moves one
 * into the place of the other. Every lateinit view is set by the create function that builds it.
 */
class WelcomeActivityUi(val roveTheme: Theme) : AnkoComponent<WelcomeActivity> {
    /**
     * Shared by splashHex, welcomeHex and loginHex. A scene transition pairs views by this name,
     * so renaming one of them breaks the hex movement.
     */
    val HEX_NAME = "welcomeHex"

    lateinit var coordinatorLayout: CoordinatorLayout
    /**
     * Empty full-screen frame inside the coordinator. createView adds nothing to it, so the state
     * layouts must be added to it from outside.
     */
    lateinit var contentContainer: FrameLayout

    /**
     * Set only by createSplashLayout. Reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var splashHex: DoubleHexView

    /**
     * This field and the ones below, through dot4, are set by createWelcomeLayout.
     */
    lateinit var welcomeHex: DoubleHexView
    lateinit var welcomePager: ViewPager
    lateinit var welcomeHeader: View
    lateinit var logoNameImage: View
    lateinit var buttonLayout: View
    lateinit var facebookLoginButton: View
    lateinit var googleLoginButton: View
    lateinit var emailLoginButton: View
    lateinit var signInButton: View
    lateinit var envRadioGroup: RadioGroup
    lateinit var stagingRadioButton: RadioButton
    lateinit var prodRadioButton: RadioButton
    lateinit var dotLayout: View
    lateinit var dot1: View
    lateinit var dot2: View
    lateinit var dot3: View
    lateinit var dot4: View

    /**
     * This field and the ones below, through proceedButton, are set by createFormLayout.
     */
    lateinit var loginHex: DoubleHexView
    lateinit var emailLoginDescLabel: View
    lateinit var fullNameField: MaterialEditText
    lateinit var emailField: MaterialEditText
    lateinit var passwordField: MaterialEditText
    lateinit var emailPassOptionButton: TextView
    lateinit var facebookOptionButton: View
    lateinit var googleOptionButton: View
    lateinit var backButton: View
    lateinit var proceedButton: TextView

    /**
     * Returns only the root. The state layouts are built later on request and are not attached
     * here.
     */
    override fun createView(ui: AnkoContext<WelcomeActivity>): View = with(ui) {
        coordinatorLayout = coordinatorLayout {
            // The gradient drawable is made from this context and fills the whole screen behind
            // every state layout.
            backgroundDrawable = SpireGradientDrawable(ctx)
            contentContainer = frameLayout().lparams(matchParent, matchParent)
        }
        coordinatorLayout
    }

    /**
     * A single 100dp hex centred in an otherwise empty RelativeLayout.
     */
    fun createSplashLayout(ctx: Context): ViewGroup = ctx.relativeLayout {
        splashHex = doubleHexView { transitionName = HEX_NAME }.lparams(dip(100), dip(100)) { centerInParent() }
    }

    fun createWelcomeLayout(ctx: Context): ViewGroup = ctx.relativeLayout {
        // The pager gets a generated id, because Android saves and restores view state by id. It
        // is added first, so the header, buttons and dots are drawn above it.
        welcomePager = viewPager { id = genId() }.lparams(matchParent, matchParent)

        // The header sits 90dp from the top of the pager and holds the 90dp hex with the app name
        // 16dp below it.
        welcomeHeader = verticalLayout {
            gravity = Gravity.CENTER_HORIZONTAL
            welcomeHex = doubleHexView { transitionName = HEX_NAME }.lparams(dip(90), dip(90))
            logoNameImage = textView(context.getString(R.string.app_name)) {
                textColor = roveTheme.infoScreenHeaderPrimaryLabel
                textSize = 30f
                typeface = MEDIUM_TYPEFACE
            }.lparams { topMargin = dip(16) }
        }.lparams(matchParent, wrapContent) { topMargin = dip(90) }

        buttonLayout = verticalLayout {
            gravity = Gravity.CENTER_HORIZONTAL
            // button is a WelcomeLayoutButton bound to this vertical layout and this Ui, and is
            // called like a function once per login option. The first call passes 0 as its last
            // argument and the next two pass 12.
            val button = WelcomeLayoutButton(this, this@WelcomeActivityUi)
            facebookLoginButton = button(R.drawable.facebook_icon, "Continue with Facebook", 0)
            googleLoginButton = button(R.drawable.google_icon, "Continue with Google", 12)
            emailLoginButton = button(R.drawable.email_icon, "Sign in with Email", 12)
            signInButton = textView {
                textColor = roveTheme.infoScreenBodyText
                textSize = 14f
                setUnderlinedText("New here? Create an account")
            }.lparams { topMargin = dip(20) }
            envRadioGroup = radioGroup {
                orientation = LinearLayout.HORIZONTAL
                // Set once when built. Outside DEV mode the group is GONE, so it takes no space
                // and the button stack stays in place.
                visibility = if (App.current.mode == App.Modes.DEV) View.VISIBLE else View.GONE
                stagingRadioButton = radioButton("Staging")
                prodRadioButton = radioButton("Prod")
            }.lparams { topMargin = dip(12) }
        }.lparams(matchParent, wrapContent) {
            alignParentBottom()
            bottomMargin = dip(40)
        }

        // INVISIBLE rather than GONE, so the dots keep their space at the bottom while hidden and
        // can be shown without a relayout.
        dotLayout = linearLayout {
            visibility = View.INVISIBLE
            // Builds four 8dp dots with 5dp on each side. Only the first (it == 1) is drawn in the
            // selected style at start.
            val dots = (1..4).map {
                view { background = DrawableGenerator.getPagerDot(context, it == 1) }.lparams(dip(8), dip(8)) { leftMargin = dip(5); rightMargin = dip(5) }
            }
            // The list is indexed directly, so changing the range in the map changes how many of
            // these assignments are valid.
            dot1 = dots[0]; dot2 = dots[1]; dot3 = dots[2]; dot4 = dots[3]
        }.lparams {
            alignParentBottom()
            centerHorizontally()
            bottomMargin = dip(30)
        }
    }

    fun createFormLayout(ctx: Context): ViewGroup = ctx.relativeLayout {
        // This hex needs a generated id, because the RelativeLayout rule below(loginHex) finds it
        // by id. Without one the form would not be placed under the hex.
        loginHex = doubleHexView {
            id = genId()
            transitionName = HEX_NAME
        }.lparams(dip(70), dip(70)) {
            centerHorizontally()
            topMargin = dip(60)
        }

        verticalLayout {
            leftPadding = dip(35)
            rightPadding = dip(35)
            gravity = Gravity.CENTER_HORIZONTAL
            // The text speaks of a magic link, but no view here is hidden, so the text and the
            // password field are both visible until other code changes them.
            emailLoginDescLabel = textView("Enter your email and we will send you a magic link to sign in.") {
                textColor = roveTheme.infoScreenBodyText
                textSize = 14f
                gravity = Gravity.CENTER
            }.lparams(matchParent, wrapContent) { bottomMargin = dip(10) }
            // Each field comes from the private field helper, which sets the hint to the label and
            // takes the given input type. The password variation masks what is typed.
            fullNameField = field("Full Name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
            emailField = field("Email", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            passwordField = field("Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            emailPassOptionButton = textView {
                textColor = roveTheme.infoScreenBodyText
                textSize = 14f
                setUnderlinedText("Use my password to sign in")
            }.lparams { topMargin = dip(15) }
            // Both buttons are fixed at 220 by 40dp, and asLightCommonButton is applied before
            // gravity, so the centring here is the last word.
            facebookOptionButton = textView("Sign in with Facebook") { asLightCommonButton(); gravity = Gravity.CENTER }.lparams(dip(220), dip(40)) { topMargin = dip(30) }
            googleOptionButton = textView("Sign in with Google") { asLightCommonButton(); gravity = Gravity.CENTER }.lparams(dip(220), dip(40)) { topMargin = dip(12) }
        }.lparams(matchParent, wrapContent) {
            below(loginHex)
            topMargin = dip(30)
        }

        // With no horizontal rule the back button sits at the bottom left, and its padding gives
        // it a bigger touch area than its text.
        backButton = textView("Back") {
            textColor = roveTheme.infoScreenBodyText
            textSize = 16f
            typeface = MEDIUM_TYPEFACE
            topPadding = dip(15)
            bottomPadding = dip(15)
            leftPadding = dip(25)
            rightPadding = dip(25)
        }.lparams { alignParentBottom() }

        // Padded the same as backButton, but aligned to the bottom right, so the two sit on the
        // same baseline at opposite corners.
        proceedButton = textView("Let's Go") {
            textColor = roveTheme.infoScreenHeaderPrimaryLabel
            textSize = 16f
            typeface = MEDIUM_TYPEFACE
            topPadding = dip(15)
            bottomPadding = dip(15)
            leftPadding = dip(25)
            rightPadding = dip(25)
        }.lparams {
            alignParentBottom()
            alignParentRight()
        }
    }

    /**
     * Pages 1 and 6 are empty frames, while pages 2 to 5 carry a title and a body from
     * tutorialPage.
     */
    fun createTutorialPage1(ctx: Context): View = ctx.frameLayout()
    fun createTutorialPage2(ctx: Context): View = tutorialPage(ctx, "Every step counts", "Your steps are counted all day long and filled into a hex for each day.")
    fun createTutorialPage3(ctx: Context): View = tutorialPage(ctx, "Reach your goal", "Pick a daily step goal and keep your streak going by meeting it.")
    fun createTutorialPage4(ctx: Context): View = tutorialPage(ctx, "Walk together", "Create a league and invite your friends to see how everyone is doing.")
    fun createTutorialPage5(ctx: Context): View = tutorialPage(ctx, "Compete", "Start a step competition in your league and cheer your team on.")
    fun createTutorialPage6(ctx: Context): View = ctx.frameLayout()

    /**
     * The title and body are centred, and the body sits 15dp below the title. The 40dp side
     * padding keeps long text away from the edges.
     */
    private fun tutorialPage(ctx: Context, title: String, body: String): View = ctx.verticalLayout {
        gravity = Gravity.CENTER
        leftPadding = dip(40)
        rightPadding = dip(40)
        textView(title) {
            textColor = roveTheme.infoScreenHeaderPrimaryLabel
            textSize = 24f
            typeface = MEDIUM_TYPEFACE
            gravity = Gravity.CENTER
        }
        textView(body) {
            textColor = roveTheme.infoScreenBodyText
            textSize = 16f
            gravity = Gravity.CENTER
        }.lparams { topMargin = dip(15) }
    }

    /**
     * RadioGroup tracks its checked button by view id, so each button gets a unique id from genId.
     * Theme 0 uses the context as it is.
     */
    private fun ViewManager.radioButton(label: String) = ankoView({ RadioButton(it) }, theme = 0) {
        id = genId()
        text = label
        textColor = roveTheme.infoScreenBodyText
    }

    /**
     * The field is inflated from XML with a null parent, so the XML root's layout params are
     * dropped, and the lparams call below sets the only ones used. The cast fails at run time if
     * that layout's root is not a SpireMaterialEditText.
     */
    private fun _LinearLayout.field(label: String, type: Int) = ankoView({
        LayoutInflater.from(it).inflate(R.layout.spire_material_edit_text, null) as SpireMaterialEditText
    }, theme = 0) {
        textSize = 18f
        singleLine = true
        inputType = type
        hint = label
        // The floating label is the hint text, shown with the highlight style when the field has
        // focus. Each colour comes from roveTheme once, when the field is built.
        setFloatingLabel(MaterialEditText.FLOATING_LABEL_HIGHLIGHT)
        setMetHintTextColor(roveTheme.signInFieldHintLabel)
        setMetTextColor(roveTheme.signInFieldLabel)
        setBaseColor(roveTheme.signInFieldLine)
        setPrimaryColor(roveTheme.signInFieldLabel)
        setErrorColor(roveTheme.signInFieldErrorLabel)
    }.lparams(matchParent, wrapContent) { topMargin = dip(5) }
}
