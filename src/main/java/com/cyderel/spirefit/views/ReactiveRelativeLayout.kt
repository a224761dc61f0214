/*
 * Relative layout that publishes its measured width and height after every measure pass through
 * measures. Subscribers receive only the passes that happen after they subscribe.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.util.AttributeSet
import org.jetbrains.anko._RelativeLayout
import rx.Observable
import rx.subjects.PublishSubject

class ReactiveRelativeLayout(context: Context, attrs: AttributeSet?) : _RelativeLayout(context) {

    private val measuresSubject = PublishSubject.create<MeasureResults>()
    val measures: Observable<MeasureResults> = measuresSubject.asObservable()

    /**
     * One instance is reused for every emission, so subscribers must read or copy its values
     * before the next measure overwrites them.
     */
    private val measureResults = MeasureResults(0, 0)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measuresSubject.onNext(measureResults.update(measuredWidth, measuredHeight))
    }

    class MeasureResults(var width: Int, var height: Int) {
        fun update(width: Int, height: Int): MeasureResults {
            this.width = width
            this.height = height
            return this
        }
    }
}
