/*
 * Shows a 320x50 banner ad: load fetches markup through loadAdMarkup, puts it in a WebView sized
 * by screen density and placed in this FrameLayout at the chosen gravity, and replaces any earlier
 * WebView. The banner stays GONE until show makes it visible. A show before any load, or after
 * close, reports failure instead. adView, impressionCounted and position are shared by load, show,
 * close and applyPosition, and each successful load lets show count one new impression.
 */
package com.cymevia.sdk.ads.banner

import android.content.Context
import android.view.Gravity
import android.webkit.WebView
import android.widget.FrameLayout
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.ads.KPAdListener
import com.cymevia.sdk.ads.loadAdMarkup

/**
 * A 320x50 banner. It stays hidden until shown, then sits at its position in the parent
 * FrameLayout; one impression is counted for each loaded ad.
 */
class KPBannerView(context: Context, private val listener: KPAdListener) : FrameLayout(context) {

    enum class Position(val gravity: Int) {
        TOP_CENTER(Gravity.TOP or Gravity.CENTER_HORIZONTAL),
        TOP_LEFT(Gravity.TOP or Gravity.LEFT),
        TOP_RIGHT(Gravity.TOP or Gravity.RIGHT),
        BOTTOM_CENTER(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL),
        BOTTOM_LEFT(Gravity.BOTTOM or Gravity.LEFT),
        BOTTOM_RIGHT(Gravity.BOTTOM or Gravity.RIGHT)
    }

    /**
     * Joins the ad kind with this object's identity hash, e.g. "BANNER-" followed by the hash
     * digits.
     */
    private val instanceId = "${AdType.BANNER.name}-${System.identityHashCode(this)}"
    private var position = Position.BOTTOM_CENTER
    private var autoShow = false
    private var adView: WebView? = null
    /**
     * Reset by each successful load, so repeated show calls for one loaded ad give a single
     * onAdImpression.
     */
    private var impressionCounted = false

    init {
        visibility = GONE
    }

    fun setBannerPosition(position: Position) {
        this.position = position
        applyPosition()
    }

    fun setAutoShow(autoShow: Boolean) {
        this.autoShow = autoShow
    }

    fun load() {
        loadAdMarkup(context, instanceId, AdType.BANNER, { markup ->
            val density = resources.displayMetrics.density
            val view = WebView(context)
            view.loadDataWithBaseURL(null, markup, "text/html", "UTF-8", null)
            // The old view is detached and then destroyed before the new one is added, so only one
            // WebView lives in the banner.
            removeAllViews()
            adView?.destroy()
            addView(view, LayoutParams((320 * density).toInt(), (50 * density).toInt(), position.gravity))
            adView = view
            impressionCounted = false
            listener.onAdLoaded()
            if (autoShow) show()
        }, listener::onAdFailedToLoad)
    }

    fun show() {
        // adView is null before the first load and after close, so show fails with code 100 there.
        if (adView == null) return listener.onAdFailedToShow(KPError(100, "Banner is not loaded"))
        // Re-applied here because setBannerPosition does nothing to this view while it has no
        // FrameLayout params, for example before it is attached.
        applyPosition()
        visibility = VISIBLE
        listener.onAdShown()
        if (!impressionCounted) {
            impressionCounted = true
            listener.onAdImpression()
        }
    }

    fun close() {
        visibility = GONE
        removeAllViews()
        adView?.destroy()
        adView = null
        listener.onAdClosed()
    }

    /**
     * Each step is skipped when its view's params are not FrameLayout params. Reassigning the
     * params makes the new gravity take effect.
     */
    private fun applyPosition() {
        (layoutParams as? LayoutParams)?.let {
            it.gravity = position.gravity
            layoutParams = it
        }
        (adView?.layoutParams as? LayoutParams)?.let {
            it.gravity = position.gravity
            adView?.layoutParams = it
        }
    }
}
