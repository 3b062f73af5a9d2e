package examples

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.ViewGroup
import com.cymevia.general.database.ServerConfigStorage
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.platforms.UnityBridge
import com.cymevia.sdk.rtb.KPBid
import com.cymevia.sdk.rtb.KPBidRequestCallback
import com.cymevia.sdk.rtb.KPSDKBidLoader
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.BidderPageShadow

/**
 * Plays Unity's part with the SDK: an activity, the bridge, init, a banner, an interstitial and a
 * rewarded ad; Unity's stand-in prints each message the game receives. Then one bid is requested,
 * won and loaded through the SDK's bid loader. The bidder page is its stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BidderPageShadow::class])
class SdkExample {

    private fun step(what: String, action: () -> Unit) {
        println("\n> $what")
        action()
        // Idles after each step so the messages the step caused print under its heading.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun closeAd() {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        (dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
    }

    @Test
    fun run() {
        // The link that the server's config gives the SDK.
        ServerConfigStorage.getInstance().saveAppProperties(ServerConfigStorage.AppProperties(BidderPageShadow.LINK))
        // The bridge needs an activity; with an application context, init fails.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bridge = UnityBridge(activity)
        // Messages then print as GameManager.method("...").
        step("init(\"GameManager\")") { bridge.init("GameManager") }
        println("isInitialised: ${bridge.isInitialised()}, SDK version: ${bridge.getSDKVersion()}")
        step("loadBannerAd(autoShow = true, position = bottom center)") { bridge.loadBannerAd(true, 1) }
        step("hideBannerAd()") { bridge.hideBannerAd() }
        step("loadInterstitialAd()") { bridge.loadInterstitialAd() }
        // The dialog is closed at once, so the closed callback prints in this same step.
        step("showInterstitial(), then the player closes it") { bridge.showInterstitial(); closeAd() }
        step("loadRewardedAd()") { bridge.loadRewardedAd() }
        step("showRewarded(), then the player closes it") { bridge.showRewarded(); closeAd() }

        step("requestBid(\"inst-1\", INTERSTITIAL)") {
            KPSDKBidLoader.requestBid(activity, "inst-1", AdType.INTERSTITIAL, object : KPBidRequestCallback {
                override fun onBidResponse(bid: KPBid) {
                    println("bid: $bid")
                    // The win is confirmed first, because loading before it fails (10415 in
                    // KPBidLoaderTest).
                    bid.confirmWin(bid.price)
                    println("won at ${bid.price} ${bid.currency}; loaded response: ${bid.processLoadFromBid().getOrThrow()}")
                }

                override fun onError(error: KPError) = println("bid error: $error")
            })
        }
    }
}
