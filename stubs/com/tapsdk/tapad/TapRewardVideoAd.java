// Stand-in for a rewarded video ad (the ad service is not part of this project): showing it starts the
// video at once; VIDEO_MS of main-looper time later the video ends, the request's reward is verified and
// the ad closes.
package com.tapsdk.tapad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TapRewardVideoAd {
    private static final long VIDEO_MS = 3000;
    private final AdRequest request;
    private RewardAdInteractionListener listener;

    TapRewardVideoAd(AdRequest request) {
        this.request = request;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * The activity is unused, and onAdClick, onVideoError and onSkippedVideo never fire, unlike
     * the real SDK, which shows the video in that activity.
     */
    public void showRewardVideoAd(Activity activity) {
        final RewardAdInteractionListener shown = listener;
        shown.onAdShow();
        shown.onAdValidShow();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            shown.onVideoComplete();
            shown.onRewardVerify(true, request.rewardAmount, request.rewardName, 0, "");
            shown.onAdClose();
        }, VIDEO_MS);
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdClose();

        void onAdClick();

        void onAdValidShow();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errCode, String errMsg);

        void onVideoComplete();

        void onVideoError();

        void onSkippedVideo();
    }
}
