package com.cymevia.sdk.ads

import com.cymevia.sdk.KPError

/**
 * What an ad tells its owner; only a rewarded ad gives a reward.
 */
interface KPAdListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: KPError)
    fun onAdShown()
    fun onAdFailedToShow(error: KPError)
    fun onAdImpression()
    fun onAdClosed()
    /**
     * Has an empty default, so banner and interstitial listeners may leave it out.
     */
    fun onRewardReceived() {}
}
