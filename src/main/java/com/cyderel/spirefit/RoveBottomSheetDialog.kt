package com.cyderel.spirefit

import android.content.Context
import android.support.annotation.StyleRes
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.view.View

/**
 * A BottomSheetDialog that opens expanded and whose sheet behaviour callback can be set by the
 * caller. The callback takes the place of the stock one once the dialog starts, so it must handle
 * STATE_HIDDEN itself.
 */
class RoveBottomSheetDialog(context: Context, @StyleRes theme: Int) : BottomSheetDialog(context, theme) {

    private var bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback? = null
    private var contentView: View? = null

    fun setBottomSheetCallback(callback: BottomSheetBehavior.BottomSheetCallback) {
        bottomSheetCallback = callback
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        contentView = view
    }

    override fun onStart() {
        super.onStart()
        val sheet = contentView?.parent as? View ?: return
        val behavior = BottomSheetBehavior.from(sheet)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetCallback?.let { behavior.setBottomSheetCallback(it) }
    }
}
