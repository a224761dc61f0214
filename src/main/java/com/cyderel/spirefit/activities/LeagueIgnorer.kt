/*
 * Subscriber action that takes each emitted league and does nothing with it.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.League

import rx.functions.Action1

internal object LeagueIgnorer : Action1<League?> {
    override fun call(it: League?) {

    }
}
