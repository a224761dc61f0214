/*
 * Holds the app's colour scheme as ARGB integers in a companion object, so every value is reached
 * as OriginalTheme.name without an instance. A small set of palette colours is parsed first. Every
 * role-named colour after it either copies a palette value or takes one with its alpha replaced
 * through ColorUtils.setAlphaComponent. Properties are initialised once, top to bottom, when the
 * companion is first touched, so each derived value is a snapshot: reassigning a palette var later
 * leaves the roles already computed from it unchanged.
 */
package com.cyderel.spirefit

import android.graphics.Color
import android.support.v4.graphics.ColorUtils

class OriginalTheme {
    /**
     * All members except logoInnerHex are mutable statics, so any code can repaint a role at
     * runtime; a reader sees the new value only if it reads the property again rather than keeping
     * an earlier copy.
     */
    companion object {
        // Brand Colors
        var palettePrimaryBackgroundColor1 = Color.parseColor("#FF8B4C")
        var palettePrimaryBackgroundColor2 = Color.parseColor("#FF4C4C")
        var paletteProColor = Color.parseColor("#88e6ea")
        var paletteActionColor = Color.parseColor("#FF5D4C")
        var paletteHighlightColor1 = Color.parseColor("#FFA472")
        var paletteHighlightColor2 = Color.parseColor("#FEE28E")
        var paletteLightDividerColor = Color.parseColor("#F5F5F5")
        var paletteLightLabelColor = Color.parseColor("#CECECE")
        var paletteMediumLabelColor = Color.parseColor("#B3B3B3")
        var paletteStrongLabelColor = Color.parseColor("#3F3F3F")
        /**
         * Color.BLACK and Color.WHITE are opaque platform constants, so these three palette
         * entries need no parsing.
         */
        var paletteStrongestLabelColor = Color.BLACK
        var paletteGoalColor = Color.parseColor("#EAEAEA")
        var paletteBodyContrastColor = Color.WHITE
        var paletteShadingColor = Color.BLACK

        // Background
        var backgroundGradientStart = palettePrimaryBackgroundColor1
        var backgroundGradientEnd = palettePrimaryBackgroundColor2
        // Logo
        var logoOuterHex =  paletteBodyContrastColor
        /**
         * Declared val, so unlike its neighbours it cannot be reassigned after initialisation.
         */
        val logoInnerHex =  paletteHighlightColor2
        // Confetti
        var confetti1 = paletteProColor
        var confetti2 = palettePrimaryBackgroundColor2
        var confetti3 = paletteHighlightColor2
        // Action Button
        var actionButtonBackground = paletteActionColor
        var actionButtonLabel = paletteBodyContrastColor
        /**
         * setAlphaComponent keeps the RGB of its first argument and swaps in the given alpha,
         * which must be 0 to 255 or it throws; white with 127 gives 0x7FFFFFFF, about half opaque,
         * and 20 gives 0x14FFFFFF, a faint tint.
         */
        var actionCancelButtonLabel = ColorUtils.setAlphaComponent(paletteBodyContrastColor, 127)
        var actionCancelButtonHighlight = ColorUtils.setAlphaComponent(paletteBodyContrastColor, 20)
        // New User Settings Button
        var settingLargeButton: Int = 0
        // Page Indicator
        var pagerDotSelected = paletteBodyContrastColor
        /**
         * Same half alpha as the cancel label but computed separately, so the two can diverge if
         * either is reassigned.
         */
        var pagerDotUnselected = ColorUtils.setAlphaComponent(paletteBodyContrastColor, 127)
        // New User Sign In Fields
        var signInFieldLabel = paletteBodyContrastColor
        var signInFieldHintLabel = paletteHighlightColor2
        var signInFieldErrorLabel = paletteHighlightColor2
        var signInFieldLine = ColorUtils.setAlphaComponent(paletteBodyContrastColor, 127)
        // Common Button
        var commonButtonBackground = ColorUtils.setAlphaComponent(paletteHighlightColor1, 50)
        var commonButtonBorder = paletteHighlightColor1
        var commonButtonBackgroundHighlight = paletteHighlightColor1
        var commonButtonLabel = paletteBodyContrastColor
        // Hex Button
        var hexGradientStart = paletteHighlightColor1
        var hexGradientEnd = paletteHighlightColor2
        var hexSecondaryLabel = paletteHighlightColor2
        var hexPrimaryLabel =  paletteBodyContrastColor
        // Loading
        var loadingParticle = paletteHighlightColor2
        // Bar Chart
        var barChartCheckmarkCircle = paletteHighlightColor1
        var barChartMiniGoalCircle = paletteHighlightColor2
        var barChartCheckmarkCheck = paletteBodyContrastColor
        var barChartShareGoalBar = paletteActionColor
        var barChartShareCheckmarkCircle = palettePrimaryBackgroundColor1
        var barChartGradientStart = palettePrimaryBackgroundColor1
        var barChartGradientEnd = palettePrimaryBackgroundColor2
        var barChartLightGradientStart = paletteHighlightColor2
        var barChartLightGradientEnd = paletteHighlightColor1
        var barChartGoalBar = paletteGoalColor
        var barChartLabel = paletteLightLabelColor
        var barChartToolTip = paletteStrongLabelColor
        var barChartToolTipText = paletteBodyContrastColor
        // Info Screens
        var infoScreenHeaderPrimaryLabel = paletteBodyContrastColor
        var infoScreenHeaderSecondaryLabel = paletteHighlightColor2
        var infoScreenBodyText = paletteBodyContrastColor
        // Settings
        var thinDivider = ColorUtils.setAlphaComponent(paletteBodyContrastColor, 68)
        var settingPrimaryLabel = paletteBodyContrastColor
        var settingSecondaryLabel = paletteHighlightColor2
        var settingButton = paletteBodyContrastColor
        var settingButtonHighlight = paletteLightLabelColor
        var settingButtonLabel = palettePrimaryBackgroundColor2
        var settingSliderTrack = paletteShadingColor
        var settingSliderThumbIconOff = paletteHighlightColor1
        var settingSliderThumbIconOn = paletteBodyContrastColor
        var settingLargeButtonBorder = paletteBodyContrastColor
        var settingLargeButtonLabel = paletteBodyContrastColor
        /**
         * Uses 125, not the 127 of the other half-transparent whites, giving 0x7DFFFFFF.
         */
        var settingLargeButtonHighlight = ColorUtils.setAlphaComponent(paletteBodyContrastColor, 125)

        // Dialog Modal
        var modalBackground = palettePrimaryBackgroundColor2
        /**
         * Both modal shades tint black by alpha: 34 (0x22) for the bar and 85 (0x55) for the
         * highlight, so over the same background the highlight is the darker of the two.
         */
        var modalButtonBar = ColorUtils.setAlphaComponent(paletteShadingColor, 34)
        var modalButtonHighlight = ColorUtils.setAlphaComponent(paletteShadingColor, 85)
        var modalButtonText = paletteBodyContrastColor
        var modalIcon = paletteBodyContrastColor
        var modalTitleLabel = paletteBodyContrastColor
        /**
         * 204 is 0xCC, about 80% opacity, keeping the description slightly dimmer than the fully
         * opaque title above.
         */
        var modalDescLabel = ColorUtils.setAlphaComponent(paletteBodyContrastColor, 204)
        var modalSecondaryLabel = paletteBodyContrastColor
        var modalFieldText = paletteBodyContrastColor
        var modalFieldHintText = ColorUtils.setAlphaComponent(paletteBodyContrastColor, 136)
        var modalFieldLine = ColorUtils.setAlphaComponent(paletteBodyContrastColor, 127)
        var modalFieldErrorLabel = paletteHighlightColor2

        // History List Item
        var historyPrimaryLabel = paletteBodyContrastColor
        var historySecondaryLabel = paletteHighlightColor2
        var historyDivider = paletteBodyContrastColor

        // New Team Container
        var actionBarIcon = paletteBodyContrastColor
        var actionBarIconText = palettePrimaryBackgroundColor2
        var actionBarBackground = palettePrimaryBackgroundColor2
        var actionBarBackgroundLine = paletteHighlightColor2
        var dashTabButton = paletteBodyContrastColor
        var dashTabSelectedLabel = paletteStrongLabelColor
        var dashTabUnselectedLabel = paletteBodyContrastColor

        // Invite Card
        var compCardEmptyBackground = palettePrimaryBackgroundColor1
        var compCardBackground = paletteBodyContrastColor
        /**
         * 221 is 0xDD, about 87% white, whereas compCardBackground above stays fully opaque.
         */
        var compCardMiniBackground = ColorUtils.setAlphaComponent(paletteBodyContrastColor, 221)
        var compCardLoadingImageBackground = paletteLightLabelColor
        var compCardImageShader = ColorUtils.setAlphaComponent(paletteShadingColor, 102)
        var compCardEmptyCardBorder = paletteHighlightColor2
        var compCardEmptyCardShade = paletteHighlightColor1
        var compCardMyTeamLabel = paletteBodyContrastColor
        var compCardMyTeamBackground = ColorUtils.setAlphaComponent(paletteShadingColor, 42)
        var compCardTitleLabel = paletteStrongLabelColor
        /**
         * Black at 136 (0x88), just over half opacity, the heaviest shade in the invite card
         * group, ahead of the image shader at 102.
         */
        var compCardTapOverlay = ColorUtils.setAlphaComponent(paletteShadingColor, 136)
        /**
         * The left and right value labels take the two primary background colours, the same pair
         * that feeds the background gradient, so reassigning either palette entry later changes
         * neither label.
         */
        var compCardLeftValueLabel = palettePrimaryBackgroundColor2
        var compCardRightValueLabel = palettePrimaryBackgroundColor1
        var compCardVsIconBorder = paletteProColor
        var compCardVsIconBackground = paletteBodyContrastColor
        var compCardVsLabel = paletteLightLabelColor
        var compCardStartCompIcon = palettePrimaryBackgroundColor1
        var compCardPrimaryAnnouncementLabel = paletteBodyContrastColor
        var compCardSecondaryAnnouncementLabel = ColorUtils.setAlphaComponent(paletteBodyContrastColor, 127)
        var translucentCardBackground = ColorUtils.setAlphaComponent(paletteBodyContrastColor, 34)
        var translucentCardHighlight = ColorUtils.setAlphaComponent(paletteBodyContrastColor, 127)
        var translucentCardPrimaryLabel = paletteBodyContrastColor
        var translucentCardSecondaryLabel = paletteHighlightColor2
        var translucentCardButton = paletteBodyContrastColor
        /**
         * Black at 17 (0x11), the lowest alpha used anywhere here, about 7% opacity.
         */
        var translucentCardButtonHighlight = ColorUtils.setAlphaComponent(paletteShadingColor, 17)
        var translucentCardButtonLabel = palettePrimaryBackgroundColor1

        // Card
        var cardBackground = paletteBodyContrastColor
        var cardBackgroundHighlight = ColorUtils.setAlphaComponent(paletteShadingColor, 51)
        var cardPrimaryLabel = paletteStrongestLabelColor
        var cardSecondaryLabel = paletteMediumLabelColor
        var cardTimeArrowIcon = paletteLightLabelColor
        var cardTab = palettePrimaryBackgroundColor2
        var cardTabSelectedLabel = paletteBodyContrastColor
        var cardTabUnselectedLabel = paletteMediumLabelColor
        var cardStatTitleLabel = paletteStrongestLabelColor
        var cardStatValueLabel = palettePrimaryBackgroundColor2
        /**
         * Derives from another role rather than a palette entry, so it must stay declared after
         * cardStatTitleLabel, whose value it reads at initialisation; that label is black, so
         * alpha 30 yields 0x1E000000.
         */
        var cardStatTitlePlaceholder = ColorUtils.setAlphaComponent(cardStatTitleLabel, 30)
        var cardIconGradientStart = palettePrimaryBackgroundColor1
        var cardIconGradientEnd = palettePrimaryBackgroundColor2
        var cardDivider = paletteGoalColor

        // Pro Badge
        var proBadgeIcon = paletteProColor
        var proBadgeLabel = paletteBodyContrastColor

        // Side Menu
        var sideMenuBackground = paletteBodyContrastColor
        var sideMenuNameLabel = paletteBodyContrastColor
        var sideMenuHeaderBackground = palettePrimaryBackgroundColor2
        var sideMenuItemIcon = paletteStrongestLabelColor
        var sideMenuItemLabel = paletteStrongestLabelColor
        /**
         * The item highlight (34) and bubble (165, 0xA5) both tint black; the bubble is about 65%
         * opaque against the highlight's 13%.
         */
        var sideMenuItemHighlight = ColorUtils.setAlphaComponent(paletteShadingColor, 34)
        var sideMenuBubble = ColorUtils.setAlphaComponent(paletteShadingColor, 165)
        var sideMenuBubbleLabel = paletteBodyContrastColor
        var sideMenuDivider = paletteLightDividerColor
        var sideMenuLink = paletteMediumLabelColor

        // Goal Card
        var goalCardTopLabel = paletteBodyContrastColor
        var goalCardEditText = paletteBodyContrastColor
        var goalCardTopShade = ColorUtils.setAlphaComponent(paletteShadingColor, 51)

        // Share Image
        var sharePrimaryLabel = paletteBodyContrastColor
        /**
         * Alpha 40 (0x28) leaves the secondary share label at about 16% white, far fainter than
         * the opaque primary label above it.
         */
        var shareSecondaryLabel = ColorUtils.setAlphaComponent(paletteBodyContrastColor, 40)
    }
}
