/*
 * When run, attaches the environment change listener to the radio group.
 */
package com.cyderel.spirefit.activities

class EnvRadioGroupSetup(private val activity: WelcomeActivity): Runnable {
  override fun run() {
    activity.ui.envRadioGroup.setOnCheckedChangeListener(EnvCheckedChangeListener(activity))
  }
}
