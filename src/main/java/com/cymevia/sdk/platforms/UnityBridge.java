/*
 * Links the ad classes to the Unity side. The constructor takes the context, and init stores the
 * game object name and marks the bridge initialised only when an activity is present. Each load
 * method builds a new ad object whose KPAdListener forwards every event to the matching inherited
 * on* method, passing only the error's message text, so the error code goes no further.
 * Full-screen ads start loading as soon as they are created.
 */
package com.cymevia.sdk.platforms;

import android.content.Context;

import com.cymevia.sdk.KPError;
import com.cymevia.sdk.ads.AdType;
import com.cymevia.sdk.ads.KPAdListener;
import com.cymevia.sdk.ads.banner.KPBannerView;
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAd;

/**
 * The bridge that Unity's side of the plug-in creates with its activity, then calls init with the
 * name of the game object that receives the callbacks.
 */
public class UnityBridge extends BaseUnityBridge {

    /**
     * The version string that getSDKVersion reports.
     */
    public static final String SDK_VERSION = "1.0.0";
    /**
     * Stays false until init finds an activity.
     */
    private boolean mInitialised;

    public UnityBridge(Context context) {
        super(context);
    }

    public void init(String gameObject) {
        // Stored before the activity check, so it is set even when init then fails.
        mGameObject = gameObject;
        // Without an activity, init reports ERROR_ACTIVITY_REQUIRED and isInitialised keeps
        // returning false.
        if (mActivity == null) {
            onSDKInitError(ERROR_ACTIVITY_REQUIRED);
            return;
        }
        mInitialised = true;
        onSDKInitSuccess();
    }

    @Override
    public boolean isInitialised() {
        return mInitialised;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    protected void loadInterstitialAd_() {
        // Each call replaces the previous interstitial object, and the new object has its own
        // instance id because that id is built from its identity hash.
        mInterstitialAd = new KPFullScreenAd(mActivity, AdType.INTERSTITIAL, new KPAdListener() {
            @Override public void onAdLoaded() { onInterstitialLoaded(); }
            @Override public void onAdFailedToLoad(KPError error) { onInterstitialFailedToLoad(error.getMessage()); }
            @Override public void onAdShown() { onInterstitialShown(); }
            @Override public void onAdFailedToShow(KPError error) { onInterstitialFailedToShow(error.getMessage()); }
            @Override public void onAdImpression() { onInterstitialImpression(); }
            @Override public void onAdClosed() { onInterstitialClosed(); }
        });
        mInterstitialAd.load();
    }

    @Override
    protected void loadRewardedAd_() {
        // Unlike the interstitial listener, this one also forwards onRewardReceived, which
        // otherwise stays the interface's empty default.
        mRewardedAd = new KPFullScreenAd(mActivity, AdType.REWARDED, new KPAdListener() {
            @Override public void onAdLoaded() { onRewardedLoaded(); }
            @Override public void onAdFailedToLoad(KPError error) { onRewardedFailedToLoad(error.getMessage()); }
            @Override public void onAdShown() { onRewardedShown(); }
            @Override public void onAdFailedToShow(KPError error) { onRewardedFailedToShow(error.getMessage()); }
            @Override public void onAdImpression() { onRewardedImpression(); }
            @Override public void onRewardReceived() { onRewardedReceived(); }
            @Override public void onAdClosed() { onRewardedClosed(); }
        });
        mRewardedAd.load();
    }

    @Override
    protected void loadBannerAd_() {
        mBannerView = new KPBannerView(mActivity, new KPAdListener() {
            @Override
            public void onAdLoaded() {
                onBannerLoaded();
                // The banner is shown right after onBannerLoaded has been reported, when the
                // inherited mAutoShowBanner flag is set.
                if (mAutoShowBanner) {
                    showBannerAd();
                }
            }
            @Override public void onAdFailedToLoad(KPError error) { onBannerFailedToLoad(error.getMessage()); }
            @Override public void onAdShown() { onBannerShown(); }
            @Override public void onAdFailedToShow(KPError error) { onBannerFailedToShow(error.getMessage()); }
            @Override public void onAdImpression() { onBannerImpression(); }
            @Override public void onAdClosed() { onBannerClosed(); }
        });
    }
}
