/*
 * Anko builders for HexView, each giving the new view its own SharedObjectCache, so hexes share
 * path effects only when a caller replaces it. The last one takes an explicit Theme instead of
 * Core.theme.
 */
package com.cyderel.spirefit.components.views

import android.view.ViewManager
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Theme
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.hexView() = hexView {}
inline fun ViewManager.hexView(init: HexView.() -> Unit) = ankoView({ HexView(it, null, Core.theme, SharedObjectCache()) }, theme = -1) { init() }
inline fun ViewManager.hexView(roveTheme: Theme, init: HexView.() -> Unit) = ankoView({ HexView(it, null, roveTheme, SharedObjectCache()) }, theme = -1) { init() }
