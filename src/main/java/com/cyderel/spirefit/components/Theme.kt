/*
 * Holds the app's colour theme: a list of palettes, the one in use, and many per-widget colour
 * integers derived from it. Palettes are stored as JSON strings in a backed string set. On every
 * load they are merged with the built-in HexPalette.proThemes list, whose entries become Palette
 * objects keyed by their name. initializeCurrentPalette must run first: it binds the backed
 * storage and picks currentPalette from the stored selection. loadTheme then copies the palette's
 * base colours into the widget fields, or derives them by alpha or blending. HexPalette is the
 * string form of a palette and Palette the parsed integer form, and each converts into the other.
 */
package com.cyderel.spirefit.components

import android.app.Application
import android.graphics.Color
import android.support.v4.graphics.ColorUtils

import com.cyderel.spirefit.components.utilities.BackedString
import com.cyderel.spirefit.components.utilities.BackedStringSet
import com.squareup.moshi.Moshi

import java.util.UUID

import timber.log.Timber

/**
 * Nothing runs on construction. The storage properties stay null and the colour fields keep their
 * initial values until initializeCurrentPalette and then loadTheme are called.
 */
class Theme {
    /**
     * Null until initializeCurrentPalette binds it to the "palettes" key. While it is null,
     * loadPalettes reads no stored palettes and savePalettes writes nothing, because both reach it
     * through ?. calls.
     */
    var paletteJsons: BackedStringSet? = null
    /**
     * Holds the uuid of the chosen palette; for built-in palettes this equals their name.
     * initializeCurrentPalette seeds it when it reads null, and cyclePalette overwrites it.
     */
    var selectedPalette: BackedString? = null

    /**
     * Starts with Palette's constructor defaults. applyPalette and loadPaletteFromJson replace it
     * and then call loadTheme; initializeCurrentPalette and cyclePalette replace it without doing
     * so.
     */
    var currentPalette = Palette()

    /**
     * -1 has every bit set, which as an ARGB int is opaque white, so each colour field below reads
     * as white until loadTheme assigns it.
     */
    var backgroundGradientStart: Int = -1
    var backgroundGradientEnd: Int = -1
    var historyBackgroundGradientStart: Int = -1
    var historyBackgroundGradientEnd: Int = -1
    var logoHexGradientStart: Int = -1
    var logoHexGradientEnd: Int = -1
    var welcomeGraphic: Int = -1
    var confetti1: Int = -1
    var confetti2: Int = -1
    var confetti3: Int = -1
    var actionButtonBackground: Int =
    -1
    var actionButtonLabel: Int = -1
    var actionCancelButtonLabel: Int = -1
    var actionCancelButtonHighlight: Int = -1
    var pagerDotSelected: Int = -1
    var pagerDotUnselected: Int = -1
    var signInFieldLabel: Int = -1
    var signInFieldHintLabel: Int = -1
    var signInFieldErrorLabel: Int = -1
    var signInFieldLine: Int = -1

    // Common
    var commonLightButtonBackground: Int = -1
    var commonLightButtonBorder: Int =
    -1
    var commonLightButtonBackgroundHighlight: Int = -1
    var commonDarkButtonBackground: Int = -1
    var commonDarkButtonBorder: Int = -1
    var commonDarkButtonBackgroundHighlight: Int = -1
    var commonButtonLabel: Int = -1
    var hexGradientStart: Int = -1
    var hexGradientEnd: Int = -1
    var hexSecondaryLabel: Int = -1
    var hexPrimaryLabel: Int = -1
    var loadingParticle: Int = -1

    // Bar Chart
    var barChartCheckmarkCircle: Int = -1
    var barChartMiniGoalCircle: Int = -1
    var barChartCheckmarkCheck: Int = -1
    var barChartShareGoalBar: Int = -1
    var barChartShareCheckmarkCircle: Int = -1
    var barChartGradientStart: Int =
    -1
    var barChartGradientEnd: Int =
    -1
    var barChartLightGradientStart: Int =
    -1
    var barChartLightGradientEnd: Int =
    -1
    var barChartGoalBar: Int =
    -1
    var barChartLabel: Int = -1
    var barChartToolTip: Int = -1
    var barChartToolTipText: Int = -1

    // Info
    var infoScreenHeaderPrimaryLabel: Int = -1
    var infoScreenHeaderSecondaryLabel: Int =
    -1
    var infoScreenBodyText: Int = -1
    var infoScreenBodyLink: Int = -1
    var thinDivider: Int = -1

    // Settings
    var settingsHeaderLabel: Int = -1
    var settingPrimaryLabel: Int = -1
    var settingSecondaryLabel: Int =
    -1
    var settingButton: Int = -1
    var settingButtonHighlight: Int = -1
    var settingButtonLabel: Int = -1
    var settingSliderTrack: Int = -1
    var settingSliderThumbIconOff: Int =
    -1
    var settingSliderThumbIconOn: Int =
    -1
    var settingLargeButton: Int = -1
    var settingLargeButtonBorder: Int =
    -1
    var settingLargeButtonLabel: Int =
    -1
    var settingLargeButtonHighlight: Int =
    -1

    // Modal Popup
    var modalBackground: Int = -1
    var modalButtonBar: Int = -1
    var modalButtonHighlight: Int = -1
    var modalCancelButtonLabel: Int =
    -1
    var modalAcceptButtonLabel: Int =
    -1
    var modalIcon: Int = -1
    var modalTitleLabel: Int = -1
    var modalDescLabel: Int = -1
    var modalSecondaryLabel: Int = -1
    var modalFieldText: Int = -1
    var modalFieldHintText: Int = -1
    var modalFieldLine: Int = -1
    var modalFieldErrorLabel: Int =
    -1
    var modalSelectorSelectedBorder: Int =
    -1

    // History
    var historyPrimaryLabel: Int = -1
    var historySecondaryLabel: Int =
    -1
    var historyDivider: Int = -1

    // Dashboard
    var actionBarIcon: Int = -1
    var actionBarIconText: Int = -1
    var actionBarBackground: Int = -1
    var actionBarBackgroundLine: Int = -1
    var dashTabButton: Int = -1
    var dashTabSelectedLabel: Int = -1
    var dashTabUnselectedLabel: Int = -1

    // Competition Card
    var compCardEmptyBackground: Int = -1
    var compCardBackground: Int = -1
    var compCardMiniBackground: Int = -1
    var compCardLoadingImageBackground: Int =
    -1
    var compCardImageShader: Int = -1
    var compCardEmptyCardBorder: Int =
    -1
    var compCardEmptyCardShade: Int =
    -1
    var compCardMyTeamLabel: Int = -1
    var compCardMyTeamBackground: Int = -1
    var compCardTitleLabel: Int = -1
    var compCardTapOverlay: Int = -1
    var compCardLeftValueLabel: Int = -1
    var compCardRightValueLabel: Int = -1
    var compCardVsIconBorder: Int = -1
    var compCardVsIconBackground: Int =
    -1
    var compCardVsLabel: Int = -1
    var compCardStartCompIcon: Int = -1
    var compCardPrimaryAnnouncementLabel: Int = -1
    var compCardSecondaryAnnouncementLabel: Int = -1

    // Translucent Card
    var translucentCardBackground: Int =
    -1
    var translucentCardHighlight: Int =
    -1
    var translucentCardTopLabel: Int =
    -1
    var translucentCardPrimaryLabel: Int = -1
    var translucentCardSecondaryLabel: Int = -1
    var translucentCardActionLabel: Int = -1
    var translucentCardButton: Int =
    -1
    var translucentCardButtonHighlight: Int = -1
    var translucentCardButtonLabel: Int = -1

    // Dash Card
    var cardBackground: Int = -1
    var cardBackgroundHighlight: Int =
    -1
    var cardPrimaryLabel: Int = -1
    var cardSecondaryLabel: Int = -1
    var cardHighlightLabel: Int = -1
    var cardTimeArrowIcon: Int = -1
    var cardTab: Int = -1
    var cardTabSelectedLabel: Int = -1
    var cardTabUnselectedLabel: Int =
    -1
    var cardStatTitleLabel: Int = -1
    var cardStatValueLabel: Int = -1
    var cardStatTitlePlaceholder: Int = -1
    var cardIconGradientStart: Int =
    -1
    var cardIconGradientEnd: Int =
    -1
    var cardDivider: Int = -1

    // Pro Badge
    var proBadgeIcon: Int =
    -1
    var proBadgeLabel: Int = -1
    var proHeaderLine: Int = -1

    // Side Menu
    var sideMenuBackground: Int = -1
    var sideMenuNameLabel: Int = -1
    var sideMenuItemIcon: Int = -1
    var sideMenuItemLabel: Int = -1
    var sideMenuItemHighlight: Int = -1
    var sideMenuBubble: Int = -1
    var sideMenuBubbleLabel: Int = -1
    var sideMenuDivider: Int = -1
    var sideMenuLink: Int = -1

    // Banner Background
    var bannerStarCircles: Int = -1
    var bannerStarTriangles: Int = -1
    var bannerStarHexagons: Int = -1
    var bannerStarSquares: Int = -1

    // Competition Goal Card
    var goalCardTopLabel: Int = -1
    var goalCardEditText: Int = -1
    var goalCardTopShade: Int = -1

    // Competition Share Card
    var sharePrimaryLabel: Int = -1
    var shareSecondaryLabel: Int =
    -1

    var sparkleColor1: Int = -1
    var sparkleColor2: Int = -1
    var sparkleColor3: Int = -1
    var sparkleColor4: Int = -1
    var envelopeFields: Int = -1

    // Nav Bar
    var navBarColor: Int = -1

    var messageBubbleBackground: Int = -1
    var messageBubbleBorder: Int = -1

    /**
     * A null string, or JSON that Palette.fromJson turns into null, leaves currentPalette and
     * every derived colour unchanged; only a parsed palette triggers loadTheme. The palette is
     * neither added to the stored list nor written to selectedPalette.
     */
    fun loadPaletteFromJson(paletteJson: String?) {
        if (paletteJson != null) {
            val palette = Palette.fromJson(paletteJson)
            if (palette != null) {
                currentPalette = palette
                loadTheme()
            }
        }
    }

    /**
     * Same effect as loadPaletteFromJson for a palette that is already built, and null is ignored.
     * selectedPalette is not touched, so initializeCurrentPalette chooses from the stored
     * selection and not from this call.
     */
    fun applyPalette(palette: Palette?) {
        if (palette != null) {
            currentPalette = palette
            loadTheme()
        }
    }

    /**
     * Stored palettes come first, then each built-in theme is merged in by uuid. A stored copy
     * that differs from the fresh built-in in any constructor property is replaced, and a missing
     * built-in is appended; either case rewrites storage. Example: storage holds one user palette
     * at index 9999 and a stale "Dusk" copy. Dusk is replaced, the other built-ins are appended,
     * the list is saved, and sorting puts the built-ins first with the user palette last.
     */
    fun loadPalettes(): MutableList<Palette> {
        val palettes = mutableListOf<Palette>()
        // An entry that Palette.fromJson turns into null is left out of the returned list, so any
        // later savePalettes of that list drops it from storage.
        paletteJsons?.value?.forEach { paletteJson ->
            val palette = Palette.fromJson(paletteJson)
            if (palette != null) {
                palettes.add(palette)
            }
        }
        var savedPalettesChanged = false
        // withIndex gives each built-in its list position. That position becomes Palette.index,
        // which drives the final sort, and position 0 is flagged isDefault.
        HexPalette.proThemes.withIndex().forEach {
            val palette = Palette.fromHexPalette(it.value, true, it.index)
            // Set before the lookup and comparison below because isDefault is a constructor
            // property and therefore part of data class equals.
            palette.isDefault = it.index == 0
            val existingPalette = palettes.firstOrNull { profilePalette ->
                return@firstOrNull profilePalette.uuid == palette.uuid
            }
            // Data class equality compares name, flags, index, uuid and every colour. Any
            // difference between the stored copy and the current built-in definition makes the
            // built-in win.
            if (existingPalette != null && existingPalette != palette) {
                val existingIndex = palettes.indexOf(existingPalette)
                palettes[existingIndex] = palette
                savedPalettesChanged = true
            } else if (existingPalette == null) {
                palettes.add(palette)
                savedPalettesChanged = true
            }
        }
        // Storage is written only when something was replaced or appended, so a load that finds
        // every built-in already current does no write.
        if (savedPalettesChanged) {
            savePalettes(palettes)
        }
        // Sorting after the save does not affect what is stored, since storage is a set. Built-ins
        // hold indices from 0 upward; palettes left at the default 9999 follow them, and sortBy is
        // stable, so ties keep their parse order.
        palettes.sortBy { it.index }
        return palettes
    }

    /**
     * Replaces the whole stored set with this list's JSON. A palette whose toJson returns null is
     * stored as an empty string. Identical JSON strings collapse into one entry because the result
     * is a Set. Null input writes nothing.
     */
    fun savePalettes(palettes: List<Palette>?) {
        if (palettes != null) {
            paletteJsons?.value = palettes.map {it.toJson() ?: ""}.toSet()
        }
    }

    /**
     * Binds storage to the application, makes sure a selection exists, loads the palette list
     * (which may rewrite storage) and picks the selected palette by uuid. It does not call
     * loadTheme, so the widget colours keep their previous values until the caller does. It
     * returns this so the call can be chained.
     */
    fun initializeCurrentPalette(app: Application): Theme {
        this.paletteJsons = BackedStringSet("palettes", app)
        this.selectedPalette = BackedString("selectedPalette", app)
        if (this.selectedPalette?.value == null) {
            // Built-in palettes use their name as uuid, so storing the first built-in's name makes
            // the lookup below select that palette.
            this.selectedPalette?.value = HexPalette.proThemes.first().name
        }
        val palettes = loadPalettes()
        // A user palette keeps the random UUID it was saved with, so a selection stored by
        // cyclePalette still matches after the list is parsed again.
        val palette = palettes.firstOrNull {it.uuid == this.selectedPalette?.value}
        // If the stored uuid matches nothing, such as a palette no longer in storage, the fallback
        // is the first palette after sorting, which is the one with the lowest index.
        currentPalette = palette ?: palettes[0]
        return this
    }

    /**
     * Selects the palette after the current one, wrapping around, and stores the choice; call
     * loadTheme afterwards.
     */
    fun cyclePalette(app: Application) {
        val palettes = loadPalettes()
        // indexOfFirst yields -1 when currentPalette is not in the list, and adding one gives 0,
        // so the cycle restarts at the first palette. Example with ten palettes: current at 9
        // gives (9 + 1) % 10 = 0.
        currentPalette = palettes[(palettes.indexOfFirst { it.uuid == currentPalette.uuid } + 1) % palettes.size]
        // Persisting the uuid makes the next initializeCurrentPalette start from this palette.
        selectedPalette?.value = currentPalette.uuid
    }

    /**
     * Recomputes every widget colour from currentPalette and caches nothing, so calling it after
     * currentPalette changes is how the theme switches. setAlphaComponent replaces only the alpha
     * byte, from 0 to 255: 127 gives about 50% opacity, 25 about 10% and 50 about 20%. Two places
     * below read a field set earlier in this method, so their order matters.
     */
    fun loadTheme() {
        backgroundGradientStart = currentPalette.backgroundColorValue
        backgroundGradientEnd = currentPalette.backgroundColorValue
        historyBackgroundGradientStart = currentPalette.historyBackgroundColorValue
        historyBackgroundGradientEnd = currentPalette.historyBackgroundColorValue
        logoHexGradientStart = currentPalette.secondaryColorValue
        logoHexGradientEnd = currentPalette.primaryColorValue
        welcomeGraphic = currentPalette.bodyContrastColorValue
        confetti1 = currentPalette.proColorValue
        confetti2 = currentPalette.bodyContrastColorValue
        confetti3 = currentPalette.primaryColorValue
        actionButtonBackground = currentPalette.secondaryColorValue
        actionButtonLabel = currentPalette.bodyContrastColorValue
        actionCancelButtonLabel = currentPalette.secondaryTextColorValue
        // Alpha 20 of 255 is roughly 8% opacity over the body contrast colour.
        actionCancelButtonHighlight = ColorUtils.setAlphaComponent(currentPalette.bodyContrastColorValue,20)
        pagerDotSelected = currentPalette.bodyContrastColorValue
        pagerDotUnselected = currentPalette.secondaryTextColorValue
        signInFieldLabel = currentPalette.bodyContrastColorValue
        signInFieldHintLabel = currentPalette.secondaryTextColorValue
        signInFieldErrorLabel = currentPalette.primaryColorValue
        signInFieldLine = ColorUtils.setAlphaComponent(currentPalette.bodyContrastColorValue, 127)
        commonLightButtonBackground = currentPalette.secondaryColorValue
        commonLightButtonBorder = currentPalette.secondaryColorValue
        commonLightButtonBackgroundHighlight = ColorUtils.setAlphaComponent(currentPalette.widgetBackgroundColorValue, 100)
        commonDarkButtonBackground = currentPalette.widgetBackgroundColorValue
        commonDarkButtonBorder = ColorUtils.setAlphaComponent(currentPalette.bodyContrastColorValue,25)
        commonDarkButtonBackgroundHighlight = ColorUtils.setAlphaComponent(currentPalette.bodyContrastColorValue, 50)
        commonButtonLabel = currentPalette.bodyContrastColorValue
        hexGradientStart = currentPalette.secondaryColorValue
        hexGradientEnd = currentPalette.primaryColorValue
        hexSecondaryLabel = currentPalette.secondaryTextColorValue
        hexPrimaryLabel = currentPalette.bodyContrastColorValue
        loadingParticle = currentPalette.primaryColorValue
        barChartCheckmarkCircle = currentPalette.widgetBackgroundColorValue
        barChartMiniGoalCircle = currentPalette.widgetBackgroundColorValue
        barChartCheckmarkCheck = currentPalette.bodyContrastColorValue
        barChartShareGoalBar = ColorUtils.setAlphaComponent(currentPalette.bodyContrastColorValue, 25)
        barChartShareCheckmarkCircle = currentPalette.widgetBackgroundColorValue
        // Runs primary to secondary, the reverse of the logo and hex gradients above, which run
        // secondary to primary.
        barChartGradientStart = currentPalette.primaryColorValue
        barChartGradientEnd = currentPalette.secondaryColorValue
        barChartLightGradientStart = currentPalette.primaryColorValue
        barChartLightGradientEnd = currentPalette.secondaryColorValue
        barChartGoalBar = ColorUtils.setAlphaComponent(currentPalette.bodyContrastColorValue, 25)
        barChartLabel = currentPalette.secondaryTextColorValue
        barChartToolTip = currentPalette.bodyContrastColorValue
        barChartToolTipText = currentPalette.backgroundColorValue
        infoScreenHeaderPrimaryLabel = currentPalette.bodyContrastColorValue
        infoScreenHeaderSecondaryLabel = currentPalette.secondaryTextColorValue
        infoScreenBodyText = currentPalette.bodyContrastColorValue
        infoScreenBodyLink = currentPalette.primaryColorValue
        thinDivider = ColorUtils.setAlphaComponent(currentPalette.bodyContrastColorValue, 68)
        settingsHeaderLabel = currentPalette.secondaryTextColorValue
        settingPrimaryLabel = currentPalette.bodyContrastColorValue
        settingSecondaryLabel = currentPalette.secondaryTextColorValue
        settingButton = currentPalette.bodyContrastColorValue
        settingButtonHighlight = currentPalette.secondaryTextColorValue
        settingButtonLabel = currentPalette.backgroundColorValue
        settingSliderTrack = currentPalette.shadingColorValue
        settingSliderThumbIconOff = currentPalette.secondaryTextColorValue
        settingSliderThumbIconOn = currentPalette.primaryColorValue
        // Color.TRANSPARENT is 0: alpha and every channel are zero.
        settingLargeButton = Color.TRANSPARENT
        settingLargeButtonBorder = currentPalette.bodyContrastColorValue
        settingLargeButtonLabel = currentPalette.bodyContrastColorValue
        settingLargeButtonHighlight = ColorUtils.setAlphaComponent(currentPalette.bodyContrastColorValue, 125)
        modalBackground = currentPalette.widgetBackgroundColorValue
        modalButtonBar = currentPalette.backgroundColorValue
        modalButtonHighlight = ColorUtils.setAlphaComponent(currentPalette.shadingColorValue,85)
        modalCancelButtonLabel = currentPalette.secondaryTextColorValue
        modalAcceptButtonLabel = currentPalette.primaryColorValue
        modalIcon = currentPalette.primaryColorValue
        modalTitleLabel = currentPalette.primaryTextColorValue
        // 204 / 255 = 0.8, so the description is the primary text colour at 80% opacity.
        modalDescLabel = ColorUtils.setAlphaComponent(currentPalette.primaryTextColorValue, 204)
        modalSecondaryLabel = currentPalette.secondaryTextColorValue
        modalFieldText = currentPalette.bodyContrastColorValue
        modalFieldHintText = ColorUtils.setAlphaComponent(currentPalette.bodyContrastColorValue, 136)
        modalFieldLine = ColorUtils.setAlphaComponent(currentPalette.bodyContrastColorValue, 127)
        modalFieldErrorLabel = currentPalette.primaryColorValue
        modalSelectorSelectedBorder = currentPalette.primaryColorValue
        historyPrimaryLabel = currentPalette.bodyContrastColorValue
        historySecondaryLabel = currentPalette.secondaryTextColorValue
        historyDivider = currentPalette.secondaryTextColorValue
        actionBarIcon = currentPalette.bodyContrastColorValue
        actionBarIconText = currentPalette.backgroundColorValue
        actionBarBackground = currentPalette.widgetBackgroundColorValue
        actionBarBackgroundLine = currentPalette.bodyContrastColorValue
        dashTabButton = currentPalette.widgetBackgroundColorValue
        dashTabSelectedLabel = currentPalette.primaryTextColorValue
        dashTabUnselectedLabel = currentPalette.secondaryTextColorValue
        compCardEmptyBackground = currentPalette.backgroundColorValue
        compCardBackground = currentPalette.widgetBackgroundColorValue
        compCardMiniBackground = ColorUtils.setAlphaComponent(currentPalette.widgetBackgroundColorValue, 125)
        compCardLoadingImageBackground = currentPalette.secondaryTextColorValue
        compCardImageShader = ColorUtils.setAlphaComponent(currentPalette.shadingColorValue, 102)
        compCardEmptyCardBorder = ColorUtils.setAlphaComponent(currentPalette.secondaryTextColorValue, 127)
        compCardEmptyCardShade = currentPalette.widgetBackgroundColorValue
        compCardMyTeamLabel = currentPalette.bodyContrastColorValue
        compCardMyTeamBackground = ColorUtils.setAlphaComponent(currentPalette.shadingColorValue, 100)
        compCardTitleLabel = currentPalette.primaryTextColorValue
        compCardTapOverlay = ColorUtils.setAlphaComponent(currentPalette.shadingColorValue, 136)
        compCardLeftValueLabel = currentPalette.secondaryColorValue
        compCardRightValueLabel = currentPalette.primaryColorValue
        compCardVsIconBorder = currentPalette.secondaryColorValue
        compCardVsIconBackground = currentPalette.widgetBackgroundColorValue
        compCardVsLabel = currentPalette.secondaryTextColorValue
        compCardStartCompIcon = currentPalette.secondaryColorValue
        compCardPrimaryAnnouncementLabel = currentPalette.bodyContrastColorValue
        compCardSecondaryAnnouncementLabel = ColorUtils.setAlphaComponent(currentPalette.bodyContrastColorValue, 127)
        translucentCardBackground = currentPalette.widgetBackgroundColorValue
        translucentCardHighlight = ColorUtils.setAlphaComponent(currentPalette.shadingColorValue, 51)
        translucentCardTopLabel = currentPalette.secondaryTextColorValue
        translucentCardPrimaryLabel = currentPalette.bodyContrastColorValue
        translucentCardSecondaryLabel = currentPalette.secondaryTextColorValue
        translucentCardActionLabel = currentPalette.primaryColorValue
        translucentCardButton = currentPalette.bodyContrastColorValue
        translucentCardButtonHighlight = ColorUtils.setAlphaComponent(currentPalette.shadingColorValue, 17)
        translucentCardButtonLabel = currentPalette.backgroundColorValue
        cardBackground = currentPalette.widgetBackgroundColorValue
        cardBackgroundHighlight = ColorUtils.setAlphaComponent(currentPalette.bodyContrastColorValue, 50)
        cardPrimaryLabel = currentPalette.widgetPrimaryTextColorValue
        cardSecondaryLabel = currentPalette.widgetSecondaryTextColorValue
        cardHighlightLabel = currentPalette.primaryColorValue
        cardTimeArrowIcon = currentPalette.widgetPrimaryTextColorValue
        cardTab = currentPalette.widgetTimeframeSelectorColorValue
        cardTabSelectedLabel = currentPalette.widgetPrimaryTextColorValue
        cardTabUnselectedLabel = currentPalette.widgetSecondaryTextColorValue
        cardStatTitleLabel = currentPalette.widgetPrimaryTextColorValue
        cardStatValueLabel = currentPalette.widgetPrimaryTextColorValue
        // Reads cardStatTitleLabel, which is assigned on the line above. Moved earlier, this line
        // would apply alpha 30 to the previous palette's value or to the initial -1.
        cardStatTitlePlaceholder = ColorUtils.setAlphaComponent(cardStatTitleLabel, 30)
        cardIconGradientStart = currentPalette.secondaryColorValue
        cardIconGradientEnd = currentPalette.primaryColorValue
        cardDivider = ColorUtils.setAlphaComponent(currentPalette.bodyContrastColorValue,25)
        proBadgeIcon = currentPalette.proColorValue
        proBadgeLabel = currentPalette.bodyContrastColorValue
        proHeaderLine = currentPalette.primaryColorValue
        sideMenuBackground = currentPalette.backgroundColorValue
        sideMenuNameLabel = currentPalette.bodyContrastColorValue
        sideMenuItemIcon = currentPalette.primaryTextColorValue
        sideMenuItemLabel = currentPalette.primaryTextColorValue
        sideMenuItemHighlight = ColorUtils.setAlphaComponent(currentPalette.bodyContrastColorValue, 50)
        sideMenuBubble = currentPalette.primaryColorValue
        sideMenuBubbleLabel = currentPalette.bodyContrastColorValue
        sideMenuDivider = ColorUtils.setAlphaComponent(currentPalette.secondaryTextColorValue, 60)
        sideMenuLink = currentPalette.secondaryColorValue
        bannerStarCircles = currentPalette.proColorValue
        bannerStarSquares = currentPalette.secondaryTextColorValue
        bannerStarHexagons = currentPalette.secondaryColorValue
        bannerStarTriangles = currentPalette.primaryColorValue
        // Assigned -1, opaque white, whatever the palette.
        goalCardTopLabel = -1
        goalCardEditText = currentPalette.bodyContrastColorValue
        goalCardTopShade = ColorUtils.setAlphaComponent(currentPalette.shadingColorValue, 51)
        sharePrimaryLabel = currentPalette.bodyContrastColorValue
        shareSecondaryLabel = ColorUtils.setAlphaComponent(currentPalette.bodyContrastColorValue, 150)
        sparkleColor1 = currentPalette.proColorValue
        sparkleColor2 = currentPalette.primaryColorValue
        sparkleColor3 = currentPalette.secondaryTextColorValue
        sparkleColor4 = currentPalette.secondaryColorValue
        envelopeFields = currentPalette.widgetSecondaryTextColorValue
        // The first colour comes from Core.theme.backgroundGradientStart. blendARGB with ratio
        // 0.15 takes 85% of it and 15% of the shading colour per channel; with black shading, each
        // channel ends at 0.85 of its value.
        navBarColor = ColorUtils.blendARGB(Core.theme.backgroundGradientStart, currentPalette.shadingColorValue, 0.15f)
        // Both message bubble colours copy navBarColor, so these two lines must stay after it.
        messageBubbleBackground = navBarColor
        messageBubbleBorder = navBarColor
    }

    /**
     * String form of a palette, used by the built-in list and by JSON. Every field is nullable so
     * a partial palette still parses, and fromHexPalette fills the gaps. It has no uuid, index,
     * body contrast or shading field.
     */
    data class HexPalette(
            var name: String? = null,
            var backgroundColor: String? = null,
            var historyBackgroundColor: String? = null,
            var widgetBackgroundColor: String? = null,
            var primaryColor: String? = null,
            var secondaryColor: String? = null,
            var primaryTextColor: String? = null,
            var secondaryTextColor: String? = null,
            var proColor: String? = null,
            var widgetPrimaryTextColor: String? = null,
            var widgetSecondaryTextColor: String? = null,
            var widgetTimeframeSelectorColor: String? = null,
            var qrCodeBackground: String? = null,
            var qrCodeForeground: String? = null) {

        /**
         * A new Moshi instance and adapter are built on every call. Any exception during
         * serialisation is logged and turned into null.
         */
        fun toJson(): String? {
            return try {
                val moshi = Moshi.Builder().build()
                val moshiAdapter = moshi.adapter(HexPalette::class.java)
                moshiAdapter.toJson(this)
            } catch (e: Exception) {
                Timber.e(e, "Could not convert hex palette to JSON")
                null
            }
        }

        companion object {
            /**
             * lenient() lets the adapter accept JSON that strict parsing refuses. Failures are
             * logged at warning level, unlike Palette.fromJson, and return null.
             */
            fun fromJson(json: String): HexPalette? {
                return try {
                    val moshi = Moshi.Builder().build()
                    val moshiAdapter = moshi.adapter(HexPalette::class.java)
                    moshiAdapter.lenient().fromJson(json)
                } catch (e: Exception) {
                    Timber.w(e, "Could not load hex palette JSON")
                    null
                }
            }

            /**
             * Positional arguments fill the name and then the eight colour fields in constructor
             * order, from backgroundColor to proColor. The widget text, timeframe selector and QR
             * fields stay null, so fromHexPalette derives them through its fallbacks. List
             * position becomes Palette.index, and position 0 also supplies the initial selection.
             */
            val proThemes = mutableListOf(
                    HexPalette("Default", "#163B56", "#163B56", "#1B435F", "#5FDDE0", "#65CAF0", "#FFFFFF", "#A6C1C3", "#5F79E0"),
                    HexPalette("75°", "#2A5BAA", "#2A5BAA", "#3066BE", "#FFDC84", "#FF997F", "#2DFFFB", "#D6FFF6", "#BD98F2"),
                    HexPalette("Basil", "#004D41", "#004D41", "#005143", "#00DF9A", "#00F878", "#FFFFFF", "#A6C1C3", "#FF914E"),
                    HexPalette("Dracula", "#282a36", "#282a36", "#44475a", "#e69bc6", "#ff79c6", "#f8f8f2", "#bd93f9", "#ffb86c"),
                    HexPalette("Dusk", "#3E1850", "#3E1850", "#481C5C", "#FF667D", "#FF858A", "#FFFFFF", "#9E87A7", "#29E3C3"),
                    HexPalette("Heatmap", "#1C1D1E", "#1C1D1E", "#252628", "#F46758", "#58F47C", "#D0DAEA", "#8E97A5", "#E283D9"),
                    HexPalette("Nova", "#181818", "#181818", "#1E1E1E", "#F76792", "#D142CC", "#ffffff", "#636363", "#77B6FF"),
                    HexPalette("Sandstorm", "#272822", "#272822", "#3D3F36", "#EBDD95", "#DFA661", "#FFFFFF", "#BBBBBB", "#B75D5D"),
                    HexPalette("Stark", "#3F3F3F", "#3F3F3F", "#474747", "#F2F2F2", "#B5B5B5", "#FFFFFF", "#8C8C8C", "#3A3A3A"),
                    HexPalette("Tropic", "#112D2D", "#112D2D", "#143535", "#49BEAA", "#49DCB1", "#EF767A", "#456990", "#EEB868")
            )
        }
    }

    /**
     * Parsed integer form used for rendering and storage; its colour defaults match the first
     * entry of proThemes. Default expressions read earlier parameters, so
     * Palette(backgroundColorValue = c) also gets historyBackgroundColorValue = c. The generated
     * equals covers every constructor property, which loadPalettes relies on.
     */
    data class Palette(var name: String? = "default",
                       var isPro: Boolean = true,
                       var isDefault: Boolean = false,
                       var index: Int = 9999,
                       var uuid: String = "",

                       var backgroundColorValue: Int = Color.parseColor("#163B56"),
                       var historyBackgroundColorValue: Int = backgroundColorValue,
                       var widgetBackgroundColorValue: Int = Color.parseColor("#1B435F"),
                       var primaryColorValue: Int = Color.parseColor("#5FDDE0"),
                       var secondaryColorValue: Int = Color.parseColor("#65CAF0"),
                       var primaryTextColorValue: Int = Color.parseColor("#FFFFFF"),
                       var secondaryTextColorValue: Int = Color.parseColor("#A6C1C3"),
                       var proColorValue: Int = Color.parseColor("#5F79E0"),
                       var widgetPrimaryTextColorValue: Int = primaryTextColorValue,
                       var widgetSecondaryTextColorValue: Int = secondaryTextColorValue,
                       var widgetTimeframeSelectorColorValue: Int = secondaryColorValue,
                       var qrCodeBackgroundValue: Int = widgetBackgroundColorValue,
                       var qrCodeForegroundValue: Int = widgetPrimaryTextColorValue,
                       var bodyContrastColorValue: Int = primaryTextColorValue,
                       var shadingColorValue: Int = Color.parseColor("#000000")) {

        // Same pattern as HexPalette.toJson. savePalettes stores the result and substitutes an
        // empty string for null.
        fun toJson(): String? {
            return try {
                val moshi = Moshi.Builder().build()
                val moshiAdapter = moshi.adapter(Palette::class.java)
                moshiAdapter.toJson(this)
            } catch (e: Exception) {
                Timber.e(e, "Could not convert palette to JSON")
                null
            }
        }

        // Six-digit uppercase RGB hex, alpha dropped
        private fun Int.toHex(): String = String.format("%06X", 0xFFFFFF and this)

        // Writes each colour as "#" plus six hex digits with the alpha stripped; for example -1,
        // opaque white, becomes "#FFFFFF", so translucent colours lose their alpha here. isPro,
        // isDefault, index, uuid, body contrast and shading are not carried over. The result is
        // never null despite the nullable return type.
        fun toHexPalette() : HexPalette? {
            val hexPalette = HexPalette()
            hexPalette.name = this.name
            hexPalette.backgroundColor = "#${this.backgroundColorValue.toHex()}"
            hexPalette.historyBackgroundColor = "#${this.historyBackgroundColorValue.toHex()}"
            hexPalette.widgetBackgroundColor = "#${this.widgetBackgroundColorValue.toHex()}"
            hexPalette.primaryColor = "#${this.primaryColorValue.toHex()}"
            hexPalette.secondaryColor = "#${this.secondaryColorValue.toHex()}"
            hexPalette.primaryTextColor = "#${this.primaryTextColorValue.toHex()}"
            hexPalette.secondaryTextColor = "#${this.secondaryTextColorValue.toHex()}"
            hexPalette.proColor = "#${this.proColorValue.toHex()}"
            hexPalette.widgetPrimaryTextColor = "#${this.widgetPrimaryTextColorValue.toHex()}"
            hexPalette.widgetSecondaryTextColor = "#${this.widgetSecondaryTextColorValue.toHex()}"
            hexPalette.widgetTimeframeSelectorColor = "#${this.widgetTimeframeSelectorColorValue.toHex()}"
            hexPalette.qrCodeBackground = "#${this.qrCodeBackgroundValue.toHex()}"
            hexPalette.qrCodeForeground = "#${this.qrCodeForegroundValue.toHex()}"
            return hexPalette
        }

        companion object {
            /**
             * Parses strictly, without lenient(). Whatever bodyContrastColorValue the JSON holds
             * is then overwritten with primaryTextColorValue, so in every palette loaded here the
             * two match. Exceptions are logged and become null, and loadPalettes skips null
             * entries.
             */
            fun fromJson(json: String): Palette? {
                return try {
                    val moshi = Moshi.Builder().build()
                    val moshiAdapter = moshi.adapter(Palette::class.java)
                    val palette = moshiAdapter.fromJson(json)
                    palette?.run {
                        palette.bodyContrastColorValue = palette.primaryTextColorValue
                    }
                    palette
                } catch (e: Exception) {
                    Timber.e(e, "Could not load palette JSON")
                    null
                }
            }

            /**
             * Starts from Palette() defaults and overwrites each colour with its parsed string.
             * Color.parseColor throws on a null or malformed string, and the catch keeps the value
             * already in the field. Defaults are not derived again: a missing
             * historyBackgroundColor keeps the constructor default instead of following the parsed
             * background. A null hexPalette returns plain Palette(), whose uuid is empty.
             */
            fun fromHexPalette(hexPalette: HexPalette?, isPro: Boolean = true, index: Int = 9999) : Palette {
                return if (hexPalette != null) {
                    val palette = Palette()
                    // A null name leaves the default "default" in place, so the !! below cannot
                    // fail.
                    hexPalette.name?.run {palette.name = hexPalette.name}
                    palette.index = index
                    // Pro palettes are keyed by name, so a built-in gets the same uuid on every
                    // load and loadPalettes can match it against stored copies. Non-pro palettes
                    // get a fresh random UUID on every call.
                    palette.uuid = if (isPro) palette.name!! else UUID.randomUUID().toString()
                    palette.backgroundColorValue = try {Color.parseColor(hexPalette.backgroundColor)} catch (e: Exception) {palette.backgroundColorValue}
                    palette.historyBackgroundColorValue = try {Color.parseColor(hexPalette.historyBackgroundColor)} catch (e: Exception) {palette.historyBackgroundColorValue}
                    palette.widgetBackgroundColorValue = try {Color.parseColor(hexPalette.widgetBackgroundColor)} catch (e: Exception) {palette.widgetBackgroundColorValue}
                    palette.primaryColorValue = try {Color.parseColor(hexPalette.primaryColor)} catch (e: Exception) {palette.primaryColorValue}
                    palette.secondaryColorValue = try {Color.parseColor(hexPalette.secondaryColor)} catch (e: Exception) {palette.secondaryColorValue}
                    palette.primaryTextColorValue = try {Color.parseColor(hexPalette.primaryTextColor)} catch (e: Exception) {palette.primaryTextColorValue}
                    palette.secondaryTextColorValue = try {Color.parseColor(hexPalette.secondaryTextColor)} catch (e: Exception) {palette.secondaryTextColorValue}
                    palette.proColorValue = try {Color.parseColor(hexPalette.proColor)} catch (e: Exception) {palette.proColorValue}
                    // The elvis chains make widget colours fall back to their general
                    // counterparts. A missing widgetPrimaryTextColor uses primaryTextColor. The QR
                    // foreground tries its own value, then widget primary text, then primary text.
                    palette.widgetPrimaryTextColorValue = try {Color.parseColor(hexPalette.widgetPrimaryTextColor ?: hexPalette.primaryTextColor)} catch (e: Exception) {palette.widgetPrimaryTextColorValue}
                    palette.widgetSecondaryTextColorValue = try {Color.parseColor(hexPalette.widgetSecondaryTextColor ?: hexPalette.secondaryTextColor)} catch (e: Exception) {palette.widgetSecondaryTextColorValue}
                    palette.widgetTimeframeSelectorColorValue = try {Color.parseColor(hexPalette.widgetTimeframeSelectorColor ?: hexPalette.secondaryColor)} catch (e: Exception) {palette.widgetTimeframeSelectorColorValue}
                    palette.qrCodeBackgroundValue = try {Color.parseColor(hexPalette.qrCodeBackground ?: hexPalette.widgetBackgroundColor)} catch (e: Exception) {palette.qrCodeBackgroundValue}
                    palette.qrCodeForegroundValue = try {Color.parseColor(hexPalette.qrCodeForeground ?: hexPalette.widgetPrimaryTextColor ?: hexPalette.primaryTextColor)} catch (e: Exception) {palette.qrCodeForegroundValue}
                    // Body contrast is parsed from primary text, matching what fromJson enforces
                    // for palettes loaded from storage.
                    palette.bodyContrastColorValue = try {Color.parseColor(hexPalette.primaryTextColor)} catch (e: Exception) {palette.bodyContrastColorValue}
                    palette;
                } else {
                    Palette()
                }
            }
        }
    }

    /**
     * Implementers expose a replaceable Theme through roveTheme; nothing in this class implements
     * or reads it.
     */
    interface RoveThemeHolder {
        var roveTheme: Theme
    }
}
