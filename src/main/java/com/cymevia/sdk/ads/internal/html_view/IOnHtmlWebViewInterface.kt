package com.cymevia.sdk.ads.internal.html_view

import com.cymevia.sdk.KPError

/**
 * What the bidder page reports, delivered on the main thread.
 */
interface IOnHtmlWebViewInterface {
    /**
     * Nothing arrives after the wrapper is destroyed or before a listener is set.
     */
    fun onViewReady()
    fun onFinishBidSession()
    fun onBidResponse(bidResponseStr: String)
    fun onBidRequestError(error: KPError)
    fun onErrorReceived(message: String)
}
