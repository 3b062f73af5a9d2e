package com.cymevia.sdk.rtb

import com.cymevia.sdk.server.APIManager

/**
 * The SDK's own bid loader, through which its ad views get their ads.
 */
object KPSDKBidLoader : KPBidLoader(APIManager()) {

    /**
     * Every bid this loader makes is an SDKBid tied to the manager it is given.
     */
    override fun getNewBidInstance(bidManager: KPBidManager): KPBid = SDKBid(bidManager)

    private class SDKBid(bidManager: KPBidManager) : KPBid(bidManager)
}
