/*
 * Prompt modal whose worker emits a single true response, so confirming needs no further work.
 */
package com.cyderel.spirefit.views

import android.content.Context

import rx.Observable

class ConfirmModalView(context: Context) : PromptModalView<Boolean>(context) {
    override fun getWorkerObservable(): Observable<PromptResponse<Boolean>> {
        return Observable.just(PromptResponse(true))
    }
}
