/*
 * A swipe-refresh layout that lets refresh start only when targetChild cannot scroll up, using the
 * parent's check when no target is set.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.view.View

class TargetedSwipeRefreshLayout : OpenSwipeRefreshLayout {

    var targetChild: View? = null

    constructor(context: Context) : super(context)

    override fun canChildScrollUp(): Boolean {
        return targetChild?.canScrollVertically(-1) ?: super.canChildScrollUp()
    }
}
