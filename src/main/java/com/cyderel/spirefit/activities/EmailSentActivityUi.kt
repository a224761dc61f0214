/*
 * Builds, with Anko's layout DSL, the screen shown after a sign-in email is sent. A themed
 * gradient background holds one vertical column: an envelope card with sparkle views on each side,
 * then three centred message labels, a weighted spacer, and two URL labels at the bottom. The
 * envelope's wave image and hex view start fully transparent. The views that callers change later
 * are kept in lateinit fields, which are assigned only inside createView.
 */
package com.cyderel.spirefit.activities

import android.graphics.Color
import android.support.design.widget.CoordinatorLayout
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.gradientView
import com.cyderel.spirefit.components.sparkleView
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.views.DoubleHexView
import com.cyderel.spirefit.components.views.doubleHexView
import com.cyderel.spirefit.utilities.SpireGradientDrawable
import com.cyderel.spirefit.views.GradientView

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.design.coordinatorLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * Only createView assigns the fields below, so reading any of them before it runs throws
 * UninitializedPropertyAccessException.
 */
class EmailSentActivityUi : AnkoComponent<EmailSentActivity> {
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var hexView: DoubleHexView
    lateinit var sentEmailLabel: TextView
    lateinit var emailLabel: TextView
    lateinit var urlDescLabel: TextView
    lateinit var urlLabel: TextView
    lateinit var waveImage: GradientView

    /**
     * with(ui) makes the Anko builders act on the activity's context, and the block's last
     * expression becomes the returned root view.
     */
    override fun createView(ui: AnkoContext<EmailSentActivity>): View = with(ui) {
        coordinatorLayout = coordinatorLayout {
            backgroundDrawable = SpireGradientDrawable(ctx)

            verticalLayout {
                topPadding = dip(55)
                bottomPadding = dip(40)
                gravity = Gravity.CENTER_HORIZONTAL

                relativeLayout {
                    topPadding = dip(5)
                    bottomPadding = dip(5)
                    // With clipChildren and clipToPadding off, children may draw past their bounds
                    // and into the 5dp padding, such as the card's 2dp elevation shadow.
                    clipChildren = false
                    clipToPadding = false

                    // Kept in a local so the two sparkle views can position themselves relative to
                    // it.
                    val envelopeBackground = relativeLayout {
                        // RelativeLayout rules such as leftOf and rightOf find their anchor by id,
                        // so the card needs one before the sparkle views refer to it.
                        id = genId()
                        background = DrawableGenerator.getRoundedRect(context, 3f, Core.theme.cardBackground)
                        // dip returns whole pixels for the screen density, but elevation takes a
                        // Float, hence the conversion.
                        elevation = dip(2).toFloat()

                        imageView {
                            setImageDrawable(DrawableGenerator.getTintedDrawable(context, R.drawable.envelope_fields, Core.theme.envelopeFields))
                        }.lparams {
                            centerVertically()
                            leftMargin = dip(15)
                            // With a 15dp margin and 71dp width, the fields image spans 15–86dp.
                            // The wave image starts at 80dp, so the two overlap by 6dp.
                            width = dip(71)
                            height = dip(97)
                        }

                        imageView {
                            imageResource = R.drawable.envelope_stamp
                            alpha = 0.29f
                        }.lparams {
                            alignParentRight()
                            topMargin = dip(15)
                            rightMargin = dip(15)
                            width = dip(32)
                            height = dip(33)
                        }

                        waveImage = gradientView {
                            id = genId()
                            // Starts fully transparent. The view is kept in the waveImage field,
                            // so code holding this UI can raise its alpha later.
                            this.alpha = 0f
                            bitmapResourceId = R.drawable.envelope_wave
                            startColor = Core.theme.cardIconGradientStart
                            endColor = Core.theme.cardIconGradientEnd
                            gradientDirection = GradientView.GradientDirection.HORIZONTAL
                            // invalidate() asks for a redraw once the bitmap, colours and
                            // direction are all set.
                            invalidate()
                        }.lparams {
                            leftMargin = dip(80)
                            topMargin = dip(29)
                            width = dip(64)
                            height = dip(26)
                        }

                        hexView = doubleHexView {
                            alpha = 0f
                        }.lparams {
                            topMargin = dip(27)
                            // The hex spans 139–169dp across the 220dp card. The wave image ends
                            // at 80 + 64 = 144dp, so the two overlap by 5dp.
                            leftMargin = dip(139)
                            width = dip(30)
                            height = dip(30)
                        }

                    }.lparams {
                        width = dip(220)
                        height = dip(127)
                        centerHorizontally()
                    }

                    sparkleView {
                        setStars(2, 1, 1, 2)
                    }.lparams {
                        width = dip(70)
                        height = dip(127)
                        // The negative right margin pulls this 70dp column 6dp over the card's
                        // left edge. The right-hand sparkle column has no such margin, so the row
                        // measures 70 + 220 + 70 − 6 = 354dp.
                        rightMargin = dip(-6)
                        // Refers to envelopeBackground, which is declared above, so it already has
                        // its id when this rule is added.
                        leftOf(envelopeBackground)
                    }

                    sparkleView {
                        setStars(1, 1, 2, 2)
                    }.lparams {
                        width = dip(70)
                        height = dip(127)
                        rightOf(envelopeBackground)
                    }
                }.lparams {
                    width = matchParent
                    height = wrapContent
                }

                // Unlike emailLabel and urlLabel, this label gets its text here, but it stays
                // reachable through a field.
                sentEmailLabel = textView {
                    leftPadding = dip(35)
                    rightPadding = dip(35)
                    textColor = Color.WHITE
                    textSize = 15f
                    typeface = MEDIUM_TYPEFACE
                    gravity = Gravity.CENTER
                    text = "You're almost done! We sent you an email with a magic link to sign in to your account."
                }.lparams {
                    topMargin = dip(50)
                    width = matchParent
                    height = wrapContent
                }

                textView {
                    leftPadding = dip(25)
                    rightPadding = dip(25)
                    textColor = Color.WHITE
                    textSize = 15f
                    typeface = MEDIUM_TYPEFACE
                    gravity = Gravity.CENTER
                    text = "Check your email listed below:"
                }.lparams {
                    topMargin = dip(55)
                    width = matchParent
                    height = wrapContent
                }

                // No text is set here, so the label stays empty until code holding this UI fills
                // it through the emailLabel field.
                emailLabel = textView {
                    leftPadding = dip(25)
                    rightPadding = dip(25)
                    textColor = Color.WHITE
                    textSize = 18f
                    typeface = MEDIUM_TYPEFACE
                    gravity = Gravity.CENTER
                }.lparams {
                    topMargin = dip(3)
                    width = matchParent
                    height = wrapContent
                }

                // Fills the remaining height so the URL labels sit at the bottom
                space().lparams {
                    width = matchParent
                    // A zero height with weight 1 gives this space all the column height the other
                    // children leave unused.
                    height = 0
                    weight = 1f
                }

                // There is no top margin, so this label sits directly under the spacer.
                urlDescLabel = textView {
                    leftPadding = dip(25)
                    rightPadding = dip(25)
                    // The only label that takes its colour from the theme rather than white.
                    textColor = Core.theme.hexGradientEnd
                    textSize = 13f
                    typeface = MEDIUM_TYPEFACE
                    gravity = Gravity.CENTER
                    text = "This is your League URL:"
                }.lparams {
                    width = matchParent
                    height = wrapContent
                }

                // Like emailLabel, this label is left empty for the caller to fill.
                urlLabel = textView {
                    leftPadding = dip(25)
                    rightPadding = dip(25)
                    textColor = Color.WHITE
                    textSize = 18f
                    typeface = MEDIUM_TYPEFACE
                    gravity = Gravity.CENTER
                }.lparams {
                    topMargin = dip(3)
                    width = matchParent
                    height = wrapContent
                }
            }.lparams {
                width = matchParent
                // The column must match its parent's height, or the weighted spacer would have no
                // leftover height to take.
                height = matchParent
            }
        }
        // Returned as the root of the activity's layout, and also kept in the coordinatorLayout
        // field.
        coordinatorLayout
    }
}
