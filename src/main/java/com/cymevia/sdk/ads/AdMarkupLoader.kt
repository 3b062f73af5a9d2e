package com.cymevia.sdk.ads

import android.content.Context
import com.cymevia.sdk.KPError
import com.cymevia.sdk.rtb.KPBid
import com.cymevia.sdk.rtb.KPBidRequestCallback
import com.cymevia.sdk.rtb.KPSDKBidLoader
import org.json.JSONObject

/**
 * Gets an ad through the SDK's bid loader: requests a bid, confirms its win at its own price and
 * hands on the markup (adm) of the loaded response.
 */
internal fun loadAdMarkup(
    context: Context,
    instanceId: String,
    adType: AdType,
    loaded: (String) -> Unit,
    failed: (KPError) -> Unit,
) {
    KPSDKBidLoader.requestBid(context, instanceId, adType, object : KPBidRequestCallback {
        override fun onBidResponse(bid: KPBid) {
            // The win is confirmed at the bid's own price before its load is processed.
            bid.confirmWin(bid.price)
            // A failure that is already a KPError passes on unchanged; any other, such as a
            // response that is not JSON or has no adm, becomes code 10400.
            bid.processLoadFromBid()
                .mapCatching { JSONObject(it).getString("adm") }
                .onSuccess(loaded)
                .onFailure { failed(it as? KPError ?: KPError(10400, "Bid response has no ad markup")) }
        }

        // Errors from the bid request itself reach failed as they are.
        override fun onError(error: KPError) = failed(error)
    })
}
