/*
 * Connects an ad SDK to a Unity game by keeping an Activity, laying a full-screen FrameLayout over
 * its content to hold a banner, and relaying ad events to a named Unity game object through
 * UnityPlayer.UnitySendMessage. Subclasses create the ads in the three load hooks, store them in
 * the protected ad fields, and call the protected on... methods when events arrive. Banner work
 * and the load hooks run through runOnUiThread. Interstitial and rewarded shows run on the
 * caller's thread. The banner flow is loadBannerAd, then showBannerAd, then hideBannerAd, which
 * detaches the banner and drops it.
 */
package com.cymevia.sdk.platforms;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cymevia.general.utils.KPLogger;
import com.cymevia.sdk.ads.banner.KPBannerView;
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAd;
import com.unity3d.player.UnityPlayer;

import java.util.Optional;

/**
 * Every callback method here is skipped while mGameObject is null, so a subclass must set it
 * before it reports events.
 */
public abstract class BaseUnityBridge {

    // BANNER Positions
    private static final int BANNER_POSITION_TOP_CENTER = 0;
    /**
     * Integer banner position codes 0 to 5 taken by loadBannerAd and setBannerPosition;
     * bannerPositionConverter and getGravityForPosition map them to the SDK enum and to Android
     * gravity.
     */
    private static final int BANNER_POSITION_BOTTOM_CENTER = 1;
    private static final int BANNER_POSITION_TOP_LEFT = 2;
    private static final int BANNER_POSITION_TOP_RIGHT = 3;
    private static final int BANNER_POSITION_BOTTOM_LEFT = 4;
    private static final int BANNER_POSITION_BOTTOM_RIGHT = 5;
    /**
     * TOP and BOTTOM are aliases equal to the centre codes 0 and 1.
     */
    private static final int BANNER_POSITION_TOP = BANNER_POSITION_TOP_CENTER;
    private static final int BANNER_POSITION_BOTTOM = BANNER_POSITION_BOTTOM_CENTER;
    /**
     * Same value getGravityForPosition returns for bottom center and for unknown codes.
     */
    private static final int BANNER_DEFAULT_GRAVITY = Gravity.BOTTOM;
    private static final String TAG = "BaseUnityBridge";
    /**
     * Logged by the constructor when it is given a context that is not an Activity.
     */
    protected static final String ERROR_ACTIVITY_REQUIRED = "CymeVia requires an Activity context in order to function properly.";
    /**
     * Method names passed to UnitySendMessage, so the script on the receiving game object must
     * define methods with exactly these names.
     */
    private String ON_SDK_INIT_SUCCESS = "initSuccessCallback",
            ON_SDK_INIT_ERROR = "initErrorCallback",
            ON_INTERSTITIAL_LOADED = "interstitialLoadedCallBack",
            ON_INTERSTITIAL_FAILED_TO_LOAD = "interstitialFailedToLoadCallBack",
            ON_INTERSTITIAL_SHOWN = "interstitialShownCallBack",
            ON_INTERSTITIAL_FAILED_TO_SHOW = "interstitialFailedToShowCallBack",
            ON_INTERSTITIAL_IMPRESSION = "interstitialImpressionCallBack",
            ON_INTERSTITIAL_CLOSED = "interstitialClosedCallBack",
            ON_REWARDED_LOADED = "rewardedLoadedCallBack",
            ON_REWARDED_FAILED_TO_LOAD = "rewardedFailedToLoadCallBack",
            ON_REWARDED_SHOWN = "rewardedShownCallBack",
            ON_REWARDED_FAILED_TO_SHOW = "rewardedFailedToShowCallBack",
            ON_REWARDED_IMPRESSION = "rewardedImpressionCallBack",
            ON_REWARDED_RECEIVED = "rewardedReceivedCallBack",
            ON_REWARDED_CLOSED = "rewardedClosedCallBack",
            ON_BANNER_LOADED = "bannerLoadedCallBack",
            ON_BANNER_FAILED_TO_LOAD = "bannerFailedToLoadCallBack",
            ON_BANNER_SHOWN = "bannerShownCallBack",
            ON_BANNER_FAILED_TO_SHOW = "bannerFailedToShowCallBack",
            ON_BANNER_IMPRESSION = "bannerImpressionCallBack",
            ON_BANNER_CLOSED = "bannerClosedCallBack";

    /**
     * Overlay that hosts the banner; stays null when the constructor rejects its context.
     */
    private FrameLayout mContainer;
    /**
     * Makes addContainerIfNeeded attach the overlay only once; it is read and written only inside
     * UI-thread runnables.
     */
    private boolean isContainerAdded = false;
    /**
     * Null when the constructor got a non-Activity context, so the bridge only works when built
     * with an Activity.
     */
    protected Activity mActivity;
    /**
     * Name of the Unity game object that receives every callback; it is not assigned in this
     * class.
     */
    protected String mGameObject;
    protected KPFullScreenAd mInterstitialAd;
    protected KPFullScreenAd mRewardedAd;
    /**
     * Must be assigned by loadBannerAd_, because loadBannerAd uses it right after that hook
     * returns.
     */
    protected KPBannerView mBannerView;
    /**
     * Stored by loadBannerAd but not read in this class; the banner's own auto-show is always
     * turned off there.
     */
    protected boolean mAutoShowBanner;

    /**
     * On a non-Activity context it logs and returns, leaving mActivity and mContainer null.
     */
    public BaseUnityBridge(Context context){
        if (!(context instanceof Activity)) {
            KPLogger.e(ERROR_ACTIVITY_REQUIRED);
            return;
        }
        mActivity = (Activity) context;
        // The container is only created here; addContainerIfNeeded attaches it to the window on
        // the first banner load.
        mContainer = new FrameLayout(mActivity);
    }
    /**
     * Load hooks are invoked from runOnUiThread, so implementations run on the UI thread.
     */
    protected abstract void loadInterstitialAd_();
    protected abstract void loadRewardedAd_();
    public abstract boolean isInitialised();
    protected abstract void loadBannerAd_();
    public abstract String getSDKVersion();

    /**
     * Closes the banner, removes it from the overlay and forgets it; when no banner exists it does
     * nothing, so repeated calls are harmless.
     */
    public void hideBannerAd() {
        KPLogger.d(TAG,"BasePlatformBridge | hideBannerAd()");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBannerView != null) {
                    KPLogger.d(TAG,"BasePlatformBridge | hideBannerAd() | hiding..");
                    mBannerView.close();
                    // The banner may never have been attached if showBannerAd was not called, so
                    // removal is checked first.
                    if (isChildViewExistsInContainer(mBannerView)) {
                        mContainer.removeView(mBannerView);
                    }
                    // Clearing the field makes later show and position calls ignore the old banner
                    // until loadBannerAd creates a new one.
                    mBannerView = null;
                }
            }
        });
    }
    public void loadBannerAd(boolean autoShow, int bannerPosition) {
        mAutoShowBanner = autoShow;
        // runOnUiThread runs the action at once on the UI thread and queues it in order from other
        // threads, so the overlay is attached before the banner runnable below runs.
        addContainerIfNeeded();
        mActivity.runOnUiThread(() -> {
            loadBannerAd_();
            // Example: bannerPosition 3 becomes Position.TOP_RIGHT before load starts.
            mBannerView.setBannerPosition(bannerPositionConverter(bannerPosition));
            // Auto-show is forced off so the banner appears only through showBannerAd, which first
            // puts it inside the overlay.
            mBannerView.setAutoShow(false);
            mBannerView.load();
        });
    }
    public void loadInterstitialAd() {
        // Only the hook is posted; the created ad reports through onInterstitialLoaded or
        // onInterstitialFailedToLoad.
        mActivity.runOnUiThread(() -> loadInterstitialAd_());
    }
    public void loadRewardedAd() {
        mActivity.runOnUiThread(() -> loadRewardedAd_());
    }
    /**
     * Shows a short Toast with the given text, posted to the UI thread as Toast requires.
     */
    public void printToastLog(String text) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Has no effect before a banner is loaded or after hideBannerAd has cleared it.
     */
    public void setBannerPosition(int bannerPosition) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBannerView != null) {
                    mBannerView.setBannerPosition(bannerPositionConverter(bannerPosition));
                }
            }
        });
    }
    public void showBannerAd() {
        KPLogger.d(TAG, "showBannerAd");
        mActivity.runOnUiThread(() -> {
            try {
                // A banner already in the overlay is not added again, so repeated shows only bring
                // it forward and call show.
                if (!isChildViewExistsInContainer(mBannerView)) {
                    // The banner takes the overlay's full width and its own height.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                    mContainer.addView(mBannerView, params);
                    mBannerView.bringToFront();
                }
                if (mBannerView != null) {
                    mBannerView.bringToFront();
                    KPLogger.d(TAG,"BasePlatformBridge | showBannerAd() | showing..");
                    mBannerView.show();
                }
            } catch (Throwable e) {
                KPLogger.e(TAG, "Failed to show banner " + e.getMessage());
            }
        });
    }

    /**
     * False until a subclass has assigned the ad and the ad reports itself loaded.
     */
    public boolean getIsInterstitialLoaded() {
        return mInterstitialAd != null && mInterstitialAd.isLoaded();
    }
    public boolean getIsRewardedLoaded() {
        return mRewardedAd != null && mRewardedAd.isLoaded();
    }
    /**
     * Does nothing when the ad is not ready, and nothing tells Unity it was skipped.
     */
    public void showInterstitial() {
        if(getIsInterstitialLoaded()) {
            mInterstitialAd.show();
        }
    }
    /**
     * Like showInterstitial, skipped when no rewarded ad has been created or loaded.
     */
    public void showRewarded() {
        if(getIsRewardedLoaded()) {
            mRewardedAd.show();
        }
    }

    // Func methods
    private void addContainerIfNeeded() {
        // Posted to the UI thread because adding a content view must happen there.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag makes every call after the first a no-op, so the overlay is never added
                // twice.
                if (!isContainerAdded) {
                    mActivity.addContentView(mContainer, new ViewGroup.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    ));
                    isContainerAdded = true;
                    // Raises the overlay above content views added earlier so the banner is drawn
                    // on top.
                    mContainer.bringToFront();
                }
            }
        });
    }

    /**
     * Example: code 3 gives TOP | RIGHT, while 1, 7 or -1 give plain BOTTOM.
     */
    private int getGravityForPosition(int position) {
        switch (position) {
            case BANNER_POSITION_TOP_RIGHT:
                return Gravity.TOP | Gravity.RIGHT;
            case BANNER_POSITION_BOTTOM_LEFT:
                return Gravity.BOTTOM | Gravity.LEFT;
            case BANNER_POSITION_BOTTOM_RIGHT:
                return Gravity.BOTTOM | Gravity.RIGHT;
            case BANNER_POSITION_TOP_CENTER:
                return Gravity.TOP;
            case BANNER_POSITION_TOP_LEFT:
                return Gravity.TOP | Gravity.LEFT;
            default:
                // Bottom center and unknown positions
                return Gravity.BOTTOM;
        }
    }
    /**
     * Compares by reference, so only that exact view counts; a null childView never matches and
     * gives false.
     */
    private boolean isChildViewExistsInContainer(View childView) {
        if (mContainer == null || mContainer.getChildCount() <= 0)
            return false;

        for (int i = 0; i < mContainer.getChildCount(); i++) {
            if (mContainer.getChildAt(i) == childView)
                return true;
        }
        return false;
    }
    /**
     * Example: 4 gives BOTTOM_LEFT; 1 and any code outside 0 to 5, such as 9, give BOTTOM_CENTER.
     */
    protected KPBannerView.Position bannerPositionConverter(int bannerPosition) {
        switch (bannerPosition) {
            case BANNER_POSITION_TOP_CENTER:
                return KPBannerView.Position.TOP_CENTER;
            case BANNER_POSITION_TOP_LEFT:
                return KPBannerView.Position.TOP_LEFT;
            case BANNER_POSITION_TOP_RIGHT:
                return KPBannerView.Position.TOP_RIGHT;
            case BANNER_POSITION_BOTTOM_LEFT:
                return KPBannerView.Position.BOTTOM_LEFT;
            case BANNER_POSITION_BOTTOM_RIGHT:
                return KPBannerView.Position.BOTTOM_RIGHT;
            case BANNER_POSITION_BOTTOM_CENTER:
            default:
                return KPBannerView.Position.BOTTOM_CENTER;
        }
    }

    // UNITY CALLBACKS...
    protected void onBannerClosed() {
        // Sends a fixed text to the Unity method named by ON_BANNER_CLOSED; like every callback
        // below, it does nothing while mGameObject is null.
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                        ON_BANNER_CLOSED,
                        "Banner Close"));
    }
    /**
     * The SDK's error text is forwarded unchanged as the Unity message.
     */
    protected void onBannerFailedToLoad(String adError) {
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                                ON_BANNER_FAILED_TO_LOAD,
                                adError));
    }
    protected void onBannerFailedToShow(String adError) {
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                        ON_BANNER_FAILED_TO_SHOW,
                        adError));
    }
    /**
     * Impression callbacks send an empty message, so Unity receives only the event.
     */
    protected void onBannerImpression() {
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                ON_BANNER_IMPRESSION,
                ""));
    }
    protected void onBannerLoaded() {
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                        ON_BANNER_LOADED,
                        "Banner loaded"));
    }
    protected void onBannerShown() {
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                        ON_BANNER_SHOWN,
                        ""));
    }
    protected void onInterstitialClosed() {
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                        ON_INTERSTITIAL_CLOSED,
                        "Interstitial Closed"));
    }
    protected void onInterstitialFailedToLoad(String adError) {
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                        ON_INTERSTITIAL_FAILED_TO_LOAD,
                        adError));
    }
    protected void onInterstitialFailedToShow(String adError) {
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                        ON_INTERSTITIAL_FAILED_TO_SHOW,
                        adError));
    }
    protected void onInterstitialImpression() {
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                        ON_INTERSTITIAL_IMPRESSION,
                        ""));
    }
    protected void onInterstitialLoaded() {
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                        ON_INTERSTITIAL_LOADED,
                        "Interstitial loaded"));
    }
    protected void onInterstitialShown() {
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                        ON_INTERSTITIAL_SHOWN,
                        "Interstitial Opened"));
    }
    protected void onRewardedClosed() {
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                        ON_REWARDED_CLOSED,
                        "Rewarded Closed"));
    }
    protected void onRewardedFailedToLoad(String adError) {
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                        ON_REWARDED_FAILED_TO_LOAD,
                        adError));
    }
    protected void onRewardedFailedToShow(String adError) {
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                        ON_REWARDED_FAILED_TO_SHOW,
                        adError));
    }
    protected void onRewardedImpression() {
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                        ON_REWARDED_IMPRESSION,
                        ""));
    }
    protected void onRewardedLoaded() {
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                        ON_REWARDED_LOADED,
                        "Rewarded loaded"));
    }
    /**
     * Sends a fixed text and passes no reward type or amount to Unity.
     */
    protected void onRewardedReceived() {
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                        ON_REWARDED_RECEIVED,
                        "Rewarded Video"));
    }
    protected void onRewardedShown() {
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                        ON_REWARDED_SHOWN,
                        "Rewarded Opened"));
    }
    /**
     * The error is prefixed, so an err of "timeout" reaches Unity as "Init Error: timeout".
     */
    protected void onSDKInitError(String err) {
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                        ON_SDK_INIT_ERROR,
                        "Init Error: " + err));
    }
    /**
     * Reports success with the fixed text "Init Success" to the method named by
     * ON_SDK_INIT_SUCCESS.
     */
    protected void onSDKInitSuccess() {
        Optional.ofNullable(mGameObject)
                .ifPresent((gameObject) -> UnityPlayer.UnitySendMessage(gameObject,
                        ON_SDK_INIT_SUCCESS,
                        "Init Success"));
    }
}
