/*
 * Shows a prompt modal saying a feature needs Pro, styled with the Pro badge color. The title,
 * message and button labels depend on the message type. For LEAGUE_LIMIT they also depend on
 * whether the current user is Pro. The worker opens SubscriptionsActivity with a fade transition
 * only for a user who is not Pro, and it always yields a response of true.
 */
package com.cyderel.spirefit.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.activities.SubscriptionsActivity
import com.cyderel.spirefit.components.Core
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class ProErrorModalView(context: Context, messageType: MessageType): PromptModalView<Boolean>(context) {
  enum class MessageType {
    LEAGUE_LIMIT,
    RESTRICTED_THEMES
  }

  init {
    this.actionColor = Core.theme.proBadgeIcon
    this.useProBadge = true

    when (messageType) {
      MessageType.LEAGUE_LIMIT -> {
        this.title = "Uh Oh"

        // A null user fails this check, so it gets the upgrade wording.
        if ((App.user?.pro) == true) {
          this.description = "You can only be a member of 5 leagues."
          
          this.cancelText = "GO BACK"
          this.acceptText = "OK THANKS"
        } else {
          this.description = "You are already in 2 free leagues. Upgrade to Rove Pro to join more."

          this.cancelText = "NO THANKS"
          this.acceptText = "UPGRADE"
        }
      }
      MessageType.RESTRICTED_THEMES -> {
        this.title = "Upgrade to Pro!"
        this.description = "Themes are only available to Pro users. Unlock by upgrading to Rove Pro!"
        this.cancelText = "NO THANKS"
        this.acceptText = "UPGRADE"    
      }
      else -> {
        this.title = "Upgrade to Pro!"
        this.description = "Sorry, but this feature is only available to Pro users! Unlock by upgrading to Rove Pro!"
        this.cancelText = "NO THANKS"
        this.acceptText = "UPGRADE"      
      }     
    }
  }

  override fun getWorkerObservable(): Observable<PromptResponse<Boolean>> {
    // Subscribing on the main thread makes startActivity and overridePendingTransition run there.
    return Observable.fromCallable { 
      // The comparison is with false, so a null user yields null here and no navigation happens.
      if ((App.user?.pro) == false && context is Activity) {
        context.startActivity(Intent(context, SubscriptionsActivity::class.java))
        (context as Activity).overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
      }

      // Every path returns true, including when no activity was started.
      return@fromCallable PromptResponse<Boolean>(true)
    }
    .subscribeOn(AndroidSchedulers.mainThread())
    .observeOn(AndroidSchedulers.mainThread())
  }
}
