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
    this.setActionColor(Core.theme.proBadgeIcon)
    this.setUseProBadge(true)

    // The else branch is never reached while the enum has only these two values.
    when (messageType) {
      MessageType.LEAGUE_LIMIT -> {
        this.setTitle("Uh Oh")

        // Only a user whose pro flag is true gets the limit message; null users get the upgrade
        // offer.
        if ((App.user?.pro) == true) {
          this.setDescription("You can only be a member of 5 leagues.")
          
          this.setCancelText("GO BACK")
          this.setAcceptText("OK THANKS")
        } else {
          this.setDescription("You are already in 2 free leagues. Upgrade to Rove Pro to join more.")

          this.setCancelText("NO THANKS")
          this.setAcceptText("UPGRADE")
        }
      }
      MessageType.RESTRICTED_THEMES -> {
        this.setTitle("Upgrade to Pro!")
        this.setDescription("Themes are only available to Pro users. Unlock by upgrading to Rove Pro!")
        this.setCancelText("NO THANKS")
        this.setAcceptText("UPGRADE")    
      }
      else -> {
        this.setTitle("Upgrade to Pro!")
        this.setDescription("Sorry, but this feature is only available to Pro users! Unlock by upgrading to Rove Pro!")
        this.setCancelText("NO THANKS")
        this.setAcceptText("UPGRADE")      
      }     
    }
  }

  override fun getWorkerObservable(): Observable<PromptResponse<Boolean>> {
    return Observable.fromCallable { 
      // Requires pro to be exactly false, so a null user opens nothing; a non-Activity context
      // also opens nothing.
      if ((App.user?.pro) == false && context is Activity) {
        context.startActivity(Intent(context, SubscriptionsActivity::class.java))
        (context as Activity).overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
      }

      // Always reports true, whether or not the subscription screen was opened.
      return@fromCallable PromptResponse<Boolean>(true)
    }
    .subscribeOn(AndroidSchedulers.mainThread())
    .observeOn(AndroidSchedulers.mainThread())
  }
}
