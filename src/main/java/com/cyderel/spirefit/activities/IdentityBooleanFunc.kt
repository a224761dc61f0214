/*
 * Returns its Boolean argument unchanged, null included, as an RxJava Func1.
 */
package com.cyderel.spirefit.activities

import rx.functions.Func1

internal object IdentityBooleanFunc : Func1<Boolean, Boolean> {
    override fun call(it: Boolean?): Boolean? = it

}
