/*
 * Builds the edit-profile screen in code with Anko: a gradient-backed coordinator layout holds a
 * refresh layout, a scroll view and a relative layout that stacks an instruction label, a round
 * photo button, a name field and a done button. createView assigns each lateinit field as it
 * builds that view. The owner can read those handles only after createView returns; reading one
 * earlier throws UninitializedPropertyAccessException. Each stacked view gets a generated id so
 * that the relative layout's below() rules can point at the view above it.
 */
package com.cyderel.spirefit.activities

import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.SwipeRefreshLayout
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.asLightCommonButton
import com.cyderel.spirefit.components.civ
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.statusBarHeight
import com.cyderel.spirefit.components.utilities.OpaqueButtonDrawable
import com.cyderel.spirefit.components.views.SpireMaterialEditText
import com.cyderel.spirefit.utilities.SpireGradientDrawable
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.design.coordinatorLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.support.v4.swipeRefreshLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

/**
 * The type parameter lets any owner type host this layout through AnkoContext; nothing here
 * depends on what T is.
 */
class EditProfileActivityUi<T>(): AnkoComponent<T> {

    /**
     * Handles to the views that callers must reach after construction; each one is set exactly
     * once inside createView.
     */
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var profilePicImage: ImageView
    lateinit var profilePicPlaceholderImage: ImageView
    lateinit var profilePicButton: View
    lateinit var nameField: SpireMaterialEditText
    lateinit var doneButton: TextView

    override fun createView(ui: AnkoContext<T>): View = with(ui) {
        coordinatorLayout {
            // The label makes this assignment target the class field rather than a name resolved
            // against the builder lambdas' receivers.
            this@EditProfileActivityUi.coordinatorLayout = this
            fitsSystemWindows = true
            backgroundDrawable = SpireGradientDrawable(ctx)
            // With isEnabled false the pull-down gesture does nothing, but the layout stays in the
            // tree and is still reachable through its field.
            swipeRefreshLayout = swipeRefreshLayout {
                isEnabled = false
                scrollView {
                    isVerticalScrollBarEnabled = false
                    layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)

                    // Its height is set in the lparams at the end of this block, not by its
                    // content, so the column is as tall as the screen minus the status bar; e.g. a
                    // 1920 px display with a 72 px status bar gives 1848 px.
                    relativeLayout {
                        topPadding = dip(30)
                        leftPadding = dip(25)
                        rightPadding = dip(25)
                        bottomPadding = dip(25)

                        val instructionText = textView {
                            id = genId()
                            // Making the label focusable in touch mode and requesting focus on it
                            // below keeps the name field from taking the first focus when the
                            // screen opens.
                            isFocusable = true
                            isFocusableInTouchMode = true
                            isClickable = true
                            leftPadding = dip(15)
                            rightPadding = dip(15)
                            textColor = Core.theme.infoScreenHeaderPrimaryLabel
                            textSize = 15f
                            typeface = MEDIUM_TYPEFACE
                            gravity = Gravity.CENTER
                            text = "Add a picture of yourself and make sure your name is correct!"
                        }.lparams(matchParent, wrapContent) {
                            centerHorizontally()
                        }
                        instructionText.requestFocus()

                        // A 110 dp square whose children share that size and are drawn in the
                        // order added. The camera placeholder is at the bottom, the circular image
                        // covers it once it shows a picture, and the ripple overlay stays on top
                        // to give touch feedback over both.
                        profilePicButton = relativeLayout {
                            id = genId()
                            background = OpaqueButtonDrawable.generateStatefulDrawable(Core.theme.cardBackground,
                                    Core.theme.cardBackground,
                                    0,
                                    55,
                                    Core.theme.cardBackgroundHighlight)
                            // Elevation casts a shadow only because the button has its own
                            // background drawable to outline.
                            elevation = 8f
                            profilePicPlaceholderImage = imageView(R.drawable.camera_icon) {
                            }.lparams(wrapContent, wrapContent) {
                                centerInParent()
                            }
                            profilePicImage = civ {
                            }.lparams(dip(110), dip(110))
                            view {
                                backgroundResource = R.drawable.photo_button_ripple_overlay
                            }.lparams(dip(110), dip(110))
                        }.lparams(dip(110), dip(110)) {
                            topMargin = dip(30)
                            below(instructionText)
                            centerHorizontally()
                        }

                        // The field is inflated from XML so the attributes in that layout apply;
                        // inflating with a null root drops the root's layout_ attributes, and the
                        // lparams below supply them instead.
                        nameField = ankoView({ ctx ->
                            LayoutInflater.from(ctx)
                                    .inflate(R.layout.spire_material_edit_text, null) as SpireMaterialEditText
                        }, -1) {
                            id = genId()
                            bottomPadding = dip(18)
                            textColor = Core.theme.modalFieldText
                            textSize = 18f
                            typeface = MEDIUM_TYPEFACE
                            singleLine = true
                            // Person-name text with no suggestions; together with singleLine, this
                            // keeps the field to one line of name text.
                            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or
                                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

                            setFloatingLabel(0)
                            // Hint, base and primary colors all use the hint color; only errors
                            // get their own color.
                            setMetHintTextColor(Core.theme.modalFieldHintText)
                            setMetTextColor(Core.theme.modalFieldText)
                            setBaseColor(Core.theme.modalFieldHintText)
                            setPrimaryColor(Core.theme.modalFieldHintText)
                            setErrorColor(Core.theme.modalFieldErrorLabel)
                            gravity = Gravity.CENTER
                            hint = " Your Name"
                        }.lparams(matchParent, wrapContent) {
                            topMargin = dip(15)
                            below(profilePicButton)
                            centerHorizontally()
                        }

                        // asLightCommonButton runs first, so the typeface, gravity and padding
                        // settings after it take precedence over anything it sets.
                        doneButton = textView {
                            asLightCommonButton()
                            id = genId()
                            typeface =  MEDIUM_TYPEFACE
                            text = "I'm Done"
                            includeFontPadding = false
                            gravity = Gravity.CENTER
                        }.lparams(dip(160), dip(40)) {
                            topMargin = dip(50)
                            below(nameField)
                            centerHorizontally()
                        }

                    // content fills the screen height minus the status bar
                    }.lparams(matchParent, App.current.resources.displayMetrics.heightPixels - statusBarHeight)
                }
            }
        }
    }
}
