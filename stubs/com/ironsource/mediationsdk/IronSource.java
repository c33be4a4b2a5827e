/*
 * Stand-in for the IronSource ad network SDK (not served, not rebuilt). Loads and shows answer
 * later on the main thread through the listeners: a load fills its ad when the device has a
 * network and fails without one; a show opens the ad, rewards a rewarded one, and closes it.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

public class IronSource {

    /** Public so that the game side's tests can play what this stand-in doesn't do by itself. */
    public static LevelPlayInterstitialListener interstitialListener;
    public static LevelPlayRewardedVideoListener rewardedVideoListener;

    private static final AdInfo AD_INFO = new AdInfo();
    private static Context context;
    private static boolean interstitialReady;
    private static boolean rewardedVideoAvailable;

    /** Starts a new session: no ads and no listeners yet. */
    public static void init(Context activity, String appKey) {
        // appKey is ignored here, and listeners set before init are cleared, whereas IronSource's
        // own init keeps earlier listeners and uses the key to start its session.
        context = activity.getApplicationContext();
        interstitialReady = false;
        rewardedVideoAvailable = false;
        interstitialListener = null;
        rewardedVideoListener = null;
    }

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void loadInterstitial() {
        later(() -> {
            if (canLoad()) {
                interstitialReady = true;
                if (interstitialListener != null) interstitialListener.onAdReady(AD_INFO);
            } else if (interstitialListener != null) {
                interstitialListener.onAdLoadFailed(new IronSourceError());
            }
        });
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void showInterstitial(Activity activity) {
        // Shows whether or not an interstitial is ready and ignores activity, whereas IronSource
        // reports onAdShowFailed when none is loaded.
        interstitialReady = false;
        later(() -> {
            interstitialListener.onAdOpened(AD_INFO);
            interstitialListener.onAdShowSucceeded(AD_INFO);
            interstitialListener.onAdClosed(AD_INFO);
        });
    }

    /** Reports availability when it changes; a failed load leaves the video unavailable. */
    public static void loadRewardedVideo() {
        later(() -> {
            if (canLoad() && !rewardedVideoAvailable) {
                rewardedVideoAvailable = true;
                if (rewardedVideoListener != null) rewardedVideoListener.onAdAvailable(AD_INFO);
            }
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    public static void showRewardedVideo(Activity activity) {
        // Likewise shows even when no video is available, where IronSource would report
        // onAdShowFailed.
        rewardedVideoAvailable = false;
        later(() -> {
            rewardedVideoListener.onAdOpened(AD_INFO);
            rewardedVideoListener.onAdRewarded(new Placement(), AD_INFO);
            rewardedVideoListener.onAdClosed(AD_INFO);
        });
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        later(() -> {
            if (banner.listener == null) return;
            if (canLoad()) banner.listener.onAdLoaded(AD_INFO);
            else banner.listener.onAdLoadFailed(new IronSourceError());
        });
    }

    /** Ads load only after init, on a device with a network. */
    private static boolean canLoad() {
        if (context == null) return false;
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
