/*
 * Runs on the profile response and writes into the ProfileModalView's views through with(modal); a
 * name or avatar passed in takes precedence over the profile's own. Each call drops the previous
 * reaction subscription and acts only on the next tap from reactionObserver. That tap dims the
 * other reactions, hides the sheet after 400 ms and posts the interaction after 600 ms on the io
 * scheduler, showing errors through showRoveMessage. The emoji and message buttons are then built
 * from the interactions, and the reactions are revealed at once or when the waiting countdown
 * ends.
 */
package com.cyderel.spirefit.views

import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.GenericTransitionOptions
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.InteractionRequest
import com.cyderel.spirefit.components.InteractionRequestBody
import com.cyderel.spirefit.components.InteractionResponse
import com.cyderel.spirefit.components.ProfileResponse
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.utilities.FitHttpExceptionOperator
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Fills the profile sheet with the loaded profile: name, avatar and pro badge when not given
 * already, up to three stats, and the reactions. One reaction can be sent per populate; the
 * reactions stay hidden behind a countdown while the profile says the next one must wait.
 */
internal class PopulateCallback(private val modal: ProfileModalView, private val name: String?, private val avatarUrl: String?) : Action1<ProfileResponse?> {
    override fun call(response: ProfileResponse?) = with(modal) {
        val profile = response?.profile
        nameLabel.text = name ?: profile?.member?.name
        if (avatarUrl == null)
            // The profile's avatar is loaded only when none was given, at 500 by 500 with a
            // fade-in; with a null glide the load is skipped.
            glide?.load(Core.api.getImageUrl(profile?.member?.avatar_url, 500, 500))?.transition(GenericTransitionOptions.with<Drawable>(R.anim.fade_in))?.into(avatarImage)
        // The badge is only turned on here, so a non-pro profile leaves it as it was.
        if (profile?.member?.pro == true) proBadge.visibility = View.VISIBLE

        // Stats of another type get only their label.
        profile?.stats?.take(3)?.forEachIndexed { i, stat ->
            statLabels[i].text = stat.label
            // At most three stats are taken, one for each label, chart and value slot, matched by
            // index i.
            if (stat.type == "chart") {
                // A chart with no values draws a single zero point.
                statCharts[i].setPoints((stat.values ?: listOf(0)).map { it.toFloat() })
                statCharts[i].visibility = View.VISIBLE
                statValueLabels[i].visibility = View.GONE
            } else if (stat.type == "point") {
                statValueLabels[i].text = stat.value
                statCharts[i].visibility = View.GONE
                statValueLabels[i].visibility = View.VISIBLE
            }
        }

        // Subscribing sets the touch listener the buttons below take, so it must come first.
        reactionSubscription?.unsubscribe()
        // take(1) means only the first tap acts. The tapped view's tag is read as the template id,
        // and every reaction view with another tag is dimmed.
        reactionSubscription = reactionObserver.take(1).subscribe({ tapped ->
            val templateId = tapped.tag as Int?
            reactionViews.filter { it.tag != templateId }.forEach { it.alpha = 0.2f }
            // The sheet hides at 400 ms, and the request goes out at 600 ms, after the hide has
            // been posted.
            sheetLayout.postDelayed({ hide() }, 400L)
            sheetLayout.postDelayed({
                Core.api.service.postInteraction(profile?.interactions?.api_uri, InteractionRequestBody(InteractionRequest(templateId, null)))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .lift(FitHttpExceptionOperator(InteractionResponse::class.java, "Unable to send reaction!"))
                        .subscribe({ result ->
                            result?.responseError?.let { messageParentView.showRoveMessage(it, true) }
                        }, {
                            // Failures are logged and shown with a fixed message on
                            // messageParentView.
                            Timber.w(it, "Error while posting reaction")
                            messageParentView.showRoveMessage("Unable to send reaction!", true)
                        })
            }, 600L)
        }, { Timber.w(it, "Error while subscribing to reaction clicks") })

        // No interactions block means the member turned reactions off.
        val interactions = profile?.interactions
        if (interactions == null)
            // The profile's name is preferred here, with the name passed in as the fallback.
            reactionsDisabledMessageLabel.text = "\uD83D\uDEAB\n\nReactions are turned off for ${profile?.member?.name ?: name}"
        interactions?.emojis?.forEach { createEmojiButton(it.template_id, it.emoji, emojiScrollLayout) }
        interactions?.reactions?.forEach { createEmojiMessageButton(it.template_id, it.emoji, it.body, reactionLayout) }

        val secondsUntilNext = interactions?.seconds_until_next_interaction
        if (secondsUntilNext != null) {
            statsLayout.visibility = View.VISIBLE
            waitingProgressView.visibility = View.VISIBLE
            waitingMessageLabel.visibility = View.VISIBLE
            // The reactions are revealed once the countdown finishes.
            waitingProgressView.start(30, secondsUntilNext) { revealReactions(true) }
        } else {
            // With no wait, the reactions are revealed at once, passing whether an interactions
            // block exists.
            revealReactions(interactions != null)
        }
    }
}
