/*
 * Drives UnityBridge as a Unity game would and checks each message the game object receives, read
 * back from the log lines that UnityPlayer.UnitySendMessage writes under the UnityPlayer tag.
 * BidderPageShadow replaces WebView, so each ad load goes through a bid that the shadow answers.
 * setUp points the server config at its LINK, clears bid sessions and initialises a bridge for a
 * fresh activity. Tests first call received() to drain the init message, then act and compare the
 * drained messages in order. Full-screen ads open in a dialog, and closeFullScreenAd clicks a view
 * inside it.
 */
package com.cymevia.sdk.platforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cymevia.general.database.ServerConfigStorage;
import com.cymevia.sdk.ads.banner.KPBannerView;
import com.cymevia.sdk.rtb.KPSDKBidLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import stubs.BidderPageShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BidderPageShadow.class)
public class UnityBridgeTest {
    private UnityBridge bridge;

    @Before
    public void setUp() {
        // Shadow settings are static, so each test starts from five-minute bids and a present
        // WebView, whatever an earlier test changed.
        BidderPageShadow.restore();
        ServerConfigStorage.getInstance().saveAppProperties(new ServerConfigStorage.AppProperties(BidderPageShadow.LINK));
        // Bid sessions live in a singleton and would otherwise carry bids from one test into the
        // next.
        KPSDKBidLoader.INSTANCE.resetSession();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new UnityBridge(activity);
        // Init logs initSuccessCallback, so each test starts with that message pending in the log.
        bridge.init("AdsManager");
    }

    /** What reached the game object since the last call, as Unity's stand-in logged it. */
    private static List<String> received() {
        // Callbacks reach Unity from work posted to the main looper, so the looper is run dry
        // before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = ShadowLog.getLogsForTag("UnityPlayer").stream()
                .map(log -> log.msg.replace("AdsManager.", "")).collect(Collectors.toList());
        // Clearing makes each call return only messages logged after the previous call.
        ShadowLog.clear();
        return messages;
    }

    private static void closeFullScreenAd() {
        // Takes the most recent dialog, so this must follow the show call whose ad is to be
        // closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup ad = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Child 0 of the dialog's content is the ad's root view; clicking its child 1 is what
        // produces the closed callbacks the tests expect.
        ad.getChildAt(1).performClick();
    }

    private int bannerGravity() {
        // Reads the gravity that the bridge set on the banner's FrameLayout params; this fails
        // once hideBannerAd has cleared mBannerView.
        return ((FrameLayout.LayoutParams) bridge.mBannerView.getLayoutParams()).gravity;
    }

    @Test
    public void startVersionAndToast() {
        // The init in setUp has already logged exactly this message and nothing else.
        assertEquals(List.of("initSuccessCallback(\"Init Success\")"), received());
        assertTrue(bridge.isInitialised());
        assertEquals(UnityBridge.SDK_VERSION, bridge.getSDKVersion());
        bridge.printToastLog("hello from Unity");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello from Unity", ShadowToast.getTextOfLatestToast());

        // An application context is not an Activity, so init must fail with
        // ERROR_ACTIVITY_REQUIRED and leave the bridge uninitialised.
        UnityBridge withoutActivity = new UnityBridge(RuntimeEnvironment.getApplication());
        withoutActivity.init("AdsManager");
        assertEquals(List.of("initErrorCallback(\"Init Error: " + BaseUnityBridge.ERROR_ACTIVITY_REQUIRED + "\")"), received());
        assertFalse(withoutActivity.isInitialised());
    }

    @Test
    public void bannerLoadsShowsMovesAndHides() {
        received();
        // With autoShow true, one load gives the loaded, shown and impression messages in that
        // order.
        bridge.loadBannerAd(true, 3);
        assertEquals(List.of("bannerLoadedCallBack(\"Banner loaded\")", "bannerShownCallBack(\"\")",
                "bannerImpressionCallBack(\"\")"), received());
        KPBannerView banner = bridge.mBannerView;
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Position 3 gives top right; below, position 4 gives bottom left and position 0 gives top
        // centre.
        assertEquals(Gravity.TOP | Gravity.RIGHT, bannerGravity());

        bridge.setBannerPosition(4);
        // The new gravity is checked only after queued main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, bannerGravity());

        bridge.hideBannerAd();
        assertEquals(List.of("bannerClosedCallBack(\"Banner Close\")"), received());
        // Hiding both detaches the view and drops the bridge's reference to it.
        assertNull(banner.getParent());
        assertNull(bridge.mBannerView);
    }

    @Test
    public void bannerWithoutAutoShowWaitsForShow() {
        received();
        bridge.loadBannerAd(false, 0);
        assertEquals(List.of("bannerLoadedCallBack(\"Banner loaded\")"), received());
        // With autoShow false the banner loads but is not attached until showBannerAd, which here
        // applies position 0 as top centre.
        assertNull(bridge.mBannerView.getParent());

        bridge.showBannerAd();
        assertEquals(List.of("bannerShownCallBack(\"\")", "bannerImpressionCallBack(\"\")"), received());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, bannerGravity());
    }

    @Test
    public void interstitialLoadsShowsAndCloses() {
        received();
        bridge.showInterstitial();
        // Showing before any load sends nothing to the game.
        assertEquals(List.of(), received());

        bridge.loadInterstitialAd();
        assertEquals(List.of("interstitialLoadedCallBack(\"Interstitial loaded\")"), received());
        assertTrue(bridge.getIsInterstitialLoaded());
        bridge.showInterstitial();
        assertEquals(List.of("interstitialShownCallBack(\"Interstitial Opened\")", "interstitialImpressionCallBack(\"\")"), received());
        // The loaded flag turns false once the interstitial has been shown.
        assertFalse(bridge.getIsInterstitialLoaded());
        closeFullScreenAd();
        assertEquals(List.of("interstitialClosedCallBack(\"Interstitial Closed\")"), received());
    }

    @Test
    public void rewardedGivesRewardWhenClosed() {
        received();
        bridge.showRewarded();
        assertEquals(List.of(), received());

        bridge.loadRewardedAd();
        assertEquals(List.of("rewardedLoadedCallBack(\"Rewarded loaded\")"), received());
        assertTrue(bridge.getIsRewardedLoaded());
        bridge.showRewarded();
        assertEquals(List.of("rewardedShownCallBack(\"Rewarded Opened\")", "rewardedImpressionCallBack(\"\")"), received());
        closeFullScreenAd();
        // Closing a rewarded ad sends the reward message before the close message.
        assertEquals(List.of("rewardedReceivedCallBack(\"Rewarded Video\")", "rewardedClosedCallBack(\"Rewarded Closed\")"), received());

        bridge.showRewarded();
        // The rewarded ad is used up: a second show without a new load sends nothing.
        assertEquals(List.of(), received());
    }

    @Test
    public void failedLoadsReachTheGame() {
        received();
        // Each bid answer is now text that is not JSON, so all three loads fail with the decode
        // error, in the order they were requested.
        BidderPageShadow.answerBidsWith("no bid");
        bridge.loadInterstitialAd();
        bridge.loadRewardedAd();
        bridge.loadBannerAd(true, 1);
        assertEquals(List.of("interstitialFailedToLoadCallBack(\"Failed to decode bid response\")",
                "rewardedFailedToLoadCallBack(\"Failed to decode bid response\")",
                "bannerFailedToLoadCallBack(\"Failed to decode bid response\")"), received());
        // A failed banner keeps its view object but never attaches it to a parent.
        assertSame(null, bridge.mBannerView.getParent());
    }
}
