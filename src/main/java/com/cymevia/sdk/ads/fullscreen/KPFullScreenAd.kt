/*
 * Gets an interstitial or rewarded ad's markup through loadAdMarkup and keeps it until show. show
 * uses the markup up in a full-screen Dialog that holds a WebView and a Close button. Dismissing
 * the dialog destroys the WebView, gives a rewarded ad's reward and then reports closed. Each load
 * allows one show, and a show without a loaded markup reports failure.
 */
package com.cymevia.sdk.ads.fullscreen

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.ads.KPAdListener
import com.cymevia.sdk.ads.loadAdMarkup

/**
 * An interstitial or rewarded ad: loaded once, shown once over the whole screen until the user
 * closes it. A rewarded ad gives its reward when it is closed.
 */
class KPFullScreenAd(
    private val activity: Activity,
    private val adType: AdType,
    private val listener: KPAdListener,
) {
    private val instanceId = "${adType.name}-${System.identityHashCode(this)}"
    private var markup: String? = null

    fun load() {
        // Cleared first, so isLoaded is false while a load is pending and stays false if the load
        // fails.
        markup = null
        loadAdMarkup(activity, instanceId, adType, {
            markup = it
            listener.onAdLoaded()
        }, listener::onAdFailedToLoad)
    }

    fun isLoaded(): Boolean = markup != null

    fun show() {
        val adMarkup = markup ?: return listener.onAdFailedToShow(KPError(100, "$adType is not loaded"))
        // Cleared before showing, so a second show needs a new load.
        markup = null
        val webView = WebView(activity)
        webView.loadDataWithBaseURL(null, adMarkup, "text/html", "UTF-8", null)
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val layout = FrameLayout(activity)
        layout.addView(webView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        layout.addView(Button(activity).apply {
            text = "Close"
            // The dismiss listener below runs on any dismissal, including the back key, so a
            // rewarded ad gives its reward however it is closed.
            setOnClickListener { dialog.dismiss() }
        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        dialog.setContentView(layout)
        dialog.setOnDismissListener {
            webView.destroy()
            // The reward is reported before onAdClosed.
            if (adType == AdType.REWARDED) listener.onRewardReceived()
            listener.onAdClosed()
        }
        dialog.show()
        // Reported as soon as the dialog is shown, without waiting for the page to finish loading.
        listener.onAdShown()
        listener.onAdImpression()
    }
}
