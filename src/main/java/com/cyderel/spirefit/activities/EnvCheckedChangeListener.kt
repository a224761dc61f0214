/*
 * Points the API at staging or production when the environment radio selection changes. It then
 * rebuilds the service and initializes Sentry again so later calls use the new root URL.
 */
package com.cyderel.spirefit.activities

import android.widget.RadioGroup

import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.initializeSentry

class EnvCheckedChangeListener(val activity: WelcomeActivity): RadioGroup.OnCheckedChangeListener {
  override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
    if (checkedId == activity.ui.stagingRadioButton.id) {
      Core.api.ROOT_URL.value = "https://api.staging.fitapp.example"
    } else {
      Core.api.ROOT_URL.value = "https://api.fitapp.example"
    }
    Core.api.rebuildService()
    initializeSentry()
  }
}
