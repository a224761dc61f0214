/*
 * Turns RecyclerView scrolling into a stream of page numbers for endless paging. onScrolled tracks
 * how many items are loaded and how close the list end is, and pushes the next page number to
 * scrollSubject when more should be fetched. Callers subscribe through scrolls(), append the new
 * page's items, and call reset() when the list is refilled from page one. The loading flag stops
 * another page from being emitted until the item count grows past previousTotal.
 */
package com.cyderel.spirefit.utilities

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import rx.Observable
import rx.subjects.PublishSubject

class EndlessRecyclerOnScrollListener(private val linearLayoutManager: LinearLayoutManager, private val perPage: Int, private val viewCountOffset: Int = 0) : RecyclerView.OnScrollListener() {
    private var previousTotal = 0
    private var loading = true
    var visibleThreshold = 5
    private var firstVisibleItem: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0

    private var currentPage = 1

    private val scrollSubject: PublishSubject<Int> = PublishSubject.create()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // viewCountOffset is taken off both counts, so extra rows such as headers do not count as
        // loaded items.
        visibleItemCount = (recyclerView?.childCount ?: 0) - viewCountOffset
        totalItemCount = linearLayoutManager.itemCount - viewCountOffset
        firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition()

        // Check if we're back to loading
        if (loading && totalItemCount > previousTotal) {
            loading = false
            previousTotal = totalItemCount
        }

        // A total that is not a multiple of perPage means the last page came back short, so no
        // further page is requested; perPage of zero makes the modulo throw. Example with perPage
        // 20, total 20, first visible 12, 5 visible: 20 - 17 = 3 ≤ 5, so page 2 is emitted.
        if (totalItemCount % perPage == 0 &&
                !loading && (totalItemCount - (firstVisibleItem + visibleItemCount)) <= visibleThreshold) {
            currentPage += 1
            scrollSubject.onNext(currentPage)
            loading = true
        }
    }

    fun scrolls(): Observable<Int> {
        return scrollSubject
    }

    /**
     * Resets the page number, previousTotal and loading.
     */
    fun reset() {
        currentPage = 1
        previousTotal = 0
        // With loading true and previousTotal 0, the next scroll that sees any items clears
        // loading again.
        loading = true
    }
}
