/*
 * Tests KPSDKBidLoader and KPBid against BidderPageShadow: a bid is requested per instance id,
 * delivered to a KPBidRequestCallback once the main looper runs, then confirmed won or lost and
 * loaded. Each test resets the shadow, points the server config at the page's LINK and resets the
 * session, so no bid or instance survives from an earlier test. The error codes checked here
 * follow a bid's life: 10415 before a win or while an instance is busy, 10416 once expired, 10417
 * after the session ends, and 10400 for an answer that is not a bid.
 */
package com.cymevia.sdk.rtb

import android.app.Activity
import android.os.Looper
import com.cymevia.general.database.ServerConfigStorage
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.AdType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.BidderPageShadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BidderPageShadow::class])
class KPBidLoaderTest {

    /**
     * Keeps each bid and error in arrival order, so a test can assert exactly how many arrived.
     */
    private class Recorder : KPBidRequestCallback {
        val bids = mutableListOf<KPBid>()
        val errors = mutableListOf<KPError>()
        override fun onBidResponse(bid: KPBid) { bids += bid }
        override fun onError(error: KPError) { errors += error }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        BidderPageShadow.restore()
        ServerConfigStorage.getInstance().saveAppProperties(ServerConfigStorage.AppProperties(BidderPageShadow.LINK))
        KPSDKBidLoader.resetSession()
    }

    /**
     * Starts an interstitial request and returns its recorder at once; nothing arrives until the
     * main looper is idled.
     */
    private fun request(instanceId: String = "inst-1", context: android.content.Context = app) =
        Recorder().also { KPSDKBidLoader.requestBid(context, instanceId, AdType.INTERSTITIAL, it) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Fails if the result succeeded or carries an exception other than KPError.
     */
    private fun errorCode(result: Result<String>) = (result.exceptionOrNull() as KPError).code

    @Test
    fun bidIsRequestedWonAndLoaded() {
        val recorder = request()
        idle()
        val bid = recorder.bids.single()
        assertTrue(bid.id.startsWith("bid-"))
        // 1.5 is the page's INTERSTITIAL floor price, and the currency is always USD.
        assertEquals(1.5, bid.price, 0.0)
        assertEquals("USD", bid.currency)
        assertFalse(bid.isExpired)

        // Loading before the win is confirmed is refused with 10415.
        assertEquals(10415, errorCode(bid.processLoadFromBid()))
        bid.confirmWin(bid.price)
        // The page ends the session through posted work, so the looper runs before the load.
        idle()
        val response = bid.processLoadFromBid().getOrThrow()
        assertEquals(bid.id, JSONObject(response).getString("bidid"))
        // Only the first load after the win returns the bid JSON; a second gives 10417, and the
        // instance is gone from bidInstances.
        assertEquals(10417, errorCode(bid.processLoadFromBid()))
        assertFalse(KPSDKBidLoader.bidInstances.containsKey("inst-1"))
    }

    @Test
    fun liveInstanceIsNotRequestedTwice() {
        val first = request()
        // The second request for the same id comes while the first is still in flight and fails
        // with 10415.
        val second = request()
        idle()
        assertEquals(10415, second.errors.single().code)
        val third = request()
        idle()
        // Once the first bid has arrived, asking again for that id hands back the same KPBid
        // object instead of a new bid.
        assertSame(first.bids.single(), third.bids.single())
    }

    @Test
    fun lostBidEndsItsSession() {
        val recorder = request()
        idle()
        val bid = recorder.bids.single()
        // A loss ends the session as a win does, after which the bid can no longer be loaded.
        bid.confirmLoss(bid.price, KPBid.LostReason.LOST_TO_HIGHER_BID.code)
        idle()
        assertFalse(KPSDKBidLoader.bidInstances.containsKey("inst-1"))
        assertEquals(10417, errorCode(bid.processLoadFromBid()))
    }

    @Test
    fun loadErrorsCarryTheirCodes() {
        BidderPageShadow.answerBidsWith("no bid")
        val undecodable = request("undecodable").errors
        idle()
        // Codes and messages are joined into one list, so one assertion checks both.
        assertEquals(listOf(10400, "Failed to decode bid response"), undecodable.map { it.code } + undecodable.map { it.message })
        BidderPageShadow.restore()

        // A zero-second expiry makes the bid expired by the time it is won, so loading gives 10416
        // instead of the response.
        BidderPageShadow.expireBidsAfter(0)
        val recorder = request("expired")
        idle()
        val expired = recorder.bids.single()
        expired.confirmWin(expired.price)
        assertEquals(10416, errorCode(expired.processLoadFromBid()))

        // With no WebView provider the page cannot be built, so the request fails with the WebView
        // init code and leaves no instance behind.
        BidderPageShadow.removeWebViewProvider()
        val noWebView = request("no-webview").errors
        idle()
        assertEquals(KPError.Type.loadFailedWebViewInit.code, noWebView.single().code)
        assertFalse(KPSDKBidLoader.bidInstances.containsKey("no-webview"))
    }

    @Test
    fun pageReadyAfterTheTimeoutLeavesTheBidClosed() {
        val recorder = request("slow")
        // Runs a single queued task, after which bidInstances already holds the instance.
        shadowOf(Looper.getMainLooper()).runOneTask()
        val bid = KPSDKBidLoader.bidInstances.getValue("slow")
        // Real time passes beyond the loader's timeout before the queued work runs, so the request
        // reports TimeOut and the bid ends up closed.
        Thread.sleep(10_500)
        idle()
        assertEquals(listOf("TimeOut"), recorder.errors.map { it.message })
        assertTrue(bid.isClosed)
    }

    @Test
    fun serverToServerBidLoadsItsResponse() {
        val response = """{"bidid":"s2s-1","price":2.0,"cur":"EUR","exp":60,"adm":"<p>ad</p>"}"""
        // A bid built straight from a server response needs no page and no win confirmation:
        // loading returns the response text unchanged.
        val bid = KPBid(response)
        assertEquals("s2s-1", bid.id)
        assertEquals(response, bid.processLoadFromBid().getOrThrow())
    }

    @Test
    fun clearedSessionsDropTheirBidsAndLateAnswers() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val ofApp = request("app")
        val ofActivity = request("activity", activity)
        // Runs two queued tasks, then clears the session keyed by the application's hash code
        // before the rest run.
        shadowOf(Looper.getMainLooper()).runOneTask()
        shadowOf(Looper.getMainLooper()).runOneTask()
        KPSDKBidLoader.clearActivitySession(app.hashCode())
        idle()
        // The application's request gets neither a bid nor an error, while the activity's request
        // still gets its bid.
        assertTrue(ofApp.bids.isEmpty() && ofApp.errors.isEmpty())
        assertEquals(1, ofActivity.bids.size)

        val late = request("late")
        shadowOf(Looper.getMainLooper()).runOneTask()
        // resetSession likewise drops a request whose answers are still queued.
        KPSDKBidLoader.resetSession()
        idle()
        assertTrue(late.bids.isEmpty() && late.errors.isEmpty())
    }
}
