/*
 * Turns each measure pass of this emoji-capable text view into an Rx stream of width and height
 * pairs. The init block only prepares a published observable, and its create block, which installs
 * the listener, runs once measures() connects it. onMeasure hands the superclass's results to that
 * listener, so nothing is emitted before measures() is called.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.support.text.emoji.widget.EmojiTextView
import rx.Observable
import rx.Subscriber
import rx.observables.ConnectableObservable

class OpenTextView(context: Context): EmojiTextView(context) {
  private var measureListener: OnMeasureListener? = null
  private var measureObservable: ConnectableObservable<Measurements>? = null

  init {
    this.measureObservable = Observable.create<Measurements>{ s: Subscriber<in Measurements> ->
      this.measureListener = object : OnMeasureListener {
        override fun onMeasure(measuredWidth: Int, measuredHeight: Int) {
          s.onNext(Measurements(measuredWidth, measuredHeight))
        }
      }
    }.publish()
  }

  interface OnMeasureListener {
    fun onMeasure(measuredWidth: Int, measuredHeight: Int)
  }

  data class Measurements(var measuredWidth: Int, var measuredHeight: Int)

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)

    /**
     * The listener stays null until measures() connects, so earlier measure passes are dropped.
     */
    this.measureListener?.onMeasure(this.measuredWidth, this.measuredHeight)
  }

  fun measures(): Observable<Measurements> {
    // The stream is hot, so a subscriber only receives passes measured after it subscribes.
    this.measureObservable!!.connect()

    return this.measureObservable!!
  }
}
