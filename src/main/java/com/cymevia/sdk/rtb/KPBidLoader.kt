/*
 * Keeps one KPBid per instanceId in a concurrent map and starts new bids on the main thread.
 * requestBid reuses a stored bid that is neither closed nor expired, reporting it if it is loaded
 * or error 10415 if it is still pending. Otherwise it builds a KPBidManager whose listener is a
 * BidRequestDelegateWrapper, stores the bid the subclass makes and starts its load. The wrapper
 * routes manager events back through the map, and clearBidSession, called by the manager, drops
 * the entry.
 */
package com.cymevia.sdk.rtb

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.server.APIManager
import java.util.concurrent.ConcurrentHashMap

abstract class KPBidLoader protected constructor(private val apiManager: APIManager){

    class BidRequestDelegateWrapper(
        private val bidLoader: KPBidLoader,
        private val instanceId: String,
        private val callback: KPBidRequestCallback,
    ): KPBidManager.BidManagerListener{
        override fun onBidResponse(bidResponse: KPBidResponse) {
            // The bid is looked up when the event arrives, so events for an instanceId already
            // removed are only logged; the response is attached before the caller sees the bid.
            bidLoader.bidInstances[instanceId]?.let { bid ->
                bid.setBidResponse(bidResponse)
                callback.onBidResponse(bid)
            } ?: KPLogger.d("KPBidLoader","onBidResponse No bid found for instanceId: $instanceId")
        }
        override fun onError(error: KPError) {
            bidLoader.bidInstances[instanceId]?.let {
                callback.onError(error)
            }?: KPLogger.d("KPBidLoader","onError No bid found for instanceId: $instanceId")
        }
        override fun clearBidSession() {
            KPLogger.d("KPBidLoader","clearBidSession")
            bidLoader.clearBidSession(instanceId)
        }
    }

    val TAG: String = KPBidLoader::class.java.simpleName
    protected abstract fun getNewBidInstance(bidManager: KPBidManager): KPBid
    var bidInstances = ConcurrentHashMap<String, KPBid>()

    fun clearBidSession(instanceId: String) {
        bidInstances.remove(instanceId)
        KPLogger.d(TAG, "Removed bid with instanceId: $instanceId")
    }

    fun resetSession() {
        bidInstances = ConcurrentHashMap()
    }

    /**
     * contextId is the hashCode of the Context the bid's manager was built with; ConcurrentHashMap
     * allows removing entries while its keys are iterated.
     */
    fun clearActivitySession(contextId: Int) {
        for (instanceId in bidInstances.keys) {
            val bid = bidInstances[instanceId]
            if (bid != null && bid.contextId == contextId) {
                clearBidSession(instanceId)
            }
        }
    }

    fun requestBid(context: Context, instanceId: String, adType: AdType, delegate: KPBidRequestCallback,) {
        // Posting defers the work to the main thread, so the delegate is never called from inside
        // requestBid itself.
        Handler(Looper.getMainLooper()).post {
            val bid = bidInstances[instanceId]
            if (bid != null && !bid.isClosed && !bid.isExpired) {
                if (bid.isLoaded) {
                    delegate.onBidResponse(bid)
                } else {
                    delegate.onError(
                        KPError(
                            10415,
                            "Instance $instanceId bid already requested"
                        )
                    )
                }
                return@post
            }
            val bidManager = KPBidManager(
                adType,
                context,
                apiManager,
                BidRequestDelegateWrapper(this, instanceId, delegate),
            )
            val newBidInstance = getNewBidInstance(bidManager)
            // Stored before requestBid because the manager can report an error synchronously
            // during load, and the wrapper forwards errors only for bids still in the map.
            bidInstances[instanceId] = newBidInstance
            newBidInstance.requestBid()
        }
    }
}
