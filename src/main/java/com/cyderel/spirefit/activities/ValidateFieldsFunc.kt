/*
 * Returns true only if name and email are non-blank, setting an error on each blank field.
 */
package com.cyderel.spirefit.activities

import rx.functions.Func1

internal class ValidateFieldsFunc(private val ui: WelcomeActivityUi) : Func1<Unit, Boolean> {
    override fun call(it: Unit?): Boolean {
        var validated = true
        if (ui.fullNameField.text!!.trim().isEmpty()) {
            ui.fullNameField.error = "Full name is required"
            validated = false
        }

        // Checked even when the name fails, so both errors show together.
        if (ui.emailField.text!!.trim().isEmpty()) {
            ui.emailField.error = "Email is required"
            validated = false
        }
        return validated
    }

}
