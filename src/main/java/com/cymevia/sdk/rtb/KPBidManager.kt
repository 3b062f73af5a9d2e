/*
 * Drives one bid through a state machine backed by a hidden HTML web view that runs the bidder
 * page. load moves NOT_INITIALIZED to INITIALIZING, arms a timeout and loads the page. onViewReady
 * leads to INITIALIZED and then REQUESTING_BID, and a decoded response sets BID_LOADED and reaches
 * the listener. The holder then calls confirmWin or confirmLoss, which tell the page, set WON or
 * LOST and drop the loader's entry; the page's end-of-session event destroys the web view. Any
 * error is reported to the listener, tears down the web view and closes the bid.
 */
package com.cymevia.sdk.rtb

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cymevia.general.database.ServerConfigStorage
import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper
import com.cymevia.sdk.ads.internal.html_view.IOnHtmlWebViewInterface
import com.cymevia.sdk.server.APIManager
import java.util.Timer
import java.util.TimerTask

class KPBidManager(
    internal val adType: AdType,
    context: Context,
    apiManager: APIManager,
    private var callback: BidManagerListener
){
    interface BidManagerListener{
        fun onBidResponse(bidResponse: KPBidResponse)
        fun onError(error: KPError)
        fun clearBidSession()
    }
    private val TAG = KPBidManager::class.java.simpleName

    enum class BidState{
        NOT_INITIALIZED,
        INITIALIZING,
        INITIALIZED,
        REQUESTING_BID,
        BID_LOADED,
        WON,
        LOST,
        CLOSED;


        /**
         * The when is an expression, so it must cover every state; a new state fails to compile
         * until it gets a message here.
         */
        fun errorMessage(): String{
            return when(this){
                BID_LOADED -> "bid loaded"
                CLOSED ->  "is closed"
                INITIALIZED -> "is initialized"
                INITIALIZING -> "is initializing"
                LOST ->  "is lost"
                NOT_INITIALIZED ->  "is not initialized"
                REQUESTING_BID -> "is requesting bid"
                WON ->  "is won"
            }
        }
    }

    private var webViewWrapper: HtmlViewWrapper = HtmlViewWrapper(context, apiManager,false)
    private var bidState = BidState.NOT_INITIALIZED
    private var timeOutTimer: Timer? = null
    /**
     * Matched by KPBidLoader.clearActivitySession to find the bids made with a given Context.
     */
    internal var contextId: Int = context.hashCode()

    init {
        webViewWrapper.setHtmlWebViewListener(object :IOnHtmlWebViewInterface{
            override fun onViewReady() {
                KPLogger.d(TAG, "initialized")
                // Set before onWebViewInitialized, which only proceeds from INITIALIZED; a bid
                // closed meanwhile (by the timeout, say) stays closed.
                if (bidState == BidState.INITIALIZING) bidState = BidState.INITIALIZED
                onWebViewInitialized()
            }

            // Only a LOST bid becomes CLOSED here; a WON bid stays WON, so KPBid.isWon still holds
            // for processLoadFromBid after the page ends its session.
            override fun onFinishBidSession() {
                clearWebSession()
                if (bidState == BidState.LOST){
                    bidState = BidState.CLOSED
                }
            }

            override fun onBidResponse(bidResponseStr: String) {
                // A response that fails to decode closes the bid and is reported as error 10400.
                KPBidResponse.decode(bidResponseStr)?.let{ bidResponse->
                    bidState = BidState.BID_LOADED
                    callback.onBidResponse(bidResponse)
                }?:run{
                    bidState = BidState.CLOSED
                    onError(KPError(10400, "Failed to decode bid response"))
                }
            }
            override fun onBidRequestError(error: KPError) {
                onError(error)
            }

            override fun onErrorReceived(message: String) {
                onError(KPError(10400,message))
            }
        })
    }

    private fun clearWebSession(){
        timeOutTimer?.cancel()
        // destroy is posted so the web view is not torn down inside the page callback that ends
        // the session.
        Handler(Looper.getMainLooper()).post {
            webViewWrapper.destroy()
        }
    }

    private fun clearBidSessionAndClose(){
        callback.clearBidSession()
        close()
    }

    /**
     * Cancels the start-up timeout. If the state has left INITIALIZED in the meantime, for example
     * because the timeout closed it, no bid is requested and 10415 is reported.
     */
    private fun onWebViewInitialized(){
        KPLogger.d(TAG, "request bid")
        stopTimeOut()
        if (bidState == BidState.INITIALIZED) {
            bidState = BidState.REQUESTING_BID
            webViewWrapper.requestBid(adType)
        } else {
            onError(KPError(10415, bidState.errorMessage()))
        }
    }

    private fun stopTimeOut() {
        timeOutTimer?.cancel()
        timeOutTimer = null
    }

    // Reports a timeout error if the bid is still in expectedBidState, short of resultBidState,
    // after timeout seconds
    private fun transitionBidState(expectedBidState: BidState, resultBidState: BidState, timeout: Long = 10) {
        // Any pending timer is cancelled first, so this method keeps at most one timeout armed;
        // the default of 10 gives 10_000 ms.
        stopTimeOut()
        timeOutTimer = Timer()
        timeOutTimer?.schedule(object : TimerTask() {
            override fun run() {
                // Checked on the main thread, where the state changes, so a bid that has just
                // moved on is not reported.
                Handler(Looper.getMainLooper()).post {
                    if (bidState == expectedBidState) {
                        onError(KPError(10400, "TimeOut"))
                    }
                }
            }
        }, timeout * 1_000)
    }

    fun load(){
        KPLogger.d(TAG, "Start biding for " + adType)
        when (bidState) {
            // Without a working web view the error is reported at once, inside load, and the bid
            // is closed and removed from the loader.
            BidState.NOT_INITIALIZED -> if (webViewWrapper.webViewInitialized) {
                bidState = BidState.INITIALIZING
                transitionBidState(BidState.INITIALIZING, BidState.INITIALIZED)
                val rtbBidderHtmlLink = ServerConfigStorage.getInstance().loadAppProperties().rtbBidderHtmlLink
                webViewWrapper.loadHtml(rtbBidderHtmlLink)
            } else {
                callback.onError(KPError(KPError.Type.loadFailedWebViewInit))
                clearBidSessionAndClose()
            }
            // A manager loads only once; from any later state load reports error 100 and leaves
            // the state as it is.
            BidState.INITIALIZING,
            BidState.INITIALIZED,
            BidState.REQUESTING_BID,
            BidState.BID_LOADED,
            BidState.WON,
            BidState.LOST,
            BidState.CLOSED -> {
                KPLogger.d(TAG, bidState.errorMessage())
                callback.onError(KPError(100, bidState.errorMessage()))
            }
        }
    }

    fun confirmWin(price: Double){
        KPLogger.d(TAG, "confirmWin $price bidState $bidState")
        // Only a loaded bid can be won. The loader's entry is dropped, but the state stays WON for
        // whoever holds the KPBid; other states are only logged.
        if (bidState == BidState.BID_LOADED) {
            bidState = BidState.WON
            webViewWrapper.confirmWin(price)
            callback.clearBidSession()
            KPLogger.d(TAG, "Confirm win")
        } else {
            KPLogger.d(TAG, bidState.errorMessage())
        }
    }

    fun confirmLoss(price: Double, lostReason: Int) {
        when (bidState) {
            BidState.BID_LOADED -> {
                bidState = BidState.LOST
                webViewWrapper.confirmLoss(price, lostReason)
                callback.clearBidSession()
                KPLogger.d(TAG, "Confirm loss")
            }
            // A loss after a win is not passed to the page; the bid is closed and removed instead.
            BidState.WON -> {
                KPLogger.e(TAG, "Confirm loss on a won Bid")
                clearBidSessionAndClose()
            }
            else -> {
                KPLogger.d(TAG, bidState.errorMessage())
            }
        }
    }

    val isWon: Boolean
        get() = bidState == BidState.WON

    val isClosed: Boolean
        get() = bidState == BidState.CLOSED

    val isInitialized: Boolean
        get() = bidState != BidState.NOT_INITIALIZED

    val isLoaded: Boolean
        get() = bidState == BidState.BID_LOADED

    val isLost: Boolean
        get() = bidState == BidState.LOST

    /**
     * The listener is told first, while the loader still holds the bid, because its wrapper drops
     * errors for instanceIds no longer in the map. Only then is the web view torn down and the bid
     * closed.
     */
    fun onError(error: KPError) {
        callback.onError(error)
        clearWebSession()
        clearBidSessionAndClose()
    }

    fun close() {
        bidState = BidState.CLOSED
    }
}
