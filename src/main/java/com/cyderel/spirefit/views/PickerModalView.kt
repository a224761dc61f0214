/*
 * Builds a prompt modal that lists the options as radio buttons in a RadioGroup, used as the
 * modal's custom layout, and pre-checks the button whose text equals selectedOption.
 * getWorkerObservable maps the checked button back to its option text through buttonList. It
 * reports null when nothing is checked or the choice is unchanged.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.content.res.ColorStateList
import android.support.v7.widget.AppCompatRadioButton
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioGroup
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.wrapContextIfNeeded
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.radioGroup
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent
import rx.Observable

class PickerModalView(
    context: Context,
    listTitle: String,
    listDesc: String,
    val options: List<String>?,
    val selectedOption: String? = null)

  : PromptModalView<String?>(context) {
  /**
   * Holds every created button, so the checked id can be mapped back to its option.
   */
  private val buttonList: MutableList<View> = mutableListOf<View>()
  private var radioGroup: RadioGroup? = null

  init {
    this.title = listTitle
    this.description = listDesc
    this.cancelText = "NEVERMIND"
    this.acceptText = "OKAY"

    this.radioGroup = this.radioGroup {
      layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
      leftPadding = dip(30)
      bottomPadding = dip(30)

      // Null options leave the group empty, so the result is always null.
      options?.forEach { option ->
        // The id is assigned before the button is added to the group
        val x = AnkoInternals.initiateView(wrapContextIfNeeded(AnkoInternals.getContext(this), 0), AppCompatRadioButton::class.java).apply {
          textSize = 14f
          textColor = Core.theme.modalTitleLabel
          isChecked = selectedOption == option
          buttonTintList = ColorStateList.valueOf(Core.theme.modalAcceptButtonLabel)
        }.apply {
          // The generated id is what checkedRadioButtonId is compared against, and the tag carries
          // the option string returned as the result.
          id = genId()
          tag = option
          text = option

          buttonList.add(this)
        }
        AnkoInternals.addView(this, x)

        // Each button gets the full width and a fixed height of 50dp.
        x.layoutParams = RadioGroup.LayoutParams(matchParent, dip(50))
      }
    }

    this.customLayout = radioGroup!!
  }

  override fun getWorkerObservable(): Observable<PromptResponse<String?>> {
    // With selectedOption "A", keeping "A" checked gives null, while checking "B" gives "B".
    var selected = buttonList.find { it.id == radioGroup?.checkedRadioButtonId }?.tag as String?

    if (selected == this.selectedOption) {
      selected = null
    }

    return Observable.just(PromptResponse<String?>(selected, true))
  }
}
