package com.cymevia.sdk.ads.internal.html_view

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.server.APIManager
import org.json.JSONObject

/**
 * Holds the WebView that runs the bidder page. The SDK calls into the page with JavaScript; the page
 * calls back through the object registered as [JS_INTERFACE], and each call is handed to the
 * listener on the main thread until the view is destroyed.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
class HtmlViewWrapper(context: Context, apiManager: APIManager, debuggable: Boolean) {

    /**
     * Bound to the main looper whatever thread builds the wrapper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: IOnHtmlWebViewInterface? = null
    private var webView: WebView? = try {
        // This setting applies to every WebView in the process, not only this one.
        if (debuggable) WebView.setWebContentsDebuggingEnabled(true)
        WebView(context).apply {
            settings.javaScriptEnabled = true
            // Registered before any page loads; an interface added later would be seen only after
            // the next load.
            addJavascriptInterface(PageInterface(), JS_INTERFACE)
        }
    } catch (e: Exception) {
        // A device without a usable WebView provider throws here.
        KPLogger.e(TAG, "WebView could not be created: ${e.message}")
        // With a null view every call below does nothing and webViewInitialized is false.
        null
    }

    val webViewInitialized: Boolean
        get() = webView != null

    fun setHtmlWebViewListener(listener: IOnHtmlWebViewInterface) {
        this.listener = listener
    }

    fun loadHtml(link: String) {
        webView?.loadUrl(link)
    }

    /**
     * quote turns the name into a JavaScript string literal, as in requestBid("BANNER").
     */
    fun requestBid(adType: AdType) = callPage("requestBid(${JSONObject.quote(adType.name)})")

    /**
     * The price goes in as Kotlin prints a Double, such as 1.5 or 1.0E-4, both valid JavaScript
     * numbers.
     */
    fun confirmWin(price: Double) = callPage("confirmWin($price)")

    fun confirmLoss(price: Double, lostReason: Int) = callPage("confirmLoss($price, $lostReason)")

    fun destroy() {
        webView?.destroy()
        // Set to null so queued deliveries are dropped and later calls do nothing.
        webView = null
    }

    private fun callPage(script: String) {
        // The script's result is not read.
        webView?.evaluateJavascript(script, null)
    }

    private fun deliver(event: (IOnHtmlWebViewInterface) -> Unit) {
        // Checked when the post runs, not when it is queued, so a page call that arrives just
        // before destroy() is dropped; a call before a listener is set is dropped too, not kept.
        mainHandler.post {
            if (webView != null) listener?.let(event)
        }
    }

    /** The page's calls arrive on a WebView thread. */
    private inner class PageInterface {
        @JavascriptInterface
        fun onReady() = deliver { it.onViewReady() }

        @JavascriptInterface
        fun onBidResponse(bidResponseStr: String) = deliver { it.onBidResponse(bidResponseStr) }

        @JavascriptInterface
        fun onBidRequestError(code: Int, message: String) = deliver { it.onBidRequestError(KPError(code, message)) }

        @JavascriptInterface
        fun onError(message: String) = deliver { it.onErrorReceived(message) }

        @JavascriptInterface
        fun onFinishSession() = deliver { it.onFinishBidSession() }
    }

    companion object {
        private const val TAG = "HtmlViewWrapper"
        const val JS_INTERFACE = "KPBridge"
    }
}
