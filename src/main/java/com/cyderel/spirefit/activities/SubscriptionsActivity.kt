/*
 * Builds a screen that shows the user's Pro subscription state and offers annual or monthly
 * purchase or a link to the Google Play account page. contentCreator creates every view once, with
 * the state-dependent ones hidden, and stores them in lateinit fields. onCreate then attaches the
 * purchase and manage click handlers and subscribes to a stream that re-checks the subscription
 * whenever it is triggered. Each result goes to render, which sets texts and visibilities for one
 * of four cases. The purchasedButtonTapped flag, set by the purchase taps and cleared by the
 * subscriber, ensures that a purchase started here triggers only one backend user refresh.
 */
package com.cyderel.spirefit.activities

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.transition.Fade
import android.transition.TransitionManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.cyderel.spirefit.PurchaseManager
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.UserResponse
import com.cyderel.spirefit.components.tracking.EventType
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.utilities.FitHttpExceptionOperator
import com.cyderel.spirefit.components.utilities.OpaqueButtonDrawable
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.compositeBitmapView
import com.cyderel.spirefit.components.proBadgeView
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.utilities.InAppProducts

import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.below
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.sameTop
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko._LinearLayout

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Activity whose content comes from contentCreator; the scrolling and header behaviour come from
 * ScrollingSpireFitActivity.
 */
class SubscriptionsActivity : ScrollingSpireFitActivity() {

    /**
     * Both header texts are null; the screen's title is drawn inside the content by titleLabel,
     * which render rewrites for every state.
     */
    override val primaryHeaderText: String? = null

    override val secondaryHeaderText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Billing is enabled before the base setup runs. purchaseManager is still read with safe
        // calls below, so if it is null the purchase taps do nothing.
        enableBilling()
        super.onCreate(savedInstanceState)
        // Set their tracking screen
        screenName = EventType.SCREEN_SUBSCRIPTIONS
        // The click handlers touch lateinit views, so contentCreator must already have assigned
        // them by the time super.onCreate returns, or these lines throw.
        annualButton.setOnClickListener {
            trackEvent(EventType.EVENT_TAP_UPGRADE_TO_PRO_ANNUAL)
            // Remember that a purchase was started from this screen
            purchasedButtonTapped = true
            // Starts the Play purchase flow for the annual product, with this activity as the host
            // of the purchase UI.
            purchaseManager?.startPurchase(InAppProducts.PREMIUM_ANNUAL_ID, this@SubscriptionsActivity)
        }
        monthlyButton.setOnClickListener {
            trackEvent(EventType.EVENT_TAP_UPGRADE_TO_PRO_MONTHLY)
            // Remember that a purchase was started from this screen
            purchasedButtonTapped = true
            purchaseManager?.startPurchase(InAppProducts.PREMIUM_MONTHLY_ID, this@SubscriptionsActivity)
        }
        // Opens the Play Store account page; if no app can handle the VIEW intent, the exception
        // is printed and the tap does nothing else.
        manageButton.setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://play.google.com/store/account")
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Check the subscription state right away, whenever the billing service connects, and on lifecycle events
        val initialValue = Observable.just(Unit)
        // Emits each time the billing service connects, so a check that ran before the connection
        // is repeated once billing is usable.
        val serviceConnected = purchaseManager?.serviceConnectedObservable
        // Only the lifecycle events that SubscriptionsActivityResumeFilter accepts trigger a
        // re-check.
        val lifecycle = lifecycle().filter(SubscriptionsActivityResumeFilter)
        // switchMap drops a pending check when a newer trigger arrives. For example, the initial
        // tick starts check A, and the service connects before A finishes; A is unsubscribed, and
        // only the result of check B reaches render.
        val variableSubscribe = Observable.merge(initialValue, serviceConnected, lifecycle)
                .switchMap { purchaseManager?.checkCurrentSubscriptionState() }
        // SubscriptionsActivityBindingError handles a failure. Under Rx rules that error ends the
        // stream, so later triggers no longer re-render the screen.
        variableSubscribe.subscribe({ subData: PurchaseManager.SubDataContainer ->
            // Don't hit the backend if they only visited the screen but didn't initiate a purchase here
            if (purchasedButtonTapped && subData.result == PurchaseManager.SubscriptionState.PLAY_ACTIVE) {
                // Track!
                trackEvent(EventType.EVENT_UPGRADE_TO_PRO)
                // Make sure to set this to false so we don't hit the backend every time
                purchasedButtonTapped = false
                // Fallback message passed to FitHttpExceptionOperator below.
                val defaultError = "Uh oh! Something went wrong!"
                // The refreshed user goes to the auth cache and failures are only logged.
                // FitHttpExceptionOperator maps HTTP errors using defaultError as its fallback text.
                val meObservable = Core.api.service.getMe()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .lift(FitHttpExceptionOperator(UserResponse::class.java, defaultError))
                // This inner subscription is separate from variableSubscribe; a later switchMap on
                // the outer stream does not cancel it.
                meObservable.subscribe(SubscriptionsActivityUserUpdate, SubscriptionsActivityUserUpdateError)
            }

            // render runs for every emission and does not wait for the getMe call above to finish.
            render(subData)
        }, SubscriptionsActivityBindingError)
    }

    override fun onResume() {
        super.onResume()
    }
    
    /**
     * Set to true by either purchase button and cleared the first time a PLAY_ACTIVE result is
     * seen after that. Two PLAY_ACTIVE results after one tap therefore refresh the user once.
     * Because it is a private field with no saved state, a recreated activity starts at false.
     */
    private var purchasedButtonTapped = false
    /**
     * These lateinit views are assigned only inside contentCreator; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bulletLayout: ViewGroup
    private lateinit var annualButton: RelativeLayout
    private lateinit var memberSinceLabel: TextView
    private lateinit var titleUnderline: View
    private lateinit var monthlyButton: TextView
    private lateinit var tosButton: TextView
    private lateinit var subDataLayout: ViewGroup
    private lateinit var manageButton: TextView
    private lateinit var errorLabel: TextView
    /**
     * True until the first render, so only the first state change is animated.
     */
    private var initialLoad = true
    /**
     * Picks one of four layouts. The first is an active state (PLAY_ACTIVE,
     * PLAY_ACTIVE_WRONG_ACCOUNT or OTHER_ACTIVE) that also has a subscription. The others are
     * PLAY_WRONG_ACCOUNT, UNKNOWN, and everything else. A null subData, or an active state whose
     * subscription is null, falls through to the upgrade layout with the purchase buttons. For
     * example, PLAY_ACTIVE with a null subscription shows the purchase buttons.
     */
    private fun render(subData: PurchaseManager.SubDataContainer?) {
        if (initialLoad) {
            // Animate this transition
            val fade = Fade()
            fade.duration = 200
            // beginDelayedTransition animates the visibility changes made below, so the hidden
            // views fade in over 200 ms instead of appearing at once.
            TransitionManager.beginDelayedTransition(mainUi.contentLayout as ViewGroup, fade)
            initialLoad = false
        }
        // A non-null subscription is required in addition to the state, because the member-since,
        // plan-name and valid-until texts are all read from it.
        if ((subData?.result == PurchaseManager.SubscriptionState.PLAY_ACTIVE ||
                subData?.result == PurchaseManager.SubscriptionState.PLAY_ACTIVE_WRONG_ACCOUNT ||
                subData?.result == PurchaseManager.SubscriptionState.OTHER_ACTIVE) && subData?.subscription != null) {
            titleLabel.text = "Thanks for being a Rove Pro!"
            // The purchase date is formatted with the "MMM d, YYYY" pattern inside the string
            // template.
            memberSinceLabel.text = "Rove Pro since ${subData.subscription?.billing?.getPurchasedAt()?.toString("MMM d, YYYY")}"
            memberSinceLabel.visibility = View.VISIBLE
            titleUnderline.visibility = View.GONE
            bulletLayout.visibility = View.GONE
            annualButton.visibility = View.GONE
            monthlyButton.visibility = View.GONE
            tosButton.visibility = View.GONE
            subDataLayout.visibility = View.VISIBLE
            // The plan counts as annual when the product id contains "annual" in any letter case
            // or is the annual Play product. A null product id shows as monthly.
            val annual = (subData.subscription?.product?.let { it.contains("annual", true) || it == InAppProducts.PREMIUM_ANNUAL_ID } ?: false)
            subNameLabel.text = if (annual) "Rove Pro Annual" else "Rove Pro Monthly"
            // The expiry date is formatted the same way as the purchase date above.
            subValidUntilLabel.text = "Valid until ${subData.subscription?.billing?.getExpiresAt()?.toString("MMM d, YYYY")}"
            manageButton.text = "Manage Subscription"
            // Only PLAY_ACTIVE offers the manage button. The two other active states hide it and
            // explain in errorLabel why the subscription can't be changed from here.
            if (subData.result == PurchaseManager.SubscriptionState.PLAY_ACTIVE) {
                manageButton.visibility = View.VISIBLE
                errorLabel.visibility = View.GONE
            } else if (subData.result == PurchaseManager.SubscriptionState.PLAY_ACTIVE_WRONG_ACCOUNT) {
                manageButton.visibility = View.GONE
                errorLabel.visibility = View.VISIBLE
                errorLabel.text = "You're now paying for a different Pro account on Google Play, but this one still has some time left!"
            } else {
                manageButton.visibility = View.GONE
                errorLabel.visibility = View.VISIBLE
                errorLabel.text = "You're managing your Pro account on a different platform. To make changes, please use the platform used to make the purchase."
            }
        } else if (subData?.result == PurchaseManager.SubscriptionState.PLAY_WRONG_ACCOUNT) {
            // There's a sub on play for the wrong account id
            titleLabel.text = "Rove Pro"
            memberSinceLabel.visibility = View.GONE
            titleUnderline.visibility = View.VISIBLE
            bulletLayout.visibility = View.GONE
            annualButton.visibility = View.GONE
            monthlyButton.visibility = View.GONE
            tosButton.visibility = View.GONE
            subDataLayout.visibility = View.GONE
            manageButton.visibility = View.VISIBLE
            errorLabel.visibility = View.VISIBLE
            manageButton.text = "Go to Google Play"
            errorLabel.text = "You are paying for a Pro subscription for another account. To enable Pro for this account, cancel the Pro subscription on the other account and then sign up for Pro on this account."

        } else if (subData?.result == PurchaseManager.SubscriptionState.UNKNOWN) {
            // There was an error getting their subscription data
            titleLabel.text = "Rove Pro"
            memberSinceLabel.visibility = View.GONE
            titleUnderline.visibility = View.VISIBLE
            bulletLayout.visibility = View.GONE
            annualButton.visibility = View.GONE
            monthlyButton.visibility = View.GONE
            tosButton.visibility = View.GONE
            subDataLayout.visibility = View.GONE
            manageButton.visibility = View.GONE
            errorLabel.visibility = View.VISIBLE
            errorLabel.text = "Oops! An error occurred while getting information about your subscription! Please try again later."
        } else {
            // They are a basic user or they did not finish purchasing the Pro subscription
            titleLabel.text = "Upgrade to Rove Pro"
            memberSinceLabel.visibility = View.GONE
            titleUnderline.visibility = View.VISIBLE
            bulletLayout.visibility = View.VISIBLE
            annualButton.visibility = View.VISIBLE
            monthlyButton.visibility = View.VISIBLE
            tosButton.visibility = View.VISIBLE
            manageButton.visibility = View.GONE
            subDataLayout.visibility = View.GONE
        }
    }

    /**
     * Each read of this getter returns a new builder lambda that appends the header, the bullet
     * list, the subscription details, the buttons and the error label in that order. Every view
     * that render toggles starts GONE, so nothing state-specific shows before the first result.
     */
    override val contentCreator: _LinearLayout.() -> Unit get() {
        return {
            // Remove all padding from this layout
            this.setPadding(0, 0, 0, 0)
            // First create a layout to hold all of the top-most views
            relativeLayout {
                // First add a composite bitmap view for the background stars
                val stars = compositeBitmapView {
                    // An id is needed so the badge below can reference this view with sameTop.
                    id = genId()
                    // Create the stars
                    addTintedBitmap(R.drawable.rove_sub_banner_circles, Core.theme.bannerStarCircles)
                    addTintedBitmap(R.drawable.rove_sub_banner_hexagons, Core.theme.bannerStarHexagons)
                    addTintedBitmap(R.drawable.rove_sub_banner_triangles, Core.theme.bannerStarTriangles)
                    addTintedBitmap(R.drawable.rove_sub_banner_squares, Core.theme.bannerStarSquares)
                }.lparams {
                    // Match the width of the parent
                    width = matchParent
                    height = dip(150)
                    // In the 170 dp header the stars fill the bottom 150 dp, so their top edge
                    // sits 20 dp below the header's top.
                    alignParentBottom()
                }

                proBadgeView {
                    // Set the stroke
                    strokePaint.color = Core.theme.backgroundGradientStart
                    // Stroke width and corner radius go through dip() so the outline scales with
                    // screen density.
                    strokePaint.strokeWidth = dip(2).toFloat()
                    strokePaint.strokeJoin = Paint.Join.ROUND
                    strokePaint.strokeCap = Paint.Cap.ROUND
                    strokePaint.pathEffect = CornerPathEffect(dip(3).toFloat())
                    // Set the bitmap/sub icon
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.pro_rocket_banner_icon)
                    // Offset the icon a bit
                    bitmapVerticalOffset = dip(3)
                }.lparams {
                    width = dip(71)
                    height = dip(71)
                    // Align with the top of the stars and center it
                    sameTop(stars)
                    centerHorizontally()
                    topMargin = dip(21)
                }

                // The title gets an id because memberSinceLabel and titleUnderline are positioned
                // with below(titleLabel).
                titleLabel = textView {
                    id = genId()
                    textColor = Core.theme.infoScreenHeaderPrimaryLabel
                    textSize = 20f
                    includeFontPadding = false
                    typeface = MEDIUM_TYPEFACE
                    setShadowLayer(dip(6).toFloat(), 0f, 0f, Core.theme.backgroundGradientStart)
                }.lparams {
                    width = wrapContent
                    height = wrapContent
                    // 124 dp puts the title 12 dp under the badge, which ends at 112 dp.
                    topMargin = dip(124)
                    centerHorizontally()
                }

                // Shown only for active subscriptions; render fills in its date.
                memberSinceLabel = textView {
                    id = genId()
                    textColor = Core.theme.proBadgeIcon
                    textSize = 10f
                    includeFontPadding = false
                    visibility = View.GONE
                }.lparams {
                    width = wrapContent
                    height = wrapContent
                    topMargin = dip(4)
                    centerHorizontally()
                    below(titleLabel)
                }

                // A short divider under the title, shown by render in every layout except the
                // active one.
                titleUnderline = view {
                    backgroundColor = Core.theme.proHeaderLine
                    visibility = View.GONE
                }.lparams {
                    width = dip(26)
                    height = dip(1)
                    below(titleLabel)
                    centerHorizontally()
                    topMargin = dip(9)
                }
            }.lparams {
                width = matchParent
                height = dip(170)
            }

            // Rows are placed by fixed top margins, 43 dp apart, inside a 180 dp box. The dots are
            // at 3, 46 and 89 dp and the texts at 0, 43 and 86 dp; the 3 dp offset lines each 13
            // dp dot up with its first line of text.
            bulletLayout = relativeLayout {
                visibility = View.GONE

                proBadgeView {
                    // We want a circle with no icon
                    bitmap = null
                }.lparams {
                    topMargin = dip(3)
                    width = dip(13)
                    height = dip(13)
                }

                textView {
                    textColor = Core.theme.infoScreenBodyText
                    textSize = 15f
                    includeFontPadding = false
                    text = "Members can join up to 5 leagues"
                }.lparams {
                    width = wrapContent
                    height = wrapContent
                    // A 28 dp left margin leaves 15 dp between the 13 dp dot and the text.
                    leftMargin = dip(28)
                }

                proBadgeView {
                    bitmap = null
                }.lparams {
                    topMargin = dip(46)
                    width = dip(13)
                    height = dip(13)
                }

                textView {
                    textColor = Core.theme.infoScreenBodyText
                    textSize = 15f
                    includeFontPadding = false
                    text = "Rove Pro badge next to your picture"
                }.lparams {
                    topMargin = dip(43)
                    width = wrapContent
                    height = wrapContent
                    leftMargin = dip(28)
                }

                proBadgeView {
                    // We want a circle with no icon
                    bitmap = null
                }.lparams {
                    topMargin = dip(89)
                    width = dip(13)
                    height = dip(13)
                }

                textView {
                    textColor = Core.theme.infoScreenBodyText
                    textSize = 15f
                    includeFontPadding = false
                    text = "We will continue to build features that add value to our Pro members"
                }.lparams {
                    topMargin = dip(86)
                    width = wrapContent
                    height = wrapContent
                    leftMargin = dip(28)
                }
            }.lparams {
                topMargin = dip(25)
                leftMargin = dip(46)
                rightMargin = dip(36)
                width = matchParent
                height = dip(180)
            }

            // Create the layout that contains subscription information like the name and expiration date
            subDataLayout = linearLayout {
                orientation = LinearLayout.VERTICAL
                // Set the padding
                topPadding = dip(30)
                leftPadding = dip(20)
                rightPadding = dip(20)
                visibility = View.GONE

                textView {
                    textColor = Core.theme.infoScreenHeaderPrimaryLabel
                    textSize = 10f
                    includeFontPadding = false
                    text = "MEMBERSHIP"
                }.lparams {
                    width = wrapContent
                    height = wrapContent
                }

                view {
                    backgroundColor = Core.theme.thinDivider
                }.lparams {
                    // Add 4dp to the top margin
                    topMargin = dip(4)
                    bottomMargin = dip(18)
                    width = matchParent
                    height = dip(1)
                }

                linearLayout {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL

                    // No properties are set, so this badge keeps whatever bitmap proBadgeView
                    // draws by default, unlike the empty circles in the bullet list.
                    proBadgeView {
                    }.lparams {
                        width = dip(20)
                        height = dip(20)
                        // Have a little space on the right side
                        rightMargin = dip(6)
                    }

                    subNameLabel = textView {
                        textColor = Core.theme.infoScreenBodyText
                        textSize = 18f
                        typeface = Typeface.DEFAULT_BOLD
                        includeFontPadding = false
                    }.lparams {
                        width = wrapContent
                        height = wrapContent
                    }
                }.lparams {
                    width = matchParent
                    height = wrapContent
                }

                textView {
                    textColor = Core.theme.infoScreenHeaderPrimaryLabel
                    textSize = 10f
                    includeFontPadding = false
                    text = "SUBSCRIPTION"
                }.lparams {
                    topMargin = dip(30)
                    width = wrapContent
                    height = wrapContent
                }

                view {
                    backgroundColor = Core.theme.thinDivider
                }.lparams {
                    // Add 4dp to the top margin
                    topMargin = dip(4)
                    bottomMargin = dip(18)
                    width = matchParent
                    height = dip(1)
                }

                subValidUntilLabel = textView {
                    textColor = Core.theme.infoScreenBodyText
                    textSize = 18f
                    typeface = Typeface.DEFAULT_BOLD
                    includeFontPadding = false
                }.lparams {
                    width = wrapContent
                    height = wrapContent
                }
            }.lparams {
                width = matchParent
                height = dip(180)
            }
            // A RelativeLayout acting as a button: the star images are pinned to the left and
            // right edges, and the two labels are centered at 13 dp and 35 dp within its 62 dp
            // height.
            annualButton = relativeLayout {
                backgroundDrawable = OpaqueButtonDrawable.generateStatefulDrawable(Core.theme.proBadgeIcon, Core.theme.proBadgeIcon, 0, 2)
                visibility = View.GONE

                imageView {
                    setImageDrawable(DrawableGenerator.getTintedDrawable(context,
                            com.cyderel.spirefit.R.drawable.pro_button_stars_left, Core.theme.proBadgeLabel))
                }.lparams {
                    leftMargin = dip(7)
                    height = matchParent
                    width = wrapContent
                }

                imageView {
                    setImageDrawable(DrawableGenerator.getTintedDrawable(context,
                            com.cyderel.spirefit.R.drawable.pro_button_stars_right, Core.theme.proBadgeLabel))
                }.lparams {
                    rightMargin = dip(7)
                    height = matchParent
                    width = wrapContent
                    alignParentRight()
                }

                textView {
                    textColor = Core.theme.proBadgeLabel
                    textSize = 18f
                    typeface = MEDIUM_TYPEFACE
                    includeFontPadding = false
                    // The price text is fixed in the layout, not read from the billing products.
                    text = "$29.99 per year"
                }.lparams {
                    width = wrapContent
                    height = wrapContent
                    centerHorizontally()
                    topMargin = dip(13)
                }

                textView {
                    textColor = Core.theme.proHeaderLine
                    textSize = 10f
                    includeFontPadding = false
                    text = "Save $5.98 / Year"
                }.lparams {
                    width = wrapContent
                    height = wrapContent
                    centerHorizontally()
                    topMargin = dip(35)
                }
            }.lparams {
                width = matchParent
                height = dip(62)
                topMargin = dip(50)
                leftMargin = dip(15)
                rightMargin = dip(15)
            }

            // Uses the same stateful background as the annual button, but as a plain centered
            // TextView.
            monthlyButton = textView {
                textSize = 15f
                textColor = Core.theme.proBadgeLabel
                typeface = MEDIUM_TYPEFACE
                gravity = Gravity.CENTER
                includeFontPadding = false
                backgroundDrawable = OpaqueButtonDrawable.generateStatefulDrawable(Core.theme.proBadgeIcon, Core.theme.proBadgeIcon, 0, 2)
                text = "$2.99 per month"
                visibility = View.GONE
            }.lparams {
                width = matchParent
                height = dip(62)
                topMargin = dip(15)
                leftMargin = dip(15)
                rightMargin = dip(15)
            }

            tosButton = textView {
                textColor = Core.theme.infoScreenHeaderSecondaryLabel
                textSize = 12f
                includeFontPadding = false
                gravity = Gravity.CENTER_HORIZONTAL
                text = "Terms of Service"
                // This is the only click handler attached while the views are built; the purchase
                // and manage handlers are attached in onCreate.
                setOnClickListener {
                    // Open the URL
                    try {
                        // The link comes from a string resource and opens in whatever app handles
                        // VIEW for that URI.
                        context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(context.getString(R.string.api_terms_of_services))))
                    } catch (e: Exception) {
                        // Do nothing if the user doesn't have an app that can handle the intent
                    }
                }
                visibility = View.GONE
            }.lparams {
                width = matchParent
                height = wrapContent
                topMargin = dip(13)
            }

            // Has no fixed text; render writes a message for every state except the upgrade
            // layout.
            errorLabel = textView {
                leftPadding = dip(30)
                rightPadding = dip(30)
                textSize = 14f
                textColor = Core.theme.infoScreenBodyText
                gravity = Gravity.CENTER_HORIZONTAL
                // Hidden until the subscription state is known
                visibility = View.GONE
            }.lparams {
                topMargin = dip(60)
                width = matchParent
                height = wrapContent
            }

            // render switches this label between "Manage Subscription" and "Go to Google Play",
            // but the click always opens the same Play account page.
            manageButton = textView {
                textSize = 15f
                textColor = Core.theme.proBadgeLabel
                typeface = MEDIUM_TYPEFACE
                gravity = Gravity.CENTER
                includeFontPadding = false
                backgroundDrawable = OpaqueButtonDrawable.generateStatefulDrawable(Core.theme.proBadgeIcon, Core.theme.proBadgeIcon, 0, 2)
                text = "Manage Subscription"
                visibility = View.GONE
            }.lparams {
                width = matchParent
                height = dip(48)
                topMargin = dip(50)
                leftMargin = dip(15)
                rightMargin = dip(15)
            }
        }
    }

    /**
     * Declared after use but, like the fields above, assigned inside contentCreator; render writes
     * titleLabel in every branch, so it must be built before the first result arrives.
     */
    private lateinit var titleLabel: TextView
    /**
     * Filled only in the active layout, with the expiry date.
     */
    private lateinit var subValidUntilLabel: TextView
    /**
     * Shows "Rove Pro Annual" or "Rove Pro Monthly", depending on the product id check in render.
     */
    private lateinit var subNameLabel: TextView
}
