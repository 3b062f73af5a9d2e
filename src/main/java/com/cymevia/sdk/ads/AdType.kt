/*
 * The three kinds of ad; each name also begins an ad instance's id.
 */
package com.cymevia.sdk.ads

enum class AdType {
    BANNER,
    INTERSTITIAL,
    REWARDED
}
