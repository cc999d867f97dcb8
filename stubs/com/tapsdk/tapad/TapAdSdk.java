// Stand-in for the ad SDK's entry (the ad service is not part of this project): it records the config,
// and ads load only after it.
package com.tapsdk.tapad;

import android.content.Context;
import android.util.Log;

public class TapAdSdk {
    static TapAdConfig config;

    public static void init(Context context, TapAdConfig adConfig) {
        config = adConfig;
        TapAdCustomController controller = adConfig.customController;
        Log.d("TapAdSdk", "init mediaId=" + adConfig.mediaId + " mediaName=" + adConfig.mediaName
                + (controller == null ? " no controller" : " location=" + controller.isCanUseLocation()
                + " androidId=" + controller.isCanUseAndroidId() + " phoneState=" + controller.isCanUsePhoneState()));
    }
}
