// Stand-in for a banner ad (the ad service is not part of this project): its view is a plain solid
// placeholder, and a click on it closes the banner.
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class TapBannerAd {
    private final View bannerView;
    private BannerInteractionListener listener;

    TapBannerAd(Context context) {
        bannerView = new View(context);
        bannerView.setBackgroundColor(Color.rgb(255, 160, 0));
        // A click reports onAdClose, not onAdClick, and no other callback ever fires, unlike the
        // real banner.
        bannerView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClose();
            }
        });
    }

    public View getBannerView() {
        return bannerView;
    }

    public void setBannerInteractionListener(BannerInteractionListener listener) {
        this.listener = listener;
    }

    public interface BannerInteractionListener {
        void onAdShow();

        void onAdValidShow();

        void onAdClose();

        void onAdClick();

        void onDownloadClick();
    }
}
