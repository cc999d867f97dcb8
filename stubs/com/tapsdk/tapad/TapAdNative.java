// Stand-in for the ad SDK's loader (the ad service is not part of this project): before TapAdSdk.init
// every load fails; after it, the requested ad is handed over at once.
package com.tapsdk.tapad;

import android.content.Context;

public class TapAdNative {
    private static final int NOT_INITIALIZED = -1;
    private final Context context;

    TapAdNative(Context context) {
        this.context = context;
    }

    public void loadRewardVideoAd(AdRequest request, RewardVideoAdListener listener) {
        // Both callbacks run before this call returns, unlike the real SDK, which answers later,
        // after fetching the ad.
        if (TapAdSdk.config == null) {
            listener.onError(NOT_INITIALIZED, "TapAdSdk.init has not been called");
            return;
        }
        TapRewardVideoAd ad = new TapRewardVideoAd(request);
        listener.onRewardVideoAdLoad(ad);
        listener.onRewardVideoCached(ad);
    }

    public void loadBannerAd(AdRequest request, BannerAdListener listener) {
        if (TapAdSdk.config == null) {
            listener.onError(NOT_INITIALIZED, "TapAdSdk.init has not been called");
            return;
        }
        listener.onBannerAdLoad(new TapBannerAd(context));
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TapRewardVideoAd ad);

        void onRewardVideoCached(TapRewardVideoAd ad);
    }

    public interface BannerAdListener {
        void onBannerAdLoad(TapBannerAd ad);

        void onError(int code, String message);
    }
}
