/*
 * Turns a confirmed action into the server call it needs and maps the reply back into the stream.
 * Leave sends a member-role update that marks the current user as resigned in the league, and
 * delete removes the league. Each call runs on the IO scheduler and delivers on the main thread. A
 * reply carrying responseError becomes a FAIL container holding that text, while a successful
 * reply passes the original action on unchanged. Any other action type is re-emitted at once.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.App
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.League
import com.cyderel.spirefit.components.LeagueMemberRoleBody
import com.cyderel.spirefit.components.LeagueMemberResponse
import com.cyderel.spirefit.components.LeagueResponse
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers

internal object ConfirmedActionFlatMap : Func1<ActionFlowContainer, Observable<ActionFlowContainer>> {
    override fun call(action: ActionFlowContainer): Observable<ActionFlowContainer> {
        // Network failures are turned into FAIL containers rather than errors, so the stream keeps
        // running and a FirstActionFilter branch can react.
        return when (action.actionType) {
            ActionType.LEAGUE_LEAVE -> {
                // Leave and delete containers must carry a League as their data, because it is
                // cast here to read the id. App.user?.id is passed through as is, so it may be
                // null when no user is set.
                Core
                        .api
                        .service
                        .updateLeagueMemberRole((action.data as League).id, App.user?.id, LeagueMemberRoleBody("resigned"))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .onErrorReturn {
                            // An error without a message falls back to its description, so the map
                            // below still treats it as a failure.
                            LeagueMemberResponse().apply { responseError = it?.message ?: it.toString() }
                        }
                        .map { if(it?.responseError != null) ActionFlowContainer(actionType = ActionType.FAIL, data = it?.responseError) else action }
            }
            ActionType.LEAGUE_DELETE -> {
                Core
                        .api
                        .service
                        .deleteLeague((action.data as League).id)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .onErrorReturn {
                            LeagueResponse().apply { responseError = it?.message ?: it.toString() }
                        }
                        .map { if(it?.responseError != null) ActionFlowContainer(actionType = ActionType.FAIL, data = it?.responseError) else action }
            }
            else -> Observable.just(action)
        }
    }
}
