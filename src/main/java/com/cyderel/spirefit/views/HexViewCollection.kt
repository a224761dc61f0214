/*
 * Provides Anko builder functions that create a HexViewCollection, run its init block, and add it
 * to the parent. It also turns an OverScroller's motion into an Observable stream of x positions.
 */
package com.cyderel.spirefit.views

import android.view.ViewManager
import android.widget.OverScroller

import org.jetbrains.anko.internals.AnkoInternals

import rx.Observable

inline fun ViewManager.hexViewCollection() = hexViewCollection {}

inline fun ViewManager.hexViewCollection(init: HexViewCollection.() -> Unit): HexViewCollection {
  val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), -1)
  val view = HexViewCollection(ctx)
  view.init()
  AnkoInternals.addView(this, view)
  return view
}

fun OverScroller.scrolls(): Observable<Int> {
  return Observable.create<Int> { subscriber ->
    while (!isFinished && !subscriber.isUnsubscribed) {
      computeScrollOffset()
      subscriber.onNext(currX)
      Thread.sleep(18L)
    }
    if (!subscriber.isUnsubscribed) {
      subscriber.onCompleted()
    }
  }
}
