/*
 * Unwraps the boolean answer from a prompt response; a null response yields null rather than
 * false.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.views.PromptModalView
import rx.functions.Func1

internal object ResponseExtractor : Func1<PromptModalView.PromptResponse<Boolean>?, Boolean?> {
    override fun call(it: PromptModalView.PromptResponse<Boolean>?): Boolean? {
        return it?.response
    }
}
