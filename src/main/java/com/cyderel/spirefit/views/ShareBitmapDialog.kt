/*
 * Shows a title-less dialog in which the user swipes through three generated stat images for one
 * date and shares the chosen one. Each pager page fetches stats for `dateTime`, renders a bitmap
 * with `ShareBitmapGenerator` on a computation thread, stores its PNG bytes in `bitmapBytes` under
 * its page index and shows them through Glide. The share button waits for the storage permission,
 * decodes the current page's bytes again, writes them to a file under the app's files directory
 * and sends a `FileProvider` URI through a chooser. `getContentView` must run before the click
 * wiring in `onCreate`, because it assigns `shareButton` and `imageViewPager`; the dot indicators
 * in `dots` follow page selection.
 */
package com.cyderel.spirefit.views

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.jakewharton.rxbinding.view.clicks
import com.cyderel.spirefit.R
import com.cyderel.spirefit.ShareBitmapGenerator
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.StatsResponse
import com.cyderel.spirefit.components.views.SquareRelativeLayout
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.statusBarHeight
import com.cyderel.spirefit.components.wrapContextIfNeeded
import com.cyderel.spirefit.utilities.SpireGradientDrawable
import com.tbruyelle.rxpermissions.RxPermissions

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList

import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.support.v4.swipeRefreshLayout
import org.jetbrains.anko.support.v4.viewPager
import org.joda.time.DateTime

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onErrorReturnNull
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * `dateTime` picks the day whose stats are fetched and is drawn into the hex-score image; `goal`
 * and `streak` are passed straight to the bitmap generator.
 */
class ShareBitmapDialog(context: Context, var dateTime: DateTime, var goal: Int, var streak: Int): Dialog(context) {
    /**
     * PNG bytes keyed by page position 0 to 2, filled asynchronously by `getPagerView`; a page
     * whose render has not finished yet has no entry, and a re-render of the same page overwrites
     * its entry.
     */
    val bitmapBytes: SparseArray<ByteArray> = SparseArray()
    private lateinit var shareButton: View
    private lateinit var bitmapGenerator: ShareBitmapGenerator
    /**
     * Root view of the dialog, kept disabled so it never starts a refresh gesture.
     */
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private lateinit var imageViewPager: ViewPager

    private lateinit var glide: RequestManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A window feature has to be requested before `setContentView`, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The transparent status bar pairs with the `statusBarHeight` top padding in
        // `getContentView`, so the buttons sit below the bar.
        window.statusBarColor = Color.TRANSPARENT

        // Assigns `shareButton` and `imageViewPager`, which the click chain below and
        // `getShareUri` read.
        setContentView(getContentView(context))

        bitmapGenerator = ShareBitmapGenerator(context)

        glide = Glide.with(context)
        // With both caches off, every load decodes the bytes it is handed, so a page's latest
        // render is what gets shown or shared.
        glide.setDefaultRequestOptions(RequestOptions
            .diskCacheStrategyOf(DiskCacheStrategy.NONE)
            .skipMemoryCache(true))

        // Each click passes through RxPermissions' `ensure` for `WRITE_EXTERNAL_STORAGE` before
        // `flatMap` starts writing the file.
        shareButton.clicks()
            .compose(RxPermissions.getInstance(context).ensure(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            .flatMap {
                // Does the decode and file write off the main thread and emits the content URI on
                // the main thread.
                getShareUri()
                    .doOnError { e ->
                        Toast.makeText(context, "An error occurred while attempting to save your shared image", Toast.LENGTH_LONG).show()
                        Timber.w(e, "Error while attempting to save shared image")
                    }
                    .onErrorResumeNext(Observable.empty<Uri>())
            }
            .subscribe({uri ->
                val intent = Intent(Intent.ACTION_SEND)
                // `NEW_TASK` is set because the intent is started from a `Context` that may not be
                // an `Activity`.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.type = "image/png"
                // A `FileProvider` URI is unreadable to other apps without a grant, so read
                // permission is granted to every package whose activity can handle this send.
                val resInfoList = context.applicationContext.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                // A null result is treated as an empty list, in which case no grants are made.
                for (resolveInfo in resInfoList ?: ArrayList()) {
                    val packageName = resolveInfo.activityInfo.packageName
                    context.applicationContext.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                context.startActivity(Intent.createChooser(intent, "Share your progress on Rove!"))
                // The dialog is dismissed once the chooser has been launched.
                cancel()
                Toast.makeText(context, "Sharing your progress!", Toast.LENGTH_SHORT).show()
            }, { e ->
                Toast.makeText(context, "An error occurred while attempting to save your shared image", Toast.LENGTH_LONG).show()
                // Failures in the permission step end up here; decode or file write failures are reported in `flatMap`.
                Timber.w(e, "Error while attempting to save shared image")
            })
    }

    /**
     * Turns the currently visible page into a shareable content URI.
     */
    private fun getShareUri(): Observable<Uri> {
        return Observable.fromCallable {
            // Decodes the visible page's stored PNG through Glide at a 512 by 512 target. The
            // blocking `get()` is acceptable only because this callable runs on the computation
            // scheduler.
            val bitmap = glide.asBitmap().load(synchronized(bitmapBytes) { bitmapBytes[imageViewPager.currentItem] }).submit(512, 512).get()
            // The files live in a private `share` subfolder, which is created on first use.
            val folder = File(context.applicationContext.filesDir, "share")
            if (!folder.exists()) {
                folder.mkdirs()
            }
            // A fixed file name is used, so each share replaces the previous image; only the
            // latest shared picture stays on disk.
            val bitmapFile = File(folder, "rove.png")
            if (bitmapFile.exists()) {
                bitmapFile.delete()
            }

            bitmapFile.createNewFile()
            val fos = FileOutputStream(bitmapFile)
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()

            // The authority string has to match a `FileProvider` declared for the app, or
            // `getUriForFile` throws and the error toast appears.
            FileProvider.getUriForFile(context.applicationContext, "com.cyderel.spirefit.fileprovider", bitmapFile)
        }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Builds one pager page: an image view that fills the page, plus an async chain that fetches
     * stats, renders the page's bitmap and then loads it into that view.
     */
    private fun getPagerView(context: Context, pagePosition: Int): View {
        // Assigned inside the Anko builder so the subscriber below can target the image view.
        var image: ImageView? = null
        val pagerView = context.frameLayout {
            image = imageView {
                id = genId()
                scaleType = ImageView.ScaleType.FIT_CENTER
            }.lparams(matchParent, matchParent)
        }

        // Local to this call, so every page keeps its own response and triggers its own network
        // fetch.
        var cachedResponse: StatsResponse? = null
        val getStatsObservable = {
            if (cachedResponse == null) {
                // A failed fetch emits null instead of an error, so the page still renders with
                // zero or empty values.
                Core.api.service.getStats(dateTime.toString("YYYY-MM-dd"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturnNull()
            } else {
                Observable.just(cachedResponse)
            }
        }

        // Returns the first time frame whose `frame_type` equals the argument, or null when there
        // is no response or no match.
        val getTimeFrame = { frameType: String? ->
            cachedResponse?.stats?.time_frames?.firstOrNull {
                it.frame_type == frameType
            }
        }

        getStatsObservable()
            .flatMap { res ->
                cachedResponse = res
                Observable.fromCallable {
                    // Position 0 renders the hex score from the day total, 1 renders the weekly
                    // view, and anything else renders the hourly view. For example, position 2
                    // after a failed fetch gets an empty aggregate list and a total of 0.
                    val bitmap = when (pagePosition) {
                        0 -> {
                            val dayTimeFrame = getTimeFrame("day")
                            bitmapGenerator.getHexScoreBitmap(dateTime, streak, dayTimeFrame?.highlights?.total?.value ?: 0, goal)
                        }
                        1 -> {
                            val weeklyTimeFrame = getTimeFrame("week")
                            bitmapGenerator.getWeeklyView(weeklyTimeFrame?.aggregates ?: ArrayList(), weeklyTimeFrame?.highlights)
                        }
                        else -> {
                            val dayTimeFrame = getTimeFrame("day")
                            bitmapGenerator.getHourlyView(dayTimeFrame?.aggregates ?: ArrayList(), goal, dayTimeFrame?.highlights?.total?.value ?: 0)
                        }
                    }

                    // The bitmap is stored as PNG bytes rather than as a `Bitmap`, so sharing can
                    // decode it again later by page index.
                    val stream = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    val bytes = stream.toByteArray()
                    synchronized(bitmapBytes) { bitmapBytes.put(pagePosition, bytes) }
                    bytes
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation())
            }
            .subscribe({ res ->
                glide.load(res)
                    .transition(DrawableTransitionOptions.withCrossFade(250))
                    .into(image!!)
            }, { e ->
                Timber.w(e, "Error while fetching sharable bitmap")
                // An error in either the stats step or the render step lands here; a null response
                // does not.
                Toast.makeText(context, "Unable to create sharable content! :(", Toast.LENGTH_LONG).show()
            })

        return pagerView
    }

    /**
     * Builds the whole dialog layout with Anko and assigns `swipeRefreshLayout`, `shareButton` and
     * `imageViewPager` as side effects.
     */
    private fun getContentView(context: Context): View {
        swipeRefreshLayout = context.swipeRefreshLayout {
            layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
            isEnabled = false
            relativeLayout {
                backgroundColor = Color.TRANSPARENT
                layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)

                topPadding = statusBarHeight

                // Added first, so it lies under every later child. Taps that no later view
                // consumes reach it and cancel the dialog.
                val coverView = view().lparams(width = matchParent, height = matchParent)
                coverView.clicks()
                    .subscribe {
                        cancel()
                    }

                // With no alignment rule it sits at the top left; the gradient and pager are
                // placed below it.
                val cancelButton = textView {
                    id = genId()
                    textSize = 17f
                    textColor = Core.theme.shareSecondaryLabel
                    includeFontPadding = false
                    leftPadding = dip(10)
                    rightPadding = dip(20)
                    gravity = Gravity.CENTER_VERTICAL
                    backgroundResource = R.drawable.background_ripple
                    text = "CANCEL"
                }.lparams(wrapContent, dip(55))
                cancelButton.clicks()
                    .subscribe {
                        cancel()
                    }

                // Aligned right on the same top row as cancel; its clicks are wired up in
                // `onCreate`.
                shareButton = textView {
                    id = genId()
                    textSize = 17f
                    textColor = Core.theme.sharePrimaryLabel
                    includeFontPadding = false
                    leftPadding = dip(20)
                    rightPadding = dip(10)
                    gravity = Gravity.CENTER_VERTICAL
                    backgroundResource = R.drawable.background_ripple
                    text = "SHARE"
                }.lparams(wrapContent, dip(55)) {
                    alignParentRight()
                }

                // Square gradient backdrop behind the image pager
                val gradientBackground = AnkoInternals.initiateView(
                    wrapContextIfNeeded(AnkoInternals.getContext(this), 0), SquareImageView::class.java)
                // The gradient fills the area below the buttons and sits behind `bitmapContainer`,
                // which is added after it with the same rules.
                gradientBackground.background = SpireGradientDrawable(context)
                AnkoInternals.addView(this, gradientBackground)
                gradientBackground.lparams(wrapContent, wrapContent) {
                    width = matchParent
                    height = matchParent
                    below(cancelButton)
                }

                val bitmapContainer = AnkoInternals.initiateView(
                    wrapContextIfNeeded(AnkoInternals.getContext(this), 0), SquareRelativeLayout::class.java)
                // The id is required because the dots row uses `below(bitmapContainer)`, and
                // `RelativeLayout` rules refer to views by id.
                bitmapContainer.id = genId()

                imageViewPager = bitmapContainer.viewPager {
                    // With only three pages, a limit of 3 keeps every page attached once it is
                    // created, so each page's fetch and render run just once.
                    this.offscreenPageLimit = 3
                    this.adapter = viewPagerAdapter()
                    this.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
                        override fun onPageScrollStateChanged(state: Int) {
                        }

                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        }

                        // Highlights the dot whose index equals the selected page; any position
                        // above 1 highlights the third.
                        override fun onPageSelected(position: Int) {
                            when (position) {
                                0 -> {
                                    dots[0].backgroundResource = R.drawable.dot_selected
                                    dots[1].backgroundResource = R.drawable.dot_deselected
                                    dots[2].backgroundResource = R.drawable.dot_deselected
                                }
                                1 -> {
                                    dots[0].backgroundResource = R.drawable.dot_deselected
                                    dots[1].backgroundResource = R.drawable.dot_selected
                                    dots[2].backgroundResource = R.drawable.dot_deselected
                                }
                                else -> {
                                    dots[0].backgroundResource = R.drawable.dot_deselected
                                    dots[1].backgroundResource = R.drawable.dot_deselected
                                    dots[2].backgroundResource = R.drawable.dot_selected
                                }
                            }
                        }
                    })
                }
                // Replaces the params the builder gave the pager, so it fills its square
                // container.
                imageViewPager.layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)

                AnkoInternals.addView(this, bitmapContainer)
                bitmapContainer.lparams(wrapContent, wrapContent) {
                    width = matchParent
                    height = matchParent
                    below(cancelButton)
                }

                // Centered 25dp below the pager. Its three 7dp dots are spaced 6dp apart by the
                // right margins of the first two.
                linearLayout {
                    orientation = LinearLayout.HORIZONTAL

                    // Page 1
                    dots.put(0, view {
                        backgroundResource = R.drawable.dot_selected
                    }.lparams(width = dip(7), height = dip(7)) {
                        rightMargin = dip(6)
                    })

                    // Page 2
                    dots.put(1, view {
                        backgroundResource = R.drawable.dot_deselected
                    }.lparams(width = dip(7), height = dip(7)) {
                        rightMargin = dip(6)
                    })

                    // Page 3
                    dots.put(2, view {
                        backgroundResource = R.drawable.dot_deselected
                    }.lparams(width = dip(7), height = dip(7)))
                }.lparams(wrapContent, dip(7)) {
                    centerHorizontally()
                    topMargin = dip(25)
                    below(bitmapContainer)
                }
            }
        }
        // Assigned just above, so the non-null assertion always holds here.
        return swipeRefreshLayout!!
    }

    /**
     * Field initializers run during construction, so this array already exists when `onCreate`
     * builds the layout and fills it.
     */
    private val dots = SparseArray<View>()

    private fun viewPagerAdapter(): PagerAdapter {
        return object: PagerAdapter() {
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // Every instantiation builds a fresh page and starts a new stats fetch and render
                // for that position.
                val view = getPagerView(context, position)
                container.addView(view)
                return view
            }

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                // Identity of view and key holds because `instantiateItem` returns the page view
                // itself.
                return view == obj
            }

            override fun getCount(): Int {
                // Three pages match the three dots and the three cases handled in `getPagerView`
                // and `onPageSelected`.
                return 3
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            }
        }
    }
}
